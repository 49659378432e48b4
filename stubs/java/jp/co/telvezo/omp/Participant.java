// Stands in for the maker's room/media SDK: one member of a room.
package jp.co.telvezo.omp;

/**
 * One object per member and connection: every client in the room gets the same instance, so
 * members can be compared by identity.
 */
public class Participant {
    private final String mIdInRoom;
    private final String mIdInSFU;

    Participant(String idInRoom, String idInSFU) {
        mIdInRoom = idInRoom;
        mIdInSFU = idInSFU;
    }

    /** The participant id given to Omp.connect. */
    public String getIdInRoom() {
        return mIdInRoom;
    }

    /** The id of this member's video, also the renderer nickname. */
    public String getIdInSFU() {
        return mIdInSFU;
    }

    @Override
    public String toString() {
        return "Participant(" + mIdInRoom + ", " + mIdInSFU + ")";
    }
}
