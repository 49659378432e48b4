// Stands in for the maker's room/media SDK: drawing on another member's picture.
package jp.co.telvezo.omp;

/**
 * Each call reaches the target member's Paint.ICallback with this member as source and the same
 * values. start asks the target (onStarted) and gives its answer back here (onResponse).
 */
public class Paint {
    public interface ICallback {
        Error onCreate(Paint paint);
        Error onDestroy();
        Error onStarted(Participant source, MutableBoolean accepted);
        Error onResponse(Participant source, boolean is_start_accepted);
        Error onPress(Participant source, Position position, Style style);
        Error onMove(Participant source, Position position);
        Error onRelease(Participant source, Position position);
        Error onClear(Participant source);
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

    public enum Shape {
        LINE,
    }

    public static class Style {
        public final Shape shape;
        public final int color;
        public final int width;

        public Style(Shape shape, int color, int width) {
            this.shape = shape;
            this.color = color;
            this.width = width;
        }
    }

    private final Omp mOmp;
    final ICallback callback;

    Paint(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    public Error start(Participant target) {
        Paint peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        MutableBoolean accepted = new MutableBoolean();
        peer.callback.onStarted(mOmp.me, accepted);
        callback.onResponse(target, accepted.value);
        return Error.OK;
    }

    public Error press(Participant target, Position position, Style style) {
        Paint peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onPress(mOmp.me, position, style);
        return Error.OK;
    }

    public Error move(Participant target, Position position) {
        Paint peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onMove(mOmp.me, position);
        return Error.OK;
    }

    public Error release(Participant target, Position position) {
        Paint peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onRelease(mOmp.me, position);
        return Error.OK;
    }

    public Error clear(Participant target) {
        Paint peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onClear(mOmp.me);
        return Error.OK;
    }

    private Paint peer(Participant target) {
        Omp omp = mOmp.peer(target);
        return (omp != null) ? omp.paint : null;
    }
}
