// Stands in for the maker's room/media SDK: the HTTP proxy setting (kept, not used in-process).
package jp.co.telvezo.omp;

public class Proxy {
    public String hostName;
    public int port;
    public String userName;
    public String password;
}
