// Stands in for the maker's room/media SDK: the result of each call and callback.
package jp.co.telvezo.omp;

public enum Error {
    /** Done. */
    OK,
    /** A bad argument, or a member that is not in the room. */
    INVAL,
    /** Not allowed in the current state (not connected, already connected, destroyed). */
    STATE,
}
