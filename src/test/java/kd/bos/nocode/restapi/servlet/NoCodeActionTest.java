/*
 * Checks the no-code `.do` actions through the running web server. `get`, `download` and `upload`
 * wrap HTTP calls made with `WebTestSupport` and the JDK client. The tests read metadata of the
 * `nctest_rest_item` form, look up jar and domain models, and clear a workflow mark on a saved
 * bill. The last test imports an app, exports it as a zip and imports that zip again. In that flow
 * the steps must run in order: upload, fix-up, export, delete, re-import.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.WebTestSupport;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** NoCodeAction .do jobs through the servlet. */
class NoCodeActionTest {
    /**
     * Key of the form that every metadata, domain-model and workflow test here reads from.
     */
    private static final String F = "nctest_rest_item";
    /**
     * App form template: each `$` is replaced by one form key and `X` by extra entity items, or by
     * nothing. Single quotes become double quotes just before upload.
     */
    private static final String FORM = "{'id':'$','formmeta':{'Id':'$','Key':'$','Items':[{'_Type_':'NoCodeBillFormAp','Id':'a0','Key':'$'}]},"
            + "'entitymeta':{'Id':'$','Key':'$','Items':[{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$'}X]}}";

    /**
     * Fails the test on any status but 200 and puts the body into the failure message, so callers
     * get the raw body text.
     */
    private static String get(String action) {
        HttpResponse<String> resp = WebTestSupport.get("/nocode/" + action);
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    /**
     * Takes the first `href` value in the returned HTML and keeps only the part from `/nocode/`
     * onward. The host inside the link is dropped and the file is fetched from
     * `WebTestSupport.base()` instead. The page must contain an `href`.
     */
    private static byte[] download(String html) throws Exception {
        int at = html.indexOf("href=\"") + 6;
        String link = html.substring(at, html.indexOf('"', at));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebTestSupport.base()
                + link.substring(link.indexOf("/nocode/")))).header("Accept", "application/octet-stream").build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * Builds a one-part multipart body by hand, with the fixed boundary `b`, a part named `file`
     * and the filename `m`. It posts this to `importMetaByApp.do` and parses the reply as a JSON
     * array.
     */
    private static JSONArray upload(byte[] file) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return JSON.parseArray(WebTestSupport.send(HttpRequest.newBuilder(URI.create(WebTestSupport.base()
                + "/nocode/importMetaByApp.do")).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())),
                "Content-Type", "multipart/form-data; boundary=b").body());
    }

    @Test
    void helpAndMetadataReadsOfAForm() {
        assertTrue(get("help.do").contains("importMetaByApp.do"));
        assertTrue(get("getFormMetadata.do?formId=" + F).contains("BillFormAp"));
        assertTrue(get("getEntityMetadata.do?entityId=" + F).contains("t_" + F));
        assertEquals("t_" + F, JSON.parseObject(get("getEntityType.do?entityId=" + F)).getString("table"));
        // The form is expected to expose exactly six operations. Adding `operKey` returns that
        // single operation as an object instead of an array.
        assertEquals(6, JSON.parseArray(get("getEntityOperate.do?entityId=" + F)).size());
        assertEquals("audit", JSON.parseObject(get("getEntityOperate.do?operKey=audit&entityId=" + F)).getString("key"));
        assertEquals("a0", JSON.parseArray(get("getControl.do?formId=" + F)).getJSONObject(0).getString("Id"));
        JSONArray tables = JSON.parseArray(get("getTableInfo.do?formId=" + F));
        assertEquals("BigDecimal", tables.getJSONObject(0).getJSONObject("columns").getString("fqty"));
        assertEquals("t_" + F + "_att", tables.getJSONObject(1).getString("table"));
        // Without `formId` the action still answers 200, with the plain text `formId is null`.
        assertEquals("formId is null", get("getTableInfo.do"));
        // Calls `WebTestSupport` directly instead of `get`, because the response headers must be
        // checked for the `kd-csrf-token` header.
        HttpResponse<String> meta = WebTestSupport.get("/nocode/getMetadata.do?fid=" + F);
        assertTrue(meta.headers().firstValue("kd-csrf-token").isPresent());
        assertEquals("a0", JSON.parseObject(meta.body()).getString("Id"));
    }

    @Test
    void jarInfoAndDomainModels() {
        assertTrue(get("getJarInfo.do?jarname=fastjson").contains("fastjson"));
        // An unknown jar name is not an error: its name still appears in the reply.
        assertTrue(get("getJarInfo.do?jarname=no_such_jar").contains("no_such_jar"));
        assertTrue(get("getWfDomainModel.do").contains("TriggerProcess"));
        String model = get("getDomainModel.do?targetFormId=" + F);
        assertTrue(model.contains("NoCodeRefBillTable") && model.contains("\"key\":\"qty\""), model);
    }

    @Test
    void invalidWorkflowMarkIsCleared() {
        // A bill saved with status `B` carries a workflow mark that `clearInvalidWfInfo.do` treats
        // as invalid.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(F);
        bill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        String call = "clearInvalidWfInfo.do?entityNumber=" + F + "&pkId=" + bill.getPkValue();
        assertTrue(get(call).contains("已清除"));
        // Clearing resets the status to `A`. A second call finds nothing to clear and answers with
        // a different message.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), F).getString("billstatus"));
        assertTrue(get(call).contains("没有无效"));
    }

    @Test
    void exportedAppIsImportedAgainAndItsTablesRelinked() throws Exception {
        // A base-36 `nanoTime` suffix gives each run fresh app and form keys. `e` is the
        // referenced form and `p` is the form holding the reference.
        String u = Long.toString(System.nanoTime(), 36), app = "a" + u, e = "e" + u, p = "p" + u;
        // A `NoCodeRefBillTable` item under `p`'s entity, whose `BillEntityIdEx` points at form
        // `e`.
        String table = ",{'_Type_':'NoCodeRefBillTable','Id':'t1','Key':'t1','ParentId':'e0','SourceForm':'2','BillEntityIdEx':'" + e + "'}";
        String file = "{'appId':'" + app + "','forms':[" + FORM.replace("$", e).replace("X", "") + ","
                + FORM.replace("$", p).replace("X", table) + "]}";
        // The import answers one entry per form, so two forms give two entries.
        assertEquals(2, upload(file.replace('\'', '"').getBytes(StandardCharsets.UTF_8)).size());
        // A GET on the import action only returns usage text that mentions multipart.
        assertTrue(get("importMetaByApp.do").contains("multipart"));

        // The `refTable` fix-up reports `p` mapped to the list `[e]`.
        assertTrue(get("fixupData.do?tag=refTable").contains("\"" + p + "\":[\"" + e + "\"]"));
        // An unknown tag is echoed back rather than failing.
        assertTrue(get("fixupData.do?tag=nope").contains("nope"));

        // Export answers with an HTML page whose link points to the zip.
        byte[] zip = download(get("exportMetaByApp.do?appId=" + app));
        assertTrue(new String(download(get("exportJsonMetaByApp.do?appId=" + app)), StandardCharsets.UTF_8).contains(p));
        // Removes `p`'s designer metadata, so the link to `e` can only come back from re-importing
        // the zip.
        MetadataDao.deleteDesignerMetadata(p);
        // Index 1 is the second form in the zip, and it carries the app id again.
        assertEquals(app, upload(zip).getJSONObject(1).getString("appId"));
        assertTrue(get("getEntityMetadata.do?entityId=" + p).contains(e));
    }
}
