// Stands in for the maker's room/media SDK: typed byte messages between members.
package jp.co.telvezo.omp;

import java.util.List;

public class Data {
    public interface ICallback {
        Error onCreate(Data data);
        Error onDestroy();
        Error onReceived(Participant source, int kind, byte[] bytes);
    }

    private final Omp mOmp;
    final ICallback callback;

    Data(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    /**
     * Hands kind and a copy of bytes to onReceived at each receiver that has Data enabled; null
     * receivers means every other member, null entries are skipped. INVAL when nobody got it.
     */
    public Error send(Participant[] receivers, int kind, byte[] bytes) {
        Participant source = mOmp.me;
        if (source == null) {
            return Error.STATE;
        }
        List<Omp> targets = RoomHub.others(mOmp);
        boolean sent = false;
        for (Omp target : targets) {
            if (receivers != null && !contains(receivers, target.me)) {
                continue;
            }
            Data module = target.data;
            if (module != null) {
                module.callback.onReceived(source, kind, (bytes != null) ? bytes.clone() : new byte[0]);
                sent = true;
            }
        }
        return sent ? Error.OK : Error.INVAL;
    }

    private static boolean contains(Participant[] receivers, Participant member) {
        for (Participant p : receivers) {
            if (p != null && p == member) {
                return true;
            }
        }
        return false;
    }
}
