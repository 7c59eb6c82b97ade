// Stand-in for the vendor's server: a local HTTP server answering the app's version check and bound-device list from stubs/host/vendor-server.json.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * start() (re)loads the data file, starts the server on a free port of 127.0.0.1 if it is not running and points the
 * app at it (system property vendor.base.url, read when the app builds its Retrofit). Tests may edit {@link #data}
 * before the app asks, or stop() the server to make it unreachable.
 * GET …/AppApi?appguid=…&typeNumer=T answers data.AppApi[T] (404 when there is none);
 * GET …/devices answers data.devices as a BaseResponse: code 0 with the list, else the code and msg alone.
 */
public final class VendorServer {
    public static JsonObject data;
    private static HttpServer server;

    private VendorServer() {}

    public static synchronized void start() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/host/vendor-server.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", VendorServer::answer);
                server.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("vendor.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        JsonObject body = null;
        synchronized (VendorServer.class) {
            if (path.endsWith("/AppApi") && query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("typeNumer=") && data.getAsJsonObject("AppApi").has(pair.substring(10))) {
                        body = data.getAsJsonObject("AppApi").getAsJsonObject(pair.substring(10));
                    }
                }
            } else if (path.endsWith("/devices")) {
                body = data.getAsJsonObject("devices").deepCopy();
                if (body.get("code").getAsInt() != 0) body.remove("data");
            }
        }
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
