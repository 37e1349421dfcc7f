package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.nocode.WebTestSupport;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;
import kd.bos.nocode.mservice.impl.NoCodeQingServiceImpl;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** getQingMeta.do, getQingData.do, getQingQFilter.do and getAccessToken.do on nctest_rest_item; getCosmicToken() in a formula. */
class NoCodeQingActionTest {

    private static JSONObject get(String action, String name, String value) {
        return JSON.parseObject(WebTestSupport.get("/nocode/" + action + ".do?appId=nctest_app&formId=nctest_rest_item&pageNo=2&pageSize=2&"
                + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)).body());
    }

    @Test
    void qingMetaListsHeadColumns() {
        JSONArray cols = get("getQingMeta", "x", "").getJSONArray("columns");
        assertTrue(cols.contains(JSON.parseObject("{\"key\":\"name\",\"name\":\"名称\",\"type\":\"TextField\"}")), cols.toString());
        assertTrue(cols.stream().noneMatch(c -> ((JSONObject) c).getString("key").equals("lines")), cols.toString());
    }

    @Test
    void qingDataPagesFilteredRows() {
        String p = UUID.randomUUID().toString().substring(0, 8);
        for (int i = 1; i <= 4; i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("nctest_rest_item");
            obj.set("number", p + i);
            obj.set("qty", i);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
        JSONArray rows = get("getQingData", "filters", "number like '" + p + "%' and qty >= 2").getJSONArray("rows");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(p + "4", rows.getJSONArray(0).getString(1));
    }

    @Test
    void qFilterFromFilterString() {
        JSONObject f = get("getQingQFilter", "filterStr", "qty > 2 or number in ('a','b''c') and name is null");
        assertEquals(JSON.parseObject("{\"property\":\"qty\",\"cP\":\">\",\"value\":2,\"nests\":[[\"or\",{\"property\":\"number\",\"cP\":\"in\","
                + "\"value\":[\"a\",\"b'c\"],\"nests\":[]}],[\"and\",{\"property\":\"name\",\"cP\":\"is null\",\"nests\":[]}]]}"), f);
        NoCodeQingServiceImpl qing = new NoCodeQingServiceImpl();
        assertEquals("表单 nctest_rest_item 没有字段 nosuch", assertThrows(KDBizException.class, () -> qing.getQFilter("nctest_rest_item", "nosuch = 1")).getMessage());
        assertEquals("过滤条件有误：", assertThrows(KDBizException.class, () -> qing.getQFilter("nctest_rest_item", "qty = 1 and ")).getMessage());
        assertEquals("字段 qty 的值 x 有误", assertThrows(KDBizException.class, () -> qing.getQFilter("nctest_rest_item", "qty = x")).getMessage());
    }

    @Test
    void accessTokenBySignAndInFormula() {
        System.setProperty("nocode.domainUrl", WebTestSupport.base());
        String sign = JWT.create().withClaim("phone", "13800000000").withClaim("accountId", "a1").withClaim("tenantId", "t1")
                .sign(Algorithm.HMAC256(OpenApiAuthUtil.getOrCreateSC()));
        JSONObject good = get("getAccessToken", "sign", sign);
        assertEquals("0", good.getString("errorCode"), good.toString());
        assertEquals(32, good.getJSONObject("data").getString("access_token").length());
        assertEquals("请求参数解析失败，请检查", get("getAccessToken", "sign", sign + "x").getString("message"));

        NoCodeExpressionContextAdapterEx ctx = new NoCodeExpressionContextAdapterEx(new NoCodeExpCtx(null), WfConsts.ExpressionCtxType.NOTIFY);
        assertEquals(32, NoCodeCalcExprParser.getExpressionValue("getCosmicToken()", ctx).toString().length());
        System.setProperty("nocode.login.appId", "other");
        try {
            Throwable e = assertThrows(RuntimeException.class, () -> NoCodeCalcExprParser.getExpressionValue("getCosmicToken()", ctx));
            while (!(e instanceof KDBizException)) {
                e = e.getCause();
            }
            assertEquals("app id, secret or user is wrong", e.getMessage());
        } finally {
            System.clearProperty("nocode.login.appId");
        }
    }
}
