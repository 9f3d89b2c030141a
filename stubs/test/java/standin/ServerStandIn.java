/*
 * Stand-in for the servers the SDK talks to, which can't be had here: object storage, as OssClient
 * speaks it, and the game's HTTP API. The JDK's HTTP server on 127.0.0.1 at a free port; url() is
 * what the game hands in as the storage domain and in its API URLs. A body longer than 8 bytes
 * goes out in two parts, those 8 a moment before the rest, as a network may deliver it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ServerStandIn {
    /** Stored objects by name. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private final String bucket;
    private final String accessKey;
    private final String secret;
    private final HttpServer server;

    public ServerStandIn(String bucket, String accessKey, String secret) throws IOException {
        this.bucket = bucket;
        this.accessKey = accessKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(method)) {
            answer(exchange, 200, api(path, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String object = path.substring(1);
        if (!authorized(exchange, method, object)) {
            answer(exchange, 403, new byte[0]);
        } else if ("PUT".equals(method)) {
            objects.put(object, body);
            answer(exchange, 200, new byte[0]);
        } else {
            byte[] stored = objects.get(object);
            // A missing object answers 404 with no body, where OSS sends an XML error document.
            answer(exchange, stored == null ? 404 : 200, stored == null ? new byte[0] : stored);
        }
    }

    /** POST /api/echo answers status 200 with each form parameter; any other path status 404. */
    private static String api(String path, String form) {
        try {
            JSONObject answer = new JSONObject();
            if (!"/api/echo".equals(path)) {
                return answer.put("status", 404).put("des", "no such api: " + path).toString();
            }
            answer.put("status", 200);
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    answer.put(keyValue[0], keyValue[1]);
                }
            }
            return answer.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** "OSS key:" + Base64(HMAC-SHA1(secret, verb, content type, date, /bucket/object)) from the request's own headers. */
    private boolean authorized(HttpExchange exchange, String method, String object) {
        // Content-MD5 is taken as empty and x-oss- headers are left out, so this matches the OSS
        // signature only for requests that send neither; OSS signs both.
        String toSign = method + "\n\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + exchange.getRequestHeaders().getFirst("Date") + "\n/" + bucket + "/" + object;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return ("OSS " + accessKey + ":" + signature).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            int first = Math.min(8, body.length);
            output.write(body, 0, first);
            if (first < body.length) {
                output.flush();
                Thread.sleep(100);
                output.write(body, first, body.length - first);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }
}
