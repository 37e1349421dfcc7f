/*
 * Checks the read side of the v2 REST API: paged `query`, `treequery` with depth control, field
 * aliases, refusal of unknown forms, and share links. `item` saves records with an optional parent
 * to build test data. `treeRows` asserts a 200 answer and unwraps `data.rows`. Random prefixes
 * keep each test's records apart from rows left by other runs.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.WebTestSupport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** QUERY, TREE_QUERY and share links through the servlet. */
class RestApiReadTest {
    private static final String API = "/nocode/v2/nctest_app/nctest_rest_item/";

    /**
     * Saves a record whose name is `name ` plus its number, linked to `parentId` when given, and
     * returns its primary key.
     */
    private static Object item(String number, Object parentId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("nctest_rest_item");
        obj.set("number", number);
        obj.set("name", "name " + number);
        if (parentId != null) {
            obj.set("parent", parentId);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    @Test
    void queryPagesSelectedRecordsInOrder() {
        String p = UUID.randomUUID().toString().substring(0, 8);
        // Created out of number order, so the sort in the request decides the result.
        Object a = item(p + "-3", null);
        Object b = item(p + "-1", null);
        Object c = item(p + "-2", null);
        // Sorted descending, the order is `-3`, `-2`, `-1`. Page 2 of size 2 then holds only `-1`,
        // while `totalCount` still counts all 3. `select` limits each row to its two fields.
        HttpResponse<String> resp = WebTestSupport.get(API + "query?ids=" + a + "," + b + "," + c
                + "&select=number,name&order_by=number%20desc&page_size=2&page_no=2");
        assertEquals(200, resp.statusCode(), resp.body());
        JSONObject body = JSON.parseObject(resp.body());
        assertTrue(body.getBooleanValue("status"), resp.body());
        assertEquals("0", body.getString("errorCode"));
        JSONObject data = body.getJSONObject("data");
        assertEquals(3, data.getIntValue("totalCount"));
        JSONArray rows = data.getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(p + "-1", rows.getJSONObject(0).getString("number"));
        assertEquals(2, rows.getJSONObject(0).size(), rows.toString());
    }

    @Test
    void pageSizeOverLimitIsRefused() {
        // A page size of 1001 exceeds the 1000 limit, which is named in the message of the 400
        // answer.
        HttpResponse<String> resp = WebTestSupport.get(API + "query?page_size=1001");
        assertEquals(400, resp.statusCode(), resp.body());
        JSONObject body = JSON.parseObject(resp.body());
        assertFalse(body.getBooleanValue("status"));
        assertTrue(body.getString("message").contains("1000"), resp.body());
    }

    @Test
    void unknownFormIsRefused() {
        // The share table is an entity with no form: the REST API refuses it like a missing form.
        for (HttpResponse<String> resp : List.of(WebTestSupport.get("/nocode/v2/nctest_app/nctest_no_such_form/query"),
                WebTestSupport.post("/nocode/v2/x/bos_nocode_share/save", "{\"data\":{\"shareid\":\"S\",\"enable\":true}}",
                        "Content-Type", "application/json"))) {
            // Neither request is accepted. Both answer with status 400 or above and the
            // form-not-found message.
            assertTrue(resp.statusCode() >= 400, resp.body());
            JSONObject body = JSON.parseObject(resp.body());
            assertFalse(body.getBooleanValue("status"));
            assertTrue(body.getString("message").contains("表单不存在"), resp.body());
        }
    }

    @Test
    void treeQueryExpandsToTheGivenDepth() {
        String p = UUID.randomUUID().toString().substring(0, 8);
        // Builds a root with children `a` and `b`, and a grandchild `a1` under `a`.
        Object root = item(p + "-r", null);
        Object a = item(p + "-a", root);
        item(p + "-b", root);
        item(p + "-a1", a);

        // `tree_deep=-1` expands every level. The rows are root's children sorted by number, with
        // `a1` nested under `a`'s `children`.
        JSONArray all = treeRows("tree_deep=-1&order_by=number&parent_id=" + root);
        assertEquals(List.of(p + "-a", p + "-b"), List.of(all.getJSONObject(0).getString("number"),
                all.getJSONObject(1).getString("number")));
        JSONArray grandChildren = all.getJSONObject(0).getJSONArray("children");
        assertEquals(p + "-a1", grandChildren.getJSONObject(0).getString("number"));
        assertTrue(all.getJSONObject(1).getBooleanValue("leaf"));

        // Without `tree_deep` only one level comes back: `a` is marked as not a leaf but has no
        // `children` key.
        JSONArray oneLevel = treeRows("order_by=number&parent_id=" + root);
        assertFalse(oneLevel.getJSONObject(0).getBooleanValue("leaf"));
        assertFalse(oneLevel.getJSONObject(0).containsKey("children"));
    }

    @Test
    void queryAndTreeQueryAnswerUnderFieldAliases() {
        // A type `0` alias row renames the `name` field to `title` for this entity. The `finally`
        // block deletes it by alias, so it cannot leak into other tests.
        DynamicObject alias = BusinessDataServiceHelper.newDynamicObject("bos_nc_forminfo_alias");
        alias.set("type", "0");
        alias.set("entitynumber", "nctest_rest_item");
        alias.set("source", "name");
        alias.set("alias", "title");
        SaveServiceHelper.save(new DynamicObject[]{alias});
        try {
            Object root = item("al-" + UUID.randomUUID(), null);
            item("al-" + UUID.randomUUID(), root);
            // Selecting `name` returns its value under `title`, and the original key is absent.
            JSONObject row = JSON.parseObject(WebTestSupport.get(API + "query?select=id,name&ids=" + root).body())
                    .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
            assertTrue(row.getString("title").startsWith("name al-") && !row.containsKey("name"), row.toString());
            JSONObject node = treeRows("parent_id=" + root).getJSONObject(0);
            assertTrue(node.getString("title").startsWith("name al-") && !node.containsKey("name"), node.toString());
        } finally {
            DeleteServiceHelper.delete("bos_nc_forminfo_alias", new QFilter("alias", "=", "title").toArray());
        }
    }

    /**
     * Fails on any status but 200, then returns the `rows` array under `data`.
     */
    private static JSONArray treeRows(String query) {
        HttpResponse<String> resp = WebTestSupport.get(API + "treequery?" + query);
        assertEquals(200, resp.statusCode(), resp.body());
        return JSON.parseObject(resp.body()).getJSONObject("data").getJSONArray("rows");
    }

    @Test
    void validShareLinkShowsTheShellPage() {
        // A dash-free UUID gives a new share id for each run.
        String shareId = UUID.randomUUID().toString().replace("-", "");
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("bos_nocode_share");
        share.set("shareid", shareId);
        share.set("formid", "nctest_rest_item");
        share.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{share});

        // An enabled share for the form serves the shell page that loads `startup.js`. An unknown
        // id gets the no-licence page instead.
        String page = WebTestSupport.get("/nocode/share/" + shareId).body();
        assertTrue(page.contains("/nocode/js/startup.js"), page);
        String refused = WebTestSupport.get("/nocode/share/" + shareId + "x").body();
        assertTrue(refused.contains("没有许可"), refused);
    }
}
