/*
 * Parses the current servlet request into a RestApiRequest and stores it on the RestApiContext.
 * processParameter splits the API URL into version, app number, form id and operation code, and
 * records the query string and headers. It stops early for direct services found by
 * isDirectRequest, so those get no body, operation type or ids. Other requests are validated,
 * mapped to an operation type, and get the JSON body read before ids, since readIds reads from the
 * parsed body.
 */
package kd.bos.nocode.restapi.servlet.context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.servicehelper.ServiceFactory;

/**
 * 把当前 servlet 请求解析为 RestApiRequest。URL 形如 {@code <servlet>/v2/<应用编码>/<表单标识>/<操作码>}，
 * 查询串、请求头与 JSON 请求体（data 为一个或一组记录，ids 为要操作的记录）一并放入。
 */
public class ParameterHelper {
    /**
     * Any letter case of this op code is treated as a query.
     */
    private static final String PERM_MANAGE = "perm/manage";
    /** 直连服务：应用编码之后的路径前缀 -> 服务名 */
    private static final Map<String, String> DIRECT_SERVICES = Collections.singletonMap("common/svgs/",
            "SvgDirectRestApiService");

    private ParameterHelper() {
    }

    /** servlet 路径之后的部分，如 /v2/app/form/query；没有时为空串 */
    public static String getApiUrl(HttpServletRequest req) {
        // The path info is preferred; otherwise the context and servlet path are stripped from the
        // URI. For example, "/ctx/api/v2/app/form/query" with prefix "/ctx/api" gives
        // "/v2/app/form/query".
        String pathInfo = req.getPathInfo();
        if (pathInfo != null) {
            return pathInfo;
        }
        String uri = req.getRequestURI();
        String prefix = req.getContextPath() + req.getServletPath();
        return uri.startsWith(prefix) ? uri.substring(prefix.length()) : "";
    }

    public static void processParameter() throws IOException {
        RestApiContext ctx = RestApiContext.getContext();
        HttpServletRequest req = RestApiContext.getRequest();
        RestApiRequest<Map<String, Object>> request = new RestApiRequest<>();
        String url = ctx.getApiUrl();
        request.setUrl(url);
        request.setHttpMethod(ctx.getMethod());
        request.setHttpQueryString(parseQueryString(req.getQueryString()));
        Map<String, String> headers = new HashMap<>();
        // Each header name keeps one value, the one getHeader returns.
        for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            headers.put(name, req.getHeader(name));
        }
        request.setRequestHeaders(headers);

        List<String> segments = new ArrayList<>();
        // Empty segments are dropped, so leading or doubled slashes do not shift the positions.
        for (String s : url.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        request.setApiVersion(segments.isEmpty() ? null : ApiVersion.of(segments.get(0)));
        request.setAppNumber(segments.size() > 1 ? segments.get(1) : null);
        request.setFormId(segments.size() > 2 ? segments.get(2) : null);
        // The op code joins all remaining segments: /v2/app/form/perm/manage gives "perm/manage",
        // and three segments give "".
        String opCode = segments.size() > 3 ? String.join("/", segments.subList(3, segments.size())) : "";
        // The request is stored before the direct check so direct services can read the URL and
        // query string from it.
        ctx.setRestApiRequest(request);
        if (isDirectRequest(url).getKey()) {
            return;
        }
        // Fewer than three segments gives a 404 before any body is read.
        if (segments.size() < 3) {
            throw new RestApiException(HttpStatus.NOT_FOUND.getStatusCode(), ResManager.loadKDString(
                    "请求地址 %1$s 有误，应为 /版本/应用编码/表单标识/操作码", "ParameterHelper_0", "bos-nocode-core", url));
        }
        OperationType type;
        if (opCode.isEmpty() || PERM_MANAGE.equalsIgnoreCase(opCode)) {
            type = OperationType.QUERY;
        } else {
            // An unknown op code gives null here and leads to the 404 below.
            type = OperationType.fromOp(opCode);
        }
        if (type == null) {
            throw new RestApiException(HttpStatus.NOT_FOUND.getStatusCode(), ResManager.loadKDString(
                    "不支持请求地址 %1$s 的操作 %2$s", "ParameterHelper_1", "bos-nocode-core", url, opCode));
        }
        request.setOperationType(type);
        // The body must be read first because readIds looks in the parsed data.
        request.setData(readBody(req));
        request.setIds(readIds(request));
    }

    public static Pair<Boolean, DirectRestApiService> isDirectRequest(String apiUrl) {
        // Leading slashes are removed and at most three parts are kept, so "/v2/app/common/svgs/x"
        // gives "common/svgs/x" as the part after the app number.
        String[] parts = apiUrl.replaceFirst("^/+", "").split("/", 3);
        if (parts.length == 3) {
            for (Map.Entry<String, String> e : DIRECT_SERVICES.entrySet()) {
                if (parts[2].startsWith(e.getKey())) {
                    // The service is looked up by name on every matching call.
                    return new Pair<>(true, (DirectRestApiService) ServiceFactory.getService(e.getValue()));
                }
            }
        }
        return new Pair<>(false, null);
    }

    public static RestApiRequest<Map<String, Object>> getRestApiRequest() {
        return RestApiContext.getContext().getRestApiRequest();
    }

    /**
     * Each entry is set with setHeader, which replaces any earlier value for that name.
     */
    public static void setResponseHeaders(HttpServletResponse response, Map<String, String> headers) {
        if (response == null || headers == null) {
            return;
        }
        headers.forEach(response::setHeader);
    }

    /**
     * Keys and values are decoded as UTF-8. A pair without '=' gets "", and the first occurrence
     * of a key wins: "a=1&a=2&b" gives {a=1, b=}.
     */
    private static Map<String, String> parseQueryString(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    /** JSON 请求体：对象原样作为数据，数组作为 data；multipart 与空请求体不读 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpServletRequest req) throws IOException {
        String contentType = req.getContentType();
        // Multipart bodies are not parsed as JSON, and an empty map is returned.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            return new HashMap<>();
        }
        String body;
        try (InputStream in = req.getInputStream()) {
            // The whole body is read into memory as UTF-8 and trimmed, so a body of only
            // whitespace counts as empty.
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (body.isEmpty()) {
            return new HashMap<>();
        }
        Object json;
        try {
            json = JSON.parse(body);
        } catch (RuntimeException e) {
            throw new RestApiException(ResManager.loadKDString("请求体不是合法的 JSON：%1$s", "ParameterHelper_2",
                    "bos-nocode-core", e.getMessage()));
        }
        // A JSON object becomes the whole data map, so its "ids" and "data" keys are read later.
        // Anything else is wrapped: [{"id":1}] gives {data=[{"id":1}]}.
        if (json instanceof Map) {
            return (Map<String, Object>) json;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", json);
        return data;
    }

    /** 请求体的 ids（数组或逗号分隔），否则查询串的 ids；都没有时为 null */
    @SuppressWarnings("unchecked")
    private static List<Object> readIds(RestApiRequest<Map<String, Object>> request) {
        // Body ids win over the query string. "?ids=1,2" gives ["1","2"] as strings, while an
        // empty string or any other type gives null.
        Object ids = request.getData().get("ids");
        if (ids == null) {
            ids = request.getHttpQueryString().get("ids");
        }
        if (ids instanceof List) {
            return new ArrayList<>((List<Object>) ids);
        }
        if (ids instanceof String && !((String) ids).isEmpty()) {
            return new ArrayList<>(Arrays.asList((Object[]) ((String) ids).split(",")));
        }
        return null;
    }
}
