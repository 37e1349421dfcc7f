package kd.bos.isv;

/** Stand-in for the platform's ISVInfo: the developer (ISV) identity this installation develops under. */
public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
