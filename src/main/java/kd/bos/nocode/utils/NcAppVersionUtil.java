package kd.bos.nocode.utils;

/** Version given to apps the no-code side creates; setting {@code nocode.appVersion}, default "1.0". */
public class NcAppVersionUtil {
    public static String getAppVersion() {
        return System.getProperty("nocode.appVersion", "1.0");
    }
}
