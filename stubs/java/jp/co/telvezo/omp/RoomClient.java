// Stands in for the maker's room/media SDK: the client's view of its room and members.
package jp.co.telvezo.omp;

public class RoomClient {
    public interface ICallback {
        Error onCreate(RoomClient roomClient);
        Error onDestroy();
        Error onEntered(Participant me, Participant[] participants, Protocol[] protocols);
        Error onFailedToEnter(String roomId, long ecode);
        Error onExited(String roomId);
        Error onFailedToExit(String roomId, long ecode);
        Error onIncoming(Participant participant);
        Error onOutgoing(Participant participant);
        Error onNotify(Participant sender, Participant[] receivers, Protocol[] protocols);
    }

    /** The modules a member has enabled. */
    public enum Protocol {
        PAINT,
        STICKER,
        REMOTE_CONTROL,
        VIDEO_CHAT,
        DATA,
    }

    private final Omp mOmp;
    final ICallback callback;

    RoomClient(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    /** This member, or null while not in a room. */
    public Participant getMe() {
        return mOmp.me;
    }

    /** The other members in the room, in order of entry. */
    public Participant[] getOtherParticipants() {
        return RoomHub.otherParticipants(mOmp);
    }
}
