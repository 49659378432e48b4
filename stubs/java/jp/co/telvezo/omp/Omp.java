// Stands in for the maker's room/media SDK: the client, joined to an in-memory room hub in this process.
package jp.co.telvezo.omp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * One client. Omp.create makes it and calls RoomClient.ICallback.onCreate, then
 * ICallback.onCreate; each enableX calls that module's onCreate. connect enters the room named by
 * roomId (the URL and proxy are not used); the others in the room are the other clients of this
 * process that entered it. Callbacks run on the calling thread, before the call returns.
 */
public class Omp {
    public interface ICallback {
        Error onCreate(Omp omp);
        Error onDestroy();
        Error onConnected();
        Error onDisconnected();
        Error onReconnecting();
        Error onError(Reason reason);
    }

    public enum Reason {
        UNKNOWN,
        NETWORK,
        AUTHENTICATION,
    }

    private final ICallback mCallback;
    final RoomClient roomClient;
    volatile Paint paint;
    volatile Sticker sticker;
    volatile RemoteControl remoteControl;
    volatile VideoChat videoChat;
    volatile Data data;
    /** Set and cleared by RoomHub under its lock. */
    volatile String roomId;
    volatile Participant me;
    private volatile boolean mDestroyed = false;

    private Omp(ICallback callback, RoomClient.ICallback roomClientCallback) {
        mCallback = callback;
        roomClient = new RoomClient(this, roomClientCallback);
    }

    public static boolean init(Context context) {
        return true;
    }

    public static Error create(ICallback callback, RoomClient.ICallback roomClientCallback) {
        if (callback == null || roomClientCallback == null) {
            return Error.INVAL;
        }
        Omp omp = new Omp(callback, roomClientCallback);
        roomClientCallback.onCreate(omp.roomClient);
        callback.onCreate(omp);
        return Error.OK;
    }

    public Error enablePaint(Paint.ICallback callback) {
        if (mDestroyed || callback == null || paint != null) {
            return Error.STATE;
        }
        paint = new Paint(this, callback);
        callback.onCreate(paint);
        return Error.OK;
    }

    public Error enableSticker(Sticker.ICallback callback) {
        if (mDestroyed || callback == null || sticker != null) {
            return Error.STATE;
        }
        sticker = new Sticker(this, callback);
        callback.onCreate(sticker);
        return Error.OK;
    }

    public Error enableRemoteControl(RemoteControl.ICallback callback) {
        if (mDestroyed || callback == null || remoteControl != null) {
            return Error.STATE;
        }
        remoteControl = new RemoteControl(this, callback);
        callback.onCreate(remoteControl);
        return Error.OK;
    }

    public Error enableVideoChat(VideoChat.ICallback callback) {
        if (mDestroyed || callback == null || videoChat != null) {
            return Error.STATE;
        }
        videoChat = new VideoChat(this, callback);
        callback.onCreate(videoChat);
        return Error.OK;
    }

    public Error enableData(Data.ICallback callback) {
        if (mDestroyed || callback == null || data != null) {
            return Error.STATE;
        }
        data = new Data(this, callback);
        callback.onCreate(data);
        return Error.OK;
    }

    /**
     * Enters the room roomId as participantId: onConnected, RoomClient onEntered(me, others,
     * enabled modules), then onIncoming(me) at each other member. An empty room id or token
     * gives onFailedToEnter and INVAL.
     */
    public Error connect(String url, Proxy proxy, String roomId, String participantId, String token) {
        if (mDestroyed) {
            return Error.STATE;
        }
        if (roomId == null || roomId.isEmpty() || token == null || token.isEmpty()) {
            roomClient.callback.onFailedToEnter(roomId, 1);
            return Error.INVAL;
        }
        if (!RoomHub.enter(roomId, participantId, this)) {
            return Error.STATE;
        }
        Participant self = me;
        Participant[] participants = RoomHub.otherParticipants(this);
        List<Omp> others = RoomHub.others(this);
        mCallback.onConnected();
        roomClient.callback.onEntered(self, participants, protocols());
        for (Omp other : others) {
            other.roomClient.callback.onIncoming(self);
        }
        return Error.OK;
    }

    /**
     * Leaves the room: the video chat ends (capturer stopped, renderers removed), each other
     * member gets onOutgoing(me), then this client gets onExited and onDisconnected.
     */
    public Error disconnect() {
        String room = roomId;
        List<Omp> others = RoomHub.others(this);
        Participant self = RoomHub.exit(this);
        if (self == null) {
            return Error.STATE;
        }
        VideoChat chat = videoChat;
        if (chat != null) {
            chat.end();
        }
        for (Omp other : others) {
            VideoChat otherChat = other.videoChat;
            if (otherChat != null) {
                otherChat.removeRendererOf(self);
            }
            RemoteControl control = other.remoteControl;
            if (control != null) {
                control.finishFrom(self);
            }
            other.roomClient.callback.onOutgoing(self);
        }
        roomClient.callback.onExited(room);
        mCallback.onDisconnected();
        return Error.OK;
    }

    /** Leaves the room if in one, then each module's onDestroy and this client's onDestroy. */
    public Error destroy() {
        if (mDestroyed) {
            return Error.STATE;
        }
        disconnect();
        mDestroyed = true;
        if (paint != null) {
            paint.callback.onDestroy();
            paint = null;
        }
        if (sticker != null) {
            sticker.callback.onDestroy();
            sticker = null;
        }
        if (remoteControl != null) {
            remoteControl.callback.onDestroy();
            remoteControl = null;
        }
        if (videoChat != null) {
            videoChat.callback.onDestroy();
            videoChat = null;
        }
        if (data != null) {
            data.callback.onDestroy();
            data = null;
        }
        roomClient.callback.onDestroy();
        mCallback.onDestroy();
        return Error.OK;
    }

    /** The client in this room that is target, or null. */
    Omp peer(Participant target) {
        return RoomHub.find(this, target);
    }

    private RoomClient.Protocol[] protocols() {
        ArrayList<RoomClient.Protocol> list = new ArrayList<>();
        if (paint != null) list.add(RoomClient.Protocol.PAINT);
        if (sticker != null) list.add(RoomClient.Protocol.STICKER);
        if (remoteControl != null) list.add(RoomClient.Protocol.REMOTE_CONTROL);
        if (videoChat != null) list.add(RoomClient.Protocol.VIDEO_CHAT);
        if (data != null) list.add(RoomClient.Protocol.DATA);
        return list.toArray(new RoomClient.Protocol[0]);
    }
}
