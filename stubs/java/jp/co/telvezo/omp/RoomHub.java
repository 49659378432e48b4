// Stands in for the maker's room/media SDK: its room server, as rooms held in this process.
package jp.co.telvezo.omp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The clients in each room, by room id. Static, so every client in the process shares it. */
final class RoomHub {
    private static final Map<String, List<Omp>> sRooms = new HashMap<>();
    private static int sSequence = 0;

    private RoomHub() {}

    /** Adds the client and sets its room and Participant; false when it is in a room already. */
    static synchronized boolean enter(String roomId, String participantId, Omp omp) {
        if (omp.me != null) {
            return false;
        }
        List<Omp> members = sRooms.get(roomId);
        if (members == null) {
            members = new ArrayList<>();
            sRooms.put(roomId, members);
        }
        members.add(omp);
        sSequence++;
        omp.roomId = roomId;
        omp.me = new Participant(participantId, "sfu-" + sSequence);
        return true;
    }

    /** Removes the client and gives the Participant it had; null when it was in no room. */
    static synchronized Participant exit(Omp omp) {
        Participant me = omp.me;
        if (me == null) {
            return null;
        }
        List<Omp> members = sRooms.get(omp.roomId);
        if (members != null) {
            members.remove(omp);
            if (members.isEmpty()) {
                sRooms.remove(omp.roomId);
            }
        }
        omp.me = null;
        return me;
    }

    /** The other clients in the client's room, in order of entry; none when it is in no room. */
    static synchronized List<Omp> others(Omp omp) {
        List<Omp> result = new ArrayList<>();
        List<Omp> members = (omp.me != null) ? sRooms.get(omp.roomId) : null;
        if (members != null) {
            for (Omp m : members) {
                if (m != omp) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /** The members that others(omp) gives, in the same order. */
    static synchronized Participant[] otherParticipants(Omp omp) {
        List<Omp> others = others(omp);
        Participant[] result = new Participant[others.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = others.get(i).me;
        }
        return result;
    }

    /** The client in the same room as omp that is the member target, or null. */
    static synchronized Omp find(Omp omp, Participant target) {
        if (target == null) {
            return null;
        }
        for (Omp m : others(omp)) {
            if (m.me == target) {
                return m;
            }
        }
        return null;
    }
}
