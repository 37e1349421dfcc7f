package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the platform's EntityTraceSpan: collects tags while open; throwException rethrows the error. */
public class EntityTraceSpan implements AutoCloseable {
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, Object value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    public void throwException(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new RuntimeException(name + ": " + e.getMessage(), e);
    }

    @Override
    public void close() {
        tags.clear();
    }
}
