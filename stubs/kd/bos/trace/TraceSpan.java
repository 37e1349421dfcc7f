package kd.bos.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's TraceSpan: a span whose inner span holds its tags. */
public class TraceSpan implements AutoCloseable {
    private final Map<String, String> innerSpan = new ConcurrentHashMap<>();

    public Map<String, String> getInnerSpan() {
        return innerSpan;
    }

    @Override
    public void close() {
        innerSpan.clear();
    }
}
