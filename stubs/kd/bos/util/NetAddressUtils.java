package kd.bos.util;

/** Stand-in for the platform's NetAddressUtils: this machine's address, from the setting {@code nocode.localIp}. */
public class NetAddressUtils {
    public static String getLocalIpAddress() {
        return System.getProperty("nocode.localIp", "127.0.0.1");
    }
}
