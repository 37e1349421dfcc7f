package kd.bos.trace;

/** Stand-in for the platform's Tracer: opens a span for a request. */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        TraceSpan span = new TraceSpan();
        span.getInnerSpan().put(type, name);
        return span;
    }
}
