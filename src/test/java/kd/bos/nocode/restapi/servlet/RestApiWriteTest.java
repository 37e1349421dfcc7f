/*
 * Checks the write side of the v2 REST API over HTTP: save, delete, submit and audit, entry rows,
 * template-app refusal and batch. It also checks how `ResultProcessUtil` fills a result. `post`
 * sends JSON and accepts any status below 500, so business failures can be read. `save` requires
 * success and returns the new id. `load` reads the stored record to confirm each effect.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.WebTestSupport;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.result.ResultProcessUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** SAVE, DELETE, entry rows, status operations and BATCH through the servlet. */
class RestApiWriteTest {
    private static final String API = "/nocode/v2/nctest_app/nctest_rest_item/";

    /**
     * Only 5xx fails here, because refused operations come back as 4xx with a JSON body to
     * inspect.
     */
    private static JSONObject post(String op, String body) {
        HttpResponse<String> resp = WebTestSupport.post(API + op, body, "Content-Type", "application/json");
        assertTrue(resp.statusCode() < 500, resp.body());
        return JSON.parseObject(resp.body());
    }

    /**
     * Wraps the JSON in `data`, requires `status` to be true, and returns the id of the first
     * saved item.
     */
    private static String save(String json) {
        JSONObject r = post("save", "{\"data\":" + json + "}");
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        return r.getJSONArray("data").getJSONObject(0).getString("id");
    }

