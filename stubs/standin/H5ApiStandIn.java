// Stands in for the SDK's web API (a sign-in and billing service that is not rebuilt): answers
// GET /h5init on 127.0.0.1 for the app keys it was started with, and serves no other page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class H5ApiStandIn {
    final HttpServer server;
    final List<String> appKeys;

    public H5ApiStandIn(String... appKeys) throws IOException {
        this.appKeys = Arrays.asList(appKeys);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/h5init", this::onH5Init);
        server.start();
    }

    /**
     * The address for MgAndroidSdkProcessor.apiBaseUrl.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void onH5Init(HttpExchange exchange) throws IOException {
        String key = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                key = pair.substring(4);
            }
        }
        String body = appKeys.contains(key)
                ? "{\"code\":0,\"token\":\"" + UUID.randomUUID() + "\",\"check_flag\":0}"
                : "{\"code\":1,\"token\":\"\",\"check_flag\":0,\"msg\":\"unknown app key\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
