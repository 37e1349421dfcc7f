package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** Stand-in for the platform's licence server: no licence server is here, so every check is refused. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkUserInGroup(long userId, Long groupId) {
        return new LicenseCheckResult(false, "no licence server");
    }
}