    /**
     * Returns null once the record has been deleted, which the delete test relies on.
     */
    private static DynamicObject load(String id) {
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "nctest_rest_item");
    }

    @Test
    void saveInsertsUpdatesAndReportsRowErrors() {
        String n = UUID.randomUUID().toString().substring(0, 8);
        // The second row's `qty` of `x` is invalid. The whole call reports failure and names the
        // 2nd record, but the first row is still saved with `billStatus` true.
        JSONObject r = post("save", "{\"data\":[{\"number\":\"" + n + "\",\"name\":\"A\",\"qty\":2},"
                + "{\"number\":\"" + n + "-2\",\"qty\":\"x\"}]}");
        assertFalse(r.getBooleanValue("status"));
        assertTrue(r.getString("message").contains("第2条表单记录"), r.getString("message"));
        JSONArray items = r.getJSONArray("data");
        assertTrue(items.getJSONObject(0).getBooleanValue("billStatus"));
        assertEquals(n, items.getJSONObject(0).getString("number"));
        assertFalse(items.getJSONObject(1).getBooleanValue("billStatus"));

        String id = items.getJSONObject(0).getString("id");
        // A save with an id updates only the fields sent: `qty` keeps 2 and the status stays `A`.
        save("{\"id\":" + id + ",\"name\":\"B\"}");
        assertEquals("B", load(id).getString("name"));
        assertEquals(0, load(id).getBigDecimal("qty").compareTo(java.math.BigDecimal.valueOf(2)));
        assertEquals("A", load(id).getString("billstatus"));
    }

    @Test
    void submitThenAuditMovesTheStatusAndRefusesTheWrongOrder() {
        String id = save("{\"number\":\"s-" + UUID.randomUUID() + "\",\"name\":\"S\"}");
        // Auditing before submitting is refused for the 1st record, and the status stays `A`.
        JSONObject audit = post("audit", "{\"ids\":[" + id + "]}");
        assertTrue(audit.getString("message").contains("第1条表单记录"), audit.toJSONString());
        assertEquals("A", load(id).getString("billstatus"));

        // Submit first, then audit, moves the status to `C`.
        assertTrue(post("submit", "{\"ids\":[" + id + "]}").getBooleanValue("status"));
        JSONObject ok = post("audit", "{\"ids\":[" + id + "]}");
        assertEquals("0", ok.getString("errorCode"), ok.toJSONString());
        assertEquals("C", load(id).getString("billstatus"));

        // `enable` is not configured for this form, so it is refused with a not-configured
        // message.
        JSONObject notConfigured = post("enable", "{\"ids\":[" + id + "]}");
        assertFalse(notConfigured.getBooleanValue("status"));
        assertTrue(notConfigured.getString("message").contains("未配置"), notConfigured.toJSONString());
    }

    @Test
    void statusOperationOfATemplateAppIsRefused() {
        String id = save("{\"number\":\"t-" + UUID.randomUUID() + "\",\"name\":\"T\"}");
        // A template config of type `app` for app id `tpl` plus the record id makes that app a
        // template app. A status operation under that app id is refused and leaves the status at
        // `A`.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
        tpl.set("type", "app");
        tpl.set("appid", "tpl" + id);
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        String body = WebTestSupport.post("/nocode/v2/tpl" + id + "/nctest_rest_item/submit", "{\"ids\":[" + id + "]}",
                "Content-Type", "application/json").body();
        assertTrue(body.contains("模板应用不支持修改"), body);
        assertEquals("A", load(id).getString("billstatus"));
    }

    @Test
    void deleteRemovesTheRecordsByIds() {
        String id = save("{\"number\":\"d-" + UUID.randomUUID() + "\",\"name\":\"D\"}");
        JSONObject r = post("delete", "{\"ids\":[" + id + "]}");
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        assertNull(load(id));
        // Deleting without ids fails.
        assertFalse(post("delete", "{}").getBooleanValue("status"));
    }

    @Test
    void entryRowsAreAppendedAndDeleted() {
        // The record starts with one line, `l1`. Appending `l2` makes two.
        String id = save("{\"number\":\"e-" + UUID.randomUUID() + "\",\"name\":\"E\",\"lines\":[{\"item\":\"l1\"}]}");
        JSONObject added = post("appendentryrows", "{\"data\":{\"id\":" + id + ",\"lines\":[{\"item\":\"l2\",\"amount\":3}]}}");
        assertTrue(added.getBooleanValue("status"), added.toJSONString());
        assertEquals(2, load(id).getDynamicObjectCollection("lines").size());

        Object firstRow = load(id).getDynamicObjectCollection("lines").get(0).getPkValue();
        // Rows are deleted by entry primary key, listed under the entry field name. After removing
        // the first row only `l2` is left.
        JSONObject removed = post("deleteentryrows", "{\"data\":{\"id\":" + id + ",\"lines\":[" + firstRow + "]}}");
        assertTrue(removed.getBooleanValue("status"), removed.toJSONString());
        assertEquals("l2", load(id).getDynamicObjectCollection("lines").get(0).getString("item"));
        assertEquals(1, load(id).getDynamicObjectCollection("lines").size());
    }

    @Test
    void batchKeepsEachResult() {
        // The batch holds a save followed by a submit of the missing id `-1`.
        JSONObject r = post("batch", "{\"data\":[{\"op\":\"save\",\"data\":{\"number\":\"b-" + UUID.randomUUID()
                + "\",\"name\":\"B\"}},{\"op\":\"submit\",\"ids\":[-1]}]}");
        JSONArray results = r.getJSONArray("data");
        // Each item keeps its own result. The submit's `data.result` marks the bill as failed with
        // error code `1`. The overall message starts with the item number 2 and then the row
        // message.
        assertEquals(2, results.size());
        assertTrue(results.getJSONObject(0).getBooleanValue("status"), r.toJSONString());
        String id = results.getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("id");
        assertEquals("B", load(id).getString("name"));
        JSONObject submit = results.getJSONObject(1);
        assertFalse(submit.getJSONObject("data").getJSONArray("result").getJSONObject(0).getBooleanValue("billStatus"));
        assertEquals("1", submit.getString("errorCode"), r.toJSONString());
        assertFalse(r.getBooleanValue("status"));
        assertTrue(r.getString("message").startsWith("第2项：第1条表单记录"), r.getString("message"));
    }

    @Test
    void aFailureWithoutErrorCodeKeepsTheServiceMessage() {
        // A failed service result that has no error code gets error code `1` from `setResult`,
        // which keeps the service's own message.
        RestApiServiceData<Object> failed = RestApiServiceData.ofTrue("x", 0);
        failed.setStatus(false);
        failed.setMessage("记录已被锁定");
        RestApiResult result = new RestApiResult();
        ResultProcessUtil.setResult(failed, result);
        assertEquals("1", result.getErrorCode());
        assertEquals("记录已被锁定", result.getMessage());
    }
}
