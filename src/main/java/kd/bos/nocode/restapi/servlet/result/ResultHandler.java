/*
 * Contract for writing a final result into the servlet response; JsonResultHandler and
 * StreamResultHandler implement it.
 */
package kd.bos.nocode.restapi.servlet.result;

import javax.servlet.http.HttpServletResponse;

/**
 * 把最终结果写入响应
 */
public interface ResultHandler {
    void handleResult(Object result, HttpServletResponse response);
}
