// Stands in for the platform's sign-in API (/api/login.do): not rebuilt, a plain check of the third-party app.
package kd.bos.login.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers {"status":true,"data":{"access_token":...}} when the JSON body names the app of setting
 * nocode.login.appId (default "nocode") with the secret of setting nocode.openapi.secret and a user;
 * else {"status":false,"message":...}.
 */
public class LoginApiServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject body;
        try {
            body = JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        String secret = System.getProperty("nocode.openapi.secret");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (body == null || secret == null || body.getString("user") == null
                || !System.getProperty("nocode.login.appId", "nocode").equals(body.getString("appId"))
                || !secret.equals(body.getString("appSecret"))) {
            answer.put("status", false);
            answer.put("message", "app id, secret or user is wrong");
        } else {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            data.put("expire_time", System.currentTimeMillis() + 7200_000L);
            answer.put("status", true);
            answer.put("data", data);
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }
}
