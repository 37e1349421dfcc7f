/*
 * Gets an open API access token for the current user by posting the no-code app id and a
 * process-wide secret to the platform login endpoint. The secret is made once per JVM and kept
 * both in a volatile field and in a system property, so later calls and other readers of that
 * setting see the same value. getAccessToken never throws: its map holds either access_token or a
 * request entry with the error text.
 */
package kd.bos.nocode.utils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 无代码开放接口的应用密钥与访问令牌
 */
public class OpenApiAuthUtil {
    private static final Log LOG = LogFactory.getLog(OpenApiAuthUtil.class);
    private static final String SECRET_SETTING = "nocode.openapi.secret";
    private static volatile String secret;

    private OpenApiAuthUtil() {
    }

    /** 应用密钥：取设置 nocode.openapi.secret，没有时生成一个并记入该设置 */
    public static synchronized String getOrCreateSC() {
        // synchronized together with the null check means the secret is generated at most once,
        // even when several threads make the first call at the same time.
        if (secret == null) {
            secret = System.getProperty(SECRET_SETTING);
            if (secret == null || secret.isEmpty()) {
                // 24 random bytes give a 48-character hex secret.
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                secret = HexFormat.of().formatHex(bytes);
                System.setProperty(SECRET_SETTING, secret);
            }
        }
        return secret;
    }

    /**
     * 以当前用户向登录接口取访问令牌。成功时含 access_token，失败时 request 为错误信息。
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAccessToken() {
        RequestContext ctx = RequestContext.get();
        Map<String, Object> body = new HashMap<>();
        body.put("user", ctx.getUserName());
        body.put("appId", "nocode");
        body.put("appSecret", getOrCreateSC());
        body.put("tenantid", ctx.getTenantId());
        body.put("accountId", ctx.getAccountId());
        body.put("usertype", "UserName");
        Map<String, Object> result = new HashMap<>();
        try {
            // Uses a 30 s connect timeout and a 60 s read timeout; checkStatus true sends non-2xx
            // replies to the catch below.
            String res = NcHttpClientUtils.postjson(UrlService.getDomainContextUrl() + "/api/login.do",
                    new HashMap<>(), body, 30000, 60000, true);
            Map<String, Object> resp = SerializationUtils.fromJsonString(res, Map.class);
            Object data = resp == null ? null : resp.get("data");
            // The token may sit under data or at the top level of the reply.
            Object token = data instanceof Map ? ((Map<String, Object>) data).get("access_token")
                    : resp == null ? null : resp.get("access_token");
            if (token != null) {
                result.put("access_token", token);
            } else {
                // Without a token, the reply's message is preferred, otherwise the raw reply text.
                result.put("request", resp == null || resp.get("message") == null ? res : resp.get("message"));
            }
        } catch (Exception e) {
            LOG.info("getAccessToken: " + e.getMessage(), e);
            result.put("request", ResManager.loadKDString("获取授权失败：%1$s", "OpenApiAuthUtil_0", "bos-nocode-core",
                    e.getMessage()));
        }
        return result;
    }
}
