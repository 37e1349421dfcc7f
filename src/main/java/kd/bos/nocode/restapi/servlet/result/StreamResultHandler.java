package kd.bos.nocode.restapi.servlet.result;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.common.result.RestApiResult;

/**
 * 以文件流返回：结果数据为 RestApiFile 或 byte[] 时写出其内容，否则（如出错时）写出 JSON 结果
 */
public class StreamResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object result, HttpServletResponse response) {
        // Unwraps a RestApiResult to its data, so a file put in the result is sent as raw bytes
        // and not as JSON.
        Object data = result instanceof RestApiResult ? ((RestApiResult) result).getData() : result;
        byte[] bytes;
        if (data instanceof RestApiFile) {
            RestApiFile file = (RestApiFile) data;
            // A file with null content gives an empty body, and the Content-Length below is then
            // 0.
            bytes = file.getData() == null ? new byte[0] : file.getData();
            response.setContentType(file.getContentType() == null ? "application/octet-stream" : file.getContentType());
            if (file.getName() != null) {
                // Uses the filename* form with UTF-8 percent-encoding. URLEncoder turns spaces
                // into "+", which this header would read literally, so they are replaced: "a
                // b.pdf" becomes "a%20b.pdf".
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                        + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        } else if (data instanceof byte[]) {
            bytes = (byte[]) data;
            response.setContentType("application/octet-stream");
        } else {
            // The whole original result is passed, not the unwrapped data, so error results keep
            // their status, code and message in the JSON.
            new JsonResultHandler().handleResult(result, response);
            return;
        }
        // The length comes from the bytes actually written, and it is set before the body so it
        // can still go into the headers.
        response.setContentLength(bytes.length);
        try {
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
