// Stands in for the maker's room/media SDK: a pointer shown on another member's picture.
package jp.co.telvezo.omp;

/**
 * Each call reaches the target member's Sticker.ICallback with this member as source and the same
 * values. start asks the target (onStarted) and gives its answer back here (onResponse).
 */
public class Sticker {
    public interface ICallback {
        Error onCreate(Sticker sticker);
        Error onDestroy();
        Error onStarted(Participant source, Preload[] preloadImages, MutableBoolean accepted);
        Error onResponse(Participant source, boolean is_start_accepted);
        Error onShow(Participant source, Position position, String text);
        Error onHide(Participant source);
    }

    /** A point (x, y) on a picture of w by h. */
    public static class Position {
        public final long w;
        public final long h;
        public final long x;
        public final long y;

        public Position(long w, long h, long x, long y) {
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
        }
    }

    /** An image sent ahead with start; the app sends none. */
    public static class Preload {
    }

    private final Omp mOmp;
    final ICallback callback;

    Sticker(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    public Error start(Participant target, Preload[] preloadImages) {
        Sticker peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        MutableBoolean accepted = new MutableBoolean();
        peer.callback.onStarted(mOmp.me, (preloadImages != null) ? preloadImages : new Preload[0], accepted);
        callback.onResponse(target, accepted.value);
        return Error.OK;
    }

    public Error show(Participant target, Position position, String text) {
        Sticker peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onShow(mOmp.me, position, text);
        return Error.OK;
    }

    public Error hide(Participant target) {
        Sticker peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onHide(mOmp.me);
        return Error.OK;
    }

    private Sticker peer(Participant target) {
        Omp omp = mOmp.peer(target);
        return (omp != null) ? omp.sticker : null;
    }
}
