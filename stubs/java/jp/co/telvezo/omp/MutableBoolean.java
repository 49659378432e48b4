// Stands in for the maker's room/media SDK: an answer that a callback fills in.
package jp.co.telvezo.omp;

public class MutableBoolean {
    public boolean value;
}
