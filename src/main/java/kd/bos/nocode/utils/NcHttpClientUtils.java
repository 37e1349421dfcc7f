/*
 * Sends one JSON POST over HttpURLConnection and returns the response body as text;
 * OpenApiAuthUtil uses it for the login call.
 */
package kd.bos.nocode.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.restapi.common.constant.HttpStatus;

/**
 * 简单的 HTTP 调用
 */
public class NcHttpClientUtils {
    private NcHttpClientUtils() {
    }

    /**
     * 以 JSON 请求体 POST，返回响应文本。checkStatus 为 true 时，非 2xx 的响应抛 IOException。
     */
    public static String postjson(String url, Map<String, String> header, Map<String, Object> body,
            int connectionTimeout, int readTimeout, boolean checkStatus) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                // Caller headers are applied after the default, so a Content-Type in header
                // replaces it.
                header.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Responses below 400 are read from the normal stream and the rest from the error
            // stream, which can be null and then gives empty text.
            InputStream in = code < HttpStatus.BAD_REQUEST.getStatusCode() ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A 3xx response is read from the normal stream but still fails this check when
            // checkStatus is true.
            if (checkStatus && (code < 200 || code >= 300)) {
                throw new IOException("HTTP " + code + ": " + text);
            }
            return text;
        } finally {
            // Disconnect runs both on success and when an exception is thrown.
            conn.disconnect();
        }
    }
}
