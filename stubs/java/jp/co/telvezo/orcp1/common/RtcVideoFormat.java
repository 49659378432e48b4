// Stands in for the maker's room/media SDK: a capture format offered by a video capturer.
package jp.co.telvezo.orcp1.common;

public class RtcVideoFormat {
    public int widthPixels;
    public int heightPixels;
    public int intervalMillis;
    public int fourcc;
}
