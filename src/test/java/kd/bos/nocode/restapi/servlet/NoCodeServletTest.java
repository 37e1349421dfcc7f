/*
 * Requests the `/nocode/index` shell page with no licence set up. It expects a 200 answer that
 * renders the no-licence page text and its `noPermission.png` image.
 */
package kd.bos.nocode.restapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.WebTestSupport;

class NoCodeServletTest {
    @Test
    void shellPageWithoutLicenceShowsNoLicencePage() {
        HttpResponse<String> resp = WebTestSupport.get("/nocode/index");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.body().contains("没有许可"), resp.body());
        assertTrue(resp.body().contains("/ierp/ncp/images/noPermission.png"), resp.body());
    }
}
