package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * STAND-IN for the liveness backend: a small HTTP server on this machine's loopback, on a free
 * port, for the three paths LivenessActivity posts its multipart forms to.
 * - licence (/verification/kyc/sdk/liveness/license/v3): a licence server; it always refuses.
 * - config (/verification/kyc/sdk/liveness/config/v3): from the engine's config request
 *   (a file part starting "publicKey=") it answers a session config (README.md gives the text
 *   format), Base64 in secretData, with a scene.
 * - fraud (/verification/kyc/sdk/liveness/fraud/v3): from the session data that was uploaded it
 *   computes a verdict: rawData for the app, and the same verdict for the engine in secretData.
 * It records what it received (received()).
 */
public final class Backend {
    public static final String LICENSE = "/verification/kyc/sdk/liveness/license/v3";
    public static final String CONFIG = "/verification/kyc/sdk/liveness/config/v3";
    public static final String FRAUD = "/verification/kyc/sdk/liveness/fraud/v3";
    /** Frames a stage needs for the fraud check to pass it. */
    private static final int STAGE_FRAMES = 3;

    private final HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(LICENSE, exchange -> answer(exchange, 403, licence(read(exchange))));
        server.createContext(CONFIG, exchange -> answer(exchange, 200, config(read(exchange))));
        server.createContext(FRAUD, exchange -> answer(exchange, 200, fraud(read(exchange))));
        server.start();
    }

    /** The base URL that the SDK's option carries. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    /** The form's parts, name (and file name) to text, as posted to a path. */
    private Map<String, String> read(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> parts = new LinkedHashMap<>();
        String boundary = type == null ? "" : type.replaceFirst(".*boundary=", "");
        // ISO-8859-1 keeps one char per byte, so binary parts survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String name = headers.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                name += ";" + headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
            }
            String value = part.substring(split + 4).replaceFirst("\r\n$", "");
            parts.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        received.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getQuery() + " " + parts);
        return parts;
    }

    private static String file(Map<String, String> parts) {
        for (Map.Entry<String, String> part : parts.entrySet()) {
            if (part.getKey().contains(";")) return part.getValue();
        }
        return null;
    }

    private static String licence(Map<String, String> parts) {
        return new JSONObject(Map.of("code", "40301", "message", "licence refused", "sequence_id", "")).toString();
    }

    private static String config(Map<String, String> parts) {
        String request = file(parts);
        if (request == null || !request.startsWith("publicKey=")) {
            return new JSONObject(Map.of("code", 400, "message", "no config request")).toString();
        }
        String sequence = parts.values().stream().filter(v -> v != request).findFirst().orElse("anon");
        String session = "businessId=" + sequence + "-" + System.currentTimeMillis() + "\n"
                + "readyTimeout=10000\ncolorTimeout=5000\nmotionTimeout=8000\n"
                + "motions=1,2\ncolors=" + 0xFFFF0000 + "," + 0xFF66FF00 + "\n";
        return new JSONObject(Map.of("code", 200, "message", "ok", "scene", "liveness",
                "secretData", Base64.getEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8)))).toString();
    }

    /** Passes a session whose every stage saw enough frames. */
    private static String fraud(Map<String, String> parts) {
        String data = file(parts);
        String stages = data == null ? "" : data.replaceFirst("(?s).*stageFrames=([0-9,]*).*", "$1");
        boolean pass = data != null && data.contains("stageFrames=") && !stages.isEmpty();
        for (String frames : stages.split(",")) {
            pass &= !frames.isEmpty() && Integer.parseInt(frames) >= STAGE_FRAMES;
        }
        String verdict = "code=" + (pass ? 0 : 1) + "\nmessage=" + (pass ? "pass" : "fail") + "\n";
        JSONObject raw = new JSONObject(Map.of("verdict", pass ? "pass" : "fail", "stageFrames", stages));
        return new JSONObject(Map.of("code", 200, "rawData", raw.toString(),
                "secretData", Base64.getEncoder().encodeToString(verdict.getBytes(StandardCharsets.UTF_8)))).toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
