/*
 * Stand-in for the hot-update server (api-server.example), which can't be had here. It speaks HTTPS
 * on 127.0.0.1 with a certificate for the update hosts that keytool makes once a run, and that the
 * JVM's HTTPS is set to trust; the app reaches it through a tunnelling proxy on 127.0.0.1 at a free
 * port (getPort), which the JVM's https.proxyHost/https.proxyPort point at. POST
 * /api/app/hotupdate checks the query's _sign as UpgradeManager makes it, with the app key it was
 * started with, and answers the updates it was given to offer; GET /patch/PKG serves the patch
 * file offered for that package.
 */
package net.jaltador.small;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
    private static final List<String> PARAMS = Arrays.asList("_appid", "_type", "_timestamp", "_rid",
            "_sign_type", "_device_id", "sdk_version", "game_version", "_sign");

    private static final char[] PASSWORD = "update-server".toCharArray();
    private static SSLContext tls;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final String appKey;
    private final Map<String, Integer> versions = new TreeMap<>();
    private final Map<String, File> patches = new TreeMap<>();

    public UpdateServer(String appKey) throws Exception {
        this.appKey = appKey;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/api/app/hotupdate", this::hotUpdate);
        server.createContext("/patch/", this::patch);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "update-server proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** The port of the proxy that tunnels the app's HTTPS to this server. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    /** The key and certificate of the update hosts, made once; the JVM's HTTPS trusts them from then on. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=api-server.example",
                "-ext", "SAN=dns:api-server.example,dns:test.api-server.example").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return tls = context;
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server, whichever host it names. */
    private void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int ends = 0, b; ends < 4 && (b = in.read()) != -1; ) {
                    ends = b == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                pipe(in, target, client);
                pipe(target.getInputStream(), client, target);
            }
        } catch (IOException stopped) {
            // the proxy socket closed: the server stopped
        }
    }

    /** Copies in to the socket to on a thread of its own; at the end of in both sockets close. */
    private static void pipe(InputStream in, Socket to, Socket from) {
        Thread copy = new Thread(() -> {
            try {
                in.transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // the other side closed
            }
            try {
                to.close();
                from.close();
            } catch (IOException ignored) {
            }
        }, "update-server tunnel");
        copy.setDaemon(true);
        copy.start();
    }

    /** Offers the patch file as the package's new version. */
    public void offer(String pkg, int version, File patch) {
        versions.put(pkg, version);
        patches.put(pkg, patch);
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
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
                            .put("url", "https://api-server.example/patch/" + offer.getKey()));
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
