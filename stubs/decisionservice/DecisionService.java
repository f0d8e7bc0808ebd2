package decisionservice;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Lansatix decision service (an ad verification service), which can't be had
 * here. It listens on loopback only. GET /dcf gives the config that a test or a run handed it,
 * its "pc" the Base64 of the product config; GET /gs opens a session; POST /pb/{sid} takes a
 * decision's postback, checks its HMAC-SHA256 under the session id, and keeps it to be read back.
 */
public class DecisionService {

    /** A postback as it came: its query (with the decoded ct), its payload, and whether it was signed right. */
    public static final class Postback {
        public final String sessionId;
        public final String query;
        public final JSONObject ct;
        public final JSONObject payload;
        public final boolean signed;

        Postback(String sessionId, String query, JSONObject ct, JSONObject payload, boolean signed) {
            this.sessionId = sessionId;
            this.query = query;
            this.ct = ct;
            this.payload = payload;
            this.signed = signed;
        }
    }

    private final HttpServer server;
    private final AtomicInteger sessions = new AtomicInteger();
    private final List<Postback> postbacks = new ArrayList<>();
    private volatile String config = "{}";

    public DecisionService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dcf", exchange -> reply(exchange, 200, config));
        server.createContext("/gs", this::openSession);
        server.createContext("/pb/", this::takePostback);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * productConfig: {"sl": {key: {product: count}}, "am": "[active products]"}; nostart null
     * leaves "nostart" out.
     */
    public void setConfig(String productConfig, String pcv, Integer nostart) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pc", Base64.encodeToString(productConfig.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        json.put("pcv", pcv);
        if (nostart != null) {
            json.put("nostart", nostart.intValue());
        }
        config = json.toString();
    }

    public List<Postback> getPostbacks() {
        synchronized (postbacks) {
            return new ArrayList<>(postbacks);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void openSession(HttpExchange exchange) throws IOException {
        int session = sessions.incrementAndGet();
        String sessionId = "s" + session;
        try {
            reply(exchange, 200, new JSONObject()
                    .put("sid", sessionId)
                    .put("postback", url("/pb/" + sessionId + "?ct="))
                    .put("datatoken", "token" + session)
                    .toString());
        } catch (JSONException e) {
            reply(exchange, 500, "");
        }
    }

    private void takePostback(HttpExchange exchange) throws IOException {
        String sessionId = exchange.getRequestURI().getPath().substring("/pb/".length());
        String query = exchange.getRequestURI().getQuery();
        try {
            JSONObject signedPayload = new JSONObject(read(exchange.getRequestBody()));
            String data = signedPayload.getString("data");
            boolean signed = hmac(sessionId, data).equals(signedPayload.getString("hmac"));
            String ct = query.substring(query.indexOf("ct=") + 3, query.indexOf("&pd="));
            JSONObject ctJson = ct.isEmpty() ? null
                    : new JSONObject(new String(Base64.decode(ct, Base64.DEFAULT), StandardCharsets.UTF_8));
            synchronized (postbacks) {
                postbacks.add(new Postback(sessionId, query, ctJson, new JSONObject(data), signed));
            }
            reply(exchange, signed ? 200 : 400, "");
        } catch (Exception e) {
            reply(exchange, 400, "");
        }
    }

    static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
