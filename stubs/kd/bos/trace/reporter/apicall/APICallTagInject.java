package kd.bos.trace.reporter.apicall;

import java.util.Map;

/** Stand-in for the platform's APICallTagInject: records the HTTP call's tags on the span. */
public class APICallTagInject {
    public static void setHttpTag(Map<String, String> span, String remoteAddr, String localIp, String protocol,
            String uri, String destAppId) {
        span.put("http.remote", String.valueOf(remoteAddr));
        span.put("http.local", String.valueOf(localIp));
        span.put("http.protocol", protocol);
        span.put("http.uri", uri);
        span.put("http.destApp", String.valueOf(destAppId));
    }
}
