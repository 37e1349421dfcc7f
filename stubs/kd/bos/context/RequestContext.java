package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the platform's RequestContext: who and where the current request runs. One per request
 * (thread-bound); without one, a context is made from the settings (system properties {@code nocode.accountId},
 * {@code nocode.userId}, {@code nocode.userName}, {@code nocode.orgId}, {@code nocode.lang}); the tenant is fixed.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId = "nocode_tenant";
    private String accountId = System.getProperty("nocode.accountId", "nocode_account");
    private long currUserId = Long.getLong("nocode.userId", 1L);
    private String userName = System.getProperty("nocode.userName", "administrator");
    private long orgId = Long.getLong("nocode.orgId", 100000L);
    private String lang = System.getProperty("nocode.lang", "zh_CN");
    private String globalSessionId = UUID.randomUUID().toString();
    private final String traceId = Long.toHexString(System.nanoTime());
    private String client = "web";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClient() {
        return client;
    }
}
