/*
 * Stand-in for the AI backend that AiChatActivity talks to, which cannot be had here. It serves the
 * contract of SCOPE.md over HTTPS on localhost with JDK's HttpsServer and the build's self-signed
 * certificate (target/localhost.p12, the same file the app's JVM trusts). One account, named by the
 * bearer token it accepts; its sessions and tasks live in memory. The stand-in model computes a reply
 * from the user's text and the chosen model and writes it a piece at a time. Settings are system
 * properties: stub.port (0 picks a free one), stub.token, stub.delay (ms between pieces) and
 * stub.fail (the first N attempts of every task fail halfway).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiBackend {
    static final String[][] MODELS = {{"swift", "轻快模型"}, {"deep", "深思模型"}};
    public final String token; final long delay; final int fail;
    final HttpsServer server;
    // Event streams block while they wait, so every exchange and every model run gets a thread of its own.
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
    // One lock guards all state; every task change notifies the streams waiting on it.
    final List<Session> sessions = new ArrayList<>();
    final Map<String, Task> tasks = new HashMap<>(), requests = new HashMap<>();
    int ids = 0;

    static final class Session { String id, title, kind; JSONArray messages = new JSONArray(); Task last; }
    final class Task { String id, text, label, status = "pending", result; Session session; StringBuilder partial = new StringBuilder(); int attempts, version;
        boolean active() { return status.equals("pending") || status.equals("processing"); }
        void set(String value) { status = value; changed(); }
        void changed() { version++; AiBackend.this.notifyAll(); }
        JSONObject json() throws Exception { JSONObject o = new JSONObject().put("taskId", id).put("sessionId", session.id).put("status", status).put("partialReply", partial.toString());
            return result == null ? o : o.put("result", new JSONObject().put("reply", result)); } }
    static final class Fail extends RuntimeException { final int code; Fail(int code, String why) { super(why); this.code = code; } }

    public AiBackend(int port, String token, long delay, int fail) throws Exception {
        this.token = token; this.delay = delay; this.fail = fail;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/localhost.p12"))) { keys.load(in, pass); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle); server.setExecutor(pool); server.start();
    }

    public static AiBackend fromSettings() throws Exception { return new AiBackend(Integer.getInteger("stub.port", 8443), System.getProperty("stub.token", "local-token"), Long.getLong("stub.delay", 150), Integer.getInteger("stub.fail", 0)); }
    public static void main(String[] args) throws Exception { System.out.println("AI backend stub listening on https://localhost:" + fromSettings().port()); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    void handle(HttpExchange x) {
        try (x) { try {
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, "unknown token");
            String path = x.getRequestURI().getPath(), id = path.replaceAll("^/v1/ai/(sessions|tasks)/([^/]+).*", "$2");
            String route = x.getRequestMethod() + " " + path.replaceAll("^/v1/ai/(sessions|tasks)/[^/]+", "/v1/ai/$1/{id}");
            JSONObject body = route.startsWith("POST") ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if (route.equals("GET /v1/ai/tasks/{id}/events")) { events(x, task(id)); return; }
            Object data; synchronized (this) { switch (route) {
                case "GET /v1/ai/models": { JSONArray list = new JSONArray(); for (String[] m : MODELS) list.put(new JSONObject().put("id", m[0]).put("label", m[1]));
                    data = new JSONObject().put("models", list).put("defaultModelId", MODELS[0][0]); break; }
                case "GET /v1/ai/sessions": { JSONArray list = new JSONArray(); for (int i = sessions.size() - 1; i >= 0; i--) { Session s = sessions.get(i); list.put(new JSONObject().put("id", s.id).put("title", s.title).put("kind", s.kind)); }
                    data = list; break; }
                case "GET /v1/ai/sessions/{id}": { Session s = session(id); data = new JSONObject().put("messages", s.messages).put("lastTask", s.last == null ? JSONObject.NULL : s.last.json()); break; }
                case "POST /v1/ai/messages": data = message(body); break;
                case "POST /v1/ai/tasks/{id}/cancel": { Task t = task(id); if (t.active()) t.set("cancelled"); data = t.json(); break; }
                case "POST /v1/ai/tasks/{id}/retry": { Task t = task(id); if (!t.status.equals("error")) throw new Fail(409, "only a failed task can be retried");
                    t.set("pending"); run(t); data = t.json(); break; }
                default: throw new Fail(404, "no such call");
            } }
            send(x, 200, new JSONObject().put("data", data));
        } catch (Fail f) { send(x, f.code, new JSONObject().put("error", f.getMessage()));
        } catch (org.json.JSONException e) { send(x, 400, new JSONObject().put("error", e.getMessage())); } } catch (Exception ignored) { }
    }

    static void send(HttpExchange x, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length); x.getResponseBody().write(bytes);
    }

    Session session(String id) { for (Session s : sessions) if (s.id.equals(id)) return s; throw new Fail(404, "no such session"); }
    synchronized Task task(String id) { Task t = tasks.get(id); if (t == null) throw new Fail(404, "no such task"); return t; }

    // A request id already seen returns its task and stores nothing, so an unconfirmed send can be repeated.
    JSONObject message(JSONObject body) throws Exception {
        Task seen = requests.get(body.getString("requestId")); if (seen != null) return seen.json();
        String text = body.getString("userText"), model = body.getString("modelId"), label = null;
        if (text.trim().isEmpty() || text.length() > 20000) throw new Fail(422, "text must be 1 to 20000 characters");
        for (String[] m : MODELS) if (m[0].equals(model)) label = m[1]; if (label == null) throw new Fail(422, "unknown model");
        Session s; if (body.has("sessionId")) s = session(body.getString("sessionId"));
        else { s = new Session(); s.id = "s" + ++ids; s.kind = body.getString("taskMode"); s.title = text.length() > 24 ? text.substring(0, 24) + "…" : text; sessions.add(s); }
        s.messages.put(new JSONObject().put("role", "user").put("content", text));
        Task t = new Task(); t.id = "t" + ++ids; t.text = text; t.label = label; t.session = s; s.last = t; tasks.put(t.id, t); requests.put(body.getString("requestId"), t);
        run(t); return t.json();
    }

    // The stand-in model: about ten pieces a reply, one every stub.delay ms, each attempt from the start.
    void run(Task t) { pool.execute(() -> { String reply; int attempt;
        synchronized (this) { attempt = ++t.attempts; t.partial.setLength(0); t.set("processing"); reply = reply(t.text, t.label); }
        for (int i = 0, step = Math.max(2, reply.length() / 10); i < reply.length(); i += step) {
            try { Thread.sleep(delay); } catch (InterruptedException e) { return; }
            synchronized (this) { if (!t.active()) return; if (attempt <= fail && i >= reply.length() / 2) { t.set("error"); return; }
                t.partial.append(reply, i, Math.min(reply.length(), i + step)); t.changed(); } }
        synchronized (this) { if (!t.active()) return; t.result = reply;
            try { t.session.messages.put(new JSONObject().put("role", "assistant").put("content", reply)); } catch (Exception ignored) { }
            t.set("done"); } }); }

    static String reply(String text, String label) {
        return "（" + label + "）你说的是“" + text + "”，共 " + text.codePointCount(0, text.length()) + " 个字；倒过来读是“" + new StringBuilder(text).reverse() + "”。";
    }

    // The current state at once, then every change; the stream closes after a final state.
    void events(HttpExchange x, Task t) throws Exception {
        x.getResponseHeaders().set("Content-Type", "text/event-stream"); x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody(); int seen = -1; boolean active = true;
        while (active) { String json; synchronized (this) { while (t.version == seen) wait(); seen = t.version; json = t.json().toString(); active = t.active(); }
            out.write(("event: task\ndata: " + json + "\n\n").getBytes(StandardCharsets.UTF_8)); out.flush(); }
    }
}
