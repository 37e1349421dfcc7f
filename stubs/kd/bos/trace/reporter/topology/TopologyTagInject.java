package kd.bos.trace.reporter.topology;

import java.util.Map;

/** Stand-in for the platform's TopologyTagInject: records the calling client on the span. */
public class TopologyTagInject {
    public static String getClient(String client) {
        return client == null ? "unknown" : client;
    }

    public static void setWebTag(Map<String, String> span, String client, String destAppId) {
        span.put("web.client", client);
        span.put("web.destApp", String.valueOf(destAppId));
    }
}
