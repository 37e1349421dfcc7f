package kd.bos.metadata.exception;

/** Stand-in for the platform's ErrorInfo: one error found while checking or saving designer metadata. */
public class ErrorInfo {
    private final String key;
    private final String error;

    public ErrorInfo(String key, String error) {
        this.key = key;
        this.error = error;
    }

    public String getKey() {
        return key;
    }

    public String getError() {
        return error;
    }
}
