/*
 * Reads and sets the HTTP status of the response bound to the current thread's RestApiContext.
 * With no context bound, a read gives 200 and a write does nothing.
 */
package kd.bos.nocode.restapi.servlet.utils;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class ApiStreamUtil {
    private ApiStreamUtil() {
    }

    /** 当前响应的 HTTP 状态，没有响应时为 200 */
    public static int getStatus() {
        HttpServletResponse resp = RestApiContext.getResponse();
        return resp == null ? HttpStatus.OK.getStatusCode() : resp.getStatus();
    }

    public static void sendStatus(int status) {
        HttpServletResponse resp = RestApiContext.getResponse();
        // A status of zero or below is ignored, so the response keeps its current status.
        if (resp != null && status > 0) {
            resp.setStatus(status);
        }
    }

    public static byte[] getBytesByFileItem(FileItem fileItem) {
        // Returns the item's whole content as one in-memory array.
        return fileItem.get();
    }
}
