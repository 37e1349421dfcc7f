package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's SessionManager: one CSRF token per global session id, made on first use. */
public class SessionManager {
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        if (globalSessionId == null) {
            return null;
        }
        return CSRF_TOKENS.computeIfAbsent(globalSessionId, k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
