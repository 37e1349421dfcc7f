package kd.bos.nocode;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Starts the web app from src/main/webapp/WEB-INF/web.xml once per test JVM, in Jetty on 127.0.0.1 and a free port. */
public final class WebTestSupport {
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private WebTestSupport() {
    }

    /** The app's root URL, e.g. http://127.0.0.1:PORT/ierp. */
    public static synchronized String base() {
        if (base == null) {
            try {
                Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
                WebAppContext app = new WebAppContext("src/main/webapp", "/ierp");
                app.setParentLoaderPriority(true);
                server.setHandler(app);
                server.start();
                base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ierp";
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return base;
    }

    /** GET of a path under the app root; headers as name, value pairs. */
    public static HttpResponse<String> get(String path, String... headers) {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).GET(), headers);
    }

    /** POST of a body (e.g. JSON) under the app root; headers as name, value pairs. */
    public static HttpResponse<String> post(String path, String body, String... headers) {
        return send(HttpRequest.newBuilder(URI.create(base() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)), headers);
    }

    public static HttpResponse<String> send(HttpRequest.Builder builder, String... headers) {
        for (int i = 0; i + 1 < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
