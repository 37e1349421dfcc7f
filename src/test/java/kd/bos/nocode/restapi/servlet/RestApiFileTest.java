/*
 * Checks image upload and download, attachment upload and download, and printing through the v2
 * REST path. `record` saves a fresh record and `upload` posts the fixed bytes as one multipart
 * file named `a b.png`. `download` fetches with an octet-stream `Accept` header. Each stored file
 * is read back and compared byte for byte with `BYTES`.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.WebTestSupport;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** IMAGE, ATTACHMENT and PRINT through the servlet. */
class RestApiFileTest {
    private static final String API = "/nocode/v2/nctest_app/nctest_rest_item/";
    /**
     * Mixes a zero byte, `0xff` and CR LF, so any text conversion of the upload would show up in
     * the byte comparison.
     */
    private static final byte[] BYTES = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, '\r', '\n'};

    /**
     * The name `File test` is what the print test later looks for in the rendered HTML.
     */
    private static Object record() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("nctest_rest_item");
        obj.set("number", "f-" + UUID.randomUUID());
        obj.set("name", "File test");
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    /**
     * Uses a random boundary and a filename with a space, so the tests can check how the name is
     * stored and encoded. It asserts status 200 before parsing the reply.
     */
    private static JSONObject upload(String path) throws Exception {
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a b.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(BYTES);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> resp = WebTestSupport.send(HttpRequest.newBuilder(URI.create(WebTestSupport.base() + path))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())),
                "Content-Type", "multipart/form-data; boundary=" + boundary);
        assertEquals(200, resp.statusCode(), resp.body());
        return JSON.parseObject(resp.body());
    }

    /**
     * Returns the raw response without checking the status, so callers can assert 400 as well as
     * 200.
     */
    private static HttpResponse<byte[]> download(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebTestSupport.base() + path))
                .header("Accept", "application/octet-stream").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void imageIsStoredOnTheRecordAndReadBack() throws Exception {
        Object id = record();
        // Uploads into the `photo` field of the record. The reply's `data` array gives the stored
        // URL.
        JSONArray images = upload(API + "image?id=" + id + "&field=photo").getJSONArray("data");
        String url = images.getJSONObject(0).getString("url");
        // The `photo` field holds a JSON array of `{name, url}` entries that match the upload
        // reply.
        JSONArray stored = JSON.parseArray(BusinessDataServiceHelper.loadSingle(id, "nctest_rest_item").getString("photo"));
        assertEquals("a b.png", stored.getJSONObject(0).getString("name"));
        assertEquals(url, stored.getJSONObject(0).getString("url"));

        // Reading an image takes its URL-encoded `url` rather than a record id, and answers with
        // the `image/png` content type.
        HttpResponse<byte[]> file = download(API + "image?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
        assertEquals(200, file.statusCode());
        assertEquals("image/png", file.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(BYTES, file.body());
    }

    @Test
    void attachmentBecomesARowOfTheFieldAndIsReadBack() throws Exception {
        Object id = record();
        JSONObject att = upload(API + "attachment?id=" + id + "&field=att").getJSONArray("data").getJSONObject(0);
        // The reported size equals the 10 uploaded bytes.
        assertEquals(BYTES.length, att.getIntValue("size"));
        // Each attachment becomes a row of the `att` collection, whose `fbasedataid` refers to the
        // attachment data carrying the file name.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "nctest_rest_item")
                .getDynamicObjectCollection("att").get(0);
        assertEquals("a b.png", row.getDynamicObject("fbasedataid").getString("name"));

        HttpResponse<byte[]> file = download(API + "attachment?attachment_id=" + att.getString("id"));
        assertArrayEquals(BYTES, file.body());
        // The download name comes back percent-encoded, with the space written as `%20`.
        assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("a%20b.png"));
    }

    @Test
    void printRendersTheRecord() throws Exception {
        Object id = record();
        HttpResponse<byte[]> doc = download(API + "print?id=" + id);
        assertEquals(200, doc.statusCode());
        String html = new String(doc.body(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<td>File test</td>"), html);
        // An id of `-5` is answered with status 400.
        assertEquals(400, download(API + "print?id=-5").statusCode());
        assertEquals("print", RestApiExecute.PRINT.op());
    }
}
