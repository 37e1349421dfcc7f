/*
 * Serializes any result object to JSON with fastjson and writes the UTF-8 bytes as the response
 * body with a JSON content type.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonResultHandler implements ResultHandler {

    @Override
    public void handleResult(Object result, HttpServletResponse response) {
        response.setContentType("application/json;charset=UTF-8");
        // WriteMapNullValue keeps keys whose value is null in the output.
        // DisableCircularReferenceDetect writes a repeated object in full instead of as a "$ref"
        // reference.
        byte[] bytes = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        try {
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // handleResult declares no checked exceptions, so a write failure is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
