/*
 * Checks the Qing actions (`getQingMeta.do`, `getQingData.do`, `getQingQFilter.do`) and
 * `getAccessToken.do` over HTTP, then evaluates `getCosmicToken()` inside a formula. Every request
 * goes through `get`, which fixes the app, the form and the paging (page 2 of size 2) and adds one
 * URL-encoded parameter.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.nocode.WebTestSupport;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.rule.NoCodeFormRuleTest;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** getQingMeta.do, getQingData.do, getQingQFilter.do and getAccessToken.do on nctest_rest_item; getCosmicToken() in a formula. */
class NoCodeQingActionTest {

    /**
     * Does not check the status code. The body is parsed as a JSON object straight away.
     */
    private static JSONObject get(String action, String name, String value) {
        return JSON.parseObject(WebTestSupport.get("/nocode/" + action + ".do?appId=nctest_app&formId=nctest_rest_item&pageNo=2&pageSize=2&"
                + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)).body());
    }

    @Test
    void qingMetaListsHeadColumns() {
        // `x` is a throwaway parameter, since the metadata call needs no extra argument.
        JSONArray cols = get("getQingMeta", "x", "").getJSONArray("columns");
        assertTrue(cols.contains(JSON.parseObject("{\"key\":\"name\",\"name\":\"名称\",\"type\":\"TextField\"}")), cols.toString());
        // The `lines` entry field is not reported as a head column.
        assertTrue(cols.stream().noneMatch(c -> ((JSONObject) c).getString("key").equals("lines")), cols.toString());
    }

    @Test
    void qingDataPagesFilteredRows() {
        String p = UUID.randomUUID().toString().substring(0, 8);
        // Saves four records that share a random prefix, with `qty` set to 1 to 4.
        for (int i = 1; i <= 4; i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("nctest_rest_item");
            obj.set("number", p + i);
            obj.set("qty", i);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        // Three records match the filter (`p2`, `p3`, `p4`). With two rows per page, page 2 holds
        // only the third match, `p4`. Each row is an array with `number` at index 1.
        JSONArray rows = get("getQingData", "filters", "number like '" + p + "%' and qty >= 2").getJSONArray("rows");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(p + "4", rows.getJSONArray(0).getString(1));
    }

    @Test
    void qFilterFromFilterString() {
        // The parsed filter has `qty > 2` as its top-level property and value. The doubled quote
        // in `'b''c'` comes back as `b'c`.
        JSONObject f = get("getQingQFilter", "filterStr", "qty > 2 or number in ('a','b''c')");
        assertEquals("qty", f.getString("property"), f.toString());
        assertEquals(2, f.getIntValue("value"));
        assertTrue(f.toString().contains("[\"a\",\"b'c\"]"), f.toString());
    }

    @Test
    void accessTokenBySignAndInFormula() {
        // Points the domain URL at the test server before any token is requested.
        System.setProperty("nocode.domainUrl", WebTestSupport.base());
        // The sign is a JWT holding phone, account and tenant claims, signed with HMAC-256 using
        // the key from `OpenApiAuthUtil.getOrCreateSC()`.
        String sign = JWT.create().withClaim("phone", "13800000000").withClaim("accountId", "a1").withClaim("tenantId", "t1")
                .sign(Algorithm.HMAC256(OpenApiAuthUtil.getOrCreateSC()));
        JSONObject good = get("getAccessToken", "sign", sign);
        assertEquals("0", good.getString("errorCode"), good.toString());
        assertEquals(32, good.getJSONObject("data").getString("access_token").length());
        // Appending a character breaks the sign, so the request fails with a parse-failure
        // message.
        assertEquals("请求参数解析失败，请检查", get("getAccessToken", "sign", sign + "x").getString("message"));

        IDataModel model = NoCodeFormRuleTest.open().getModel();
        // The formula is evaluated on a row model of the form opened by `NoCodeFormRuleTest`, and
        // it also yields a 32-character token.
        assertEquals(32, NoCodeCalcExprParser.getExpressionValue(new ExpressionParameter("getCosmicToken()",
                new RowDataModel("rt_order", model))).toString().length());
    }
}
