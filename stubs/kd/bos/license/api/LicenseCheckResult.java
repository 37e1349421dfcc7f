package kd.bos.license.api;

/** Stand-in for the platform's LicenseCheckResult: whether a user holds a licence, and why not. */
public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
