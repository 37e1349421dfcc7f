package kd.bos.servicehelper;

import kd.bos.id.ID;

/** Stand-in for the platform's DBServiceHelper: global ids from {@link ID}. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
