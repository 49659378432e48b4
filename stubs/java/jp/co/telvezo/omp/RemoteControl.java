// Stands in for the maker's room/media SDK: mouse input sent to another member.
package jp.co.telvezo.omp;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * mouse reaches the target member's RemoteControl.ICallback with this member as source and the
 * same values. start asks the target (onStarted) and gives its answer back here (onResponse);
 * when a member that started control leaves the room, the target gets onFinished.
 */
public class RemoteControl {
    public interface ICallback {
        Error onCreate(RemoteControl remoteControl);
        Error onDestroy();
        Error onStarted(Participant source, MutableBoolean accepted);
        Error onResponse(Participant source, boolean is_start_accepted);
        Error onMouse(Participant source, Mouse mouse);
        Error onWheel(Participant source, Wheel wheel);
        Error onKey(Participant source, Key key);
        Error onFinished(Participant source);
    }

    public enum MouseButton {
        LEFT,
    }

    public enum MouseState {
        DOWN,
        UP,
        MOVE,
    }

    public enum KeyState {
        DOWN,
        UP,
    }

    /** A mouse event at (x, y) on a picture of w by h. */
    public static class Mouse {
        public final long w;
        public final long h;
        public final long x;
        public final long y;
        public final MouseButton button;
        public final MouseState state;

        public Mouse(long w, long h, long x, long y, MouseButton button, MouseState state) {
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
            this.button = button;
            this.state = state;
        }
    }

    public static class Wheel {
        public final int delta;

        public Wheel(int delta) {
            this.delta = delta;
        }
    }

    public static class Key {
        public final KeyState state;
        public final int code;

        public Key(KeyState state, int code) {
            this.state = state;
            this.code = code;
        }
    }

    private final Omp mOmp;
    final ICallback callback;
    /** The members that started control of this one. */
    private final Set<Participant> mControllers = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Participant, Boolean>()));

    RemoteControl(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    public Error start(Participant target) {
        RemoteControl peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        Participant source = mOmp.me;
        MutableBoolean accepted = new MutableBoolean();
        peer.callback.onStarted(source, accepted);
        if (accepted.value) {
            peer.mControllers.add(source);
        }
        callback.onResponse(target, accepted.value);
        return Error.OK;
    }

    public Error mouse(Participant target, Mouse mouse) {
        RemoteControl peer = peer(target);
        if (peer == null) {
            return Error.INVAL;
        }
        peer.callback.onMouse(mOmp.me, mouse);
        return Error.OK;
    }

    /** Called when source leaves the room. */
    void finishFrom(Participant source) {
        if (mControllers.remove(source)) {
            callback.onFinished(source);
        }
    }

    private RemoteControl peer(Participant target) {
        Omp omp = mOmp.peer(target);
        return (omp != null) ? omp.remoteControl : null;
    }
}
