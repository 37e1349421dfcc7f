package kd.bos.dataentity.trace;

/** Stand-in for the platform's EntityTracer: opens a span named by its type and method. */
public class EntityTracer {
    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type + "." + method);
    }
}
