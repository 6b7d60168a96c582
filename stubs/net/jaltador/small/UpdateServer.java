/*
 * Stand-in for the hot-update server (api-server.example), which can't be had here. It listens on
 * 127.0.0.1 at a free port; the app reaches it through the JVM's http.proxyHost/http.proxyPort.
 * POST /api/app/hotupdate checks the query's _sign as UpgradeManager makes it, with the app key
 * it was started with, and answers the updates it was given to offer; GET /patch/PKG serves the
 * patch file offered for that package.
 */
package net.jaltador.small;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UpdateServer {
    private static final List<String> PARAMS = Arrays.asList("_appid", "_type", "_timestamp", "_rid",
            "_sign_type", "_device_id", "sdk_version", "game_version", "_sign");

    private final HttpServer server;
    private final String appKey;
    private final Map<String, Integer> versions = new TreeMap<>();
    private final Map<String, File> patches = new TreeMap<>();

    public UpdateServer(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/hotupdate", this::hotUpdate);
        server.createContext("/patch/", this::patch);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Offers the patch file as the package's new version. */
    public void offer(String pkg, int version, File patch) {
        versions.put(pkg, version);
        patches.put(pkg, patch);
    }

    public void stop() {
        server.stop(0);
    }

    private void hotUpdate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            if (!signed(body)) {
                answer.put("code", 0);
            } else {
                JSONArray updates = new JSONArray();
                JSONArray bundles = new JSONArray();
                for (Map.Entry<String, Integer> offer : versions.entrySet()) {
                    String version = String.valueOf(offer.getValue());
                    updates.put(new JSONObject().put("pkg", offer.getKey()).put("version", offer.getValue())
                            .put("url", "http://127.0.0.1:" + getPort() + "/patch/" + offer.getKey()));
                    bundles.put(new JSONObject().put("pkg", offer.getKey()).put("version", offer.getValue())
                            .put("versionName", String.join(".", version.split(""))));
                }
                answer.put("code", 1).put("data", new JSONObject()
                        .put("manifest", new JSONObject().put("bundles", bundles)).put("updates", updates));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the query holds every parameter and the sign made from them with the app key. */
    private boolean signed(String body) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!params.keySet().containsAll(PARAMS)) return false;
        String sign = params.remove("_sign");
        StringBuilder prefix = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            prefix.append(param.getKey()).append('=').append(param.getValue()).append('&');
        }
        String timestamp = URLDecoder.decode(params.get("_timestamp"), StandardCharsets.UTF_8);
        prefix.append("key=").append(UpgradeManager.sha1(appKey + timestamp));
        return UpgradeManager.sha1(prefix.toString()).equals(sign);
    }

    private void patch(HttpExchange exchange) throws IOException {
        File patch = patches.get(exchange.getRequestURI().getPath().substring("/patch/".length()));
        if (patch == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(patch.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
