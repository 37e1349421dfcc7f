package kd.bos.isv;

/** Stand-in for the platform's ISVService: the current ISV, from setting {@code nocode.isvId} (default "nocode"). */
public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("nocode.isvId", "nocode"));
    }
}
