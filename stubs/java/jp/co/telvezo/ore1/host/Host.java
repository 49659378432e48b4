// Stands in for the maker's room/media SDK: the native host library loader (nothing to load here).
package jp.co.telvezo.ore1.host;

public final class Host {
    private Host() {}

    /** The room hub runs in this process, so the host is always there. */
    public static boolean isAvailable() {
        return true;
    }
}
