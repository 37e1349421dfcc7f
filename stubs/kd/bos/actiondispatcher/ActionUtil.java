package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/** Stand-in for the platform's ActionUtil: writes an action's text or JSON result to the response in UTF-8. */
public class ActionUtil {
    private ActionUtil() {
    }

    public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
        write(response, "text/plain;charset=UTF-8", result);
    }

    public static void writeResponseJson(HttpServletResponse response, CharSequence json) throws IOException {
        write(response, "application/json;charset=UTF-8", json);
    }

    private static void write(HttpServletResponse response, String contentType, CharSequence text) throws IOException {
        response.setContentType(contentType);
        OutputStream out = response.getOutputStream();
        out.write((text == null ? "" : text.toString()).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
