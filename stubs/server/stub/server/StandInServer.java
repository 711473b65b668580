// Stand-in for the app's REST service (Corp.MatrixMobile.WebService), not the real server.
// Serves ScanCommonAPI, CrossdockAPI, LoadManagerAPI and TeldaViaAPI on localhost; every answer is
// computed from the in-memory State (seeded from data.json) and the request.
package stub.server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class StandInServer {
    /** One endpoint: request body (empty object for GET) and the authenticated user name -> reply. */
    public interface Endpoint { JsonObject call(JsonObject req, String user) throws Exception; }

    /** Thrown by an endpoint to answer 401 with the Basic challenge. */
    public static class Unauthorized extends RuntimeException { }

    public static final String ROOT = "/Corp.MatrixMobile.WebService";
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final State state;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT + "/", this::handle);
        ScanCommonApi.register(this, state);
        CrossdockApi.register(this, state);
        LoadManagerApi.register(this, state);
        TeldaViaApi.register(this, state);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port, State.load());
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + s.baseUrl());
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + ROOT; }
    public State state() { return state; }
    public void stop() { server.stop(0); }

    /** Adds an endpoint under "API/Name", e.g. "CrossdockAPI/StagePackages". */
    public void on(String path, Endpoint e) { routes.put(path, e); }
    /** Same, without the Basic authentication check. */
    public void onOpen(String path, Endpoint e) { routes.put(path, e); open.add(path); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(ROOT.length() + 1);
        Endpoint e = routes.get(path);
        int code = 200;
        String out;
        try {
            if (e == null) { code = 404; out = "{\"ErrorCode\":1,\"ErrorMessage\":\"No endpoint " + path + "\"}"; }
            else {
                String user = open.contains(path) ? null : authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                JsonObject resp;
                synchronized (state) { resp = e.call(req, user); }
                out = GSON.toJson(resp);
            }
        } catch (Unauthorized u) {
            code = 401; out = "";
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Corp.MatrixMobile.WebService\"");
        } catch (Exception x) {
            out = GSON.toJson(error(x.toString()));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Returns the user name of valid Basic credentials, else throws Unauthorized. */
    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) throw new Unauthorized();
        String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (up.length < 2 || state.user(up[0], up[1]) == null) throw new Unauthorized();
        return J.str(state.user(up[0], up[1]), "UserName");
    }

    public static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("ErrorCode", 0); return o; }
    public static JsonObject error(String msg) {
        JsonObject o = new JsonObject(); o.addProperty("ErrorCode", 1); o.addProperty("ErrorMessage", msg); return o;
    }

    /** JSON helpers; reads match keys exactly first, then ignoring case (DTO names vary in case). */
    public static final class J {
        public static JsonElement get(JsonObject o, String k) {
            if (o == null) return null;
            JsonElement v = o.get(k);
            if (v == null) for (String key : o.keySet()) if (key.equalsIgnoreCase(k)) { v = o.get(key); break; }
            return v == null || v.isJsonNull() ? null : v;
        }
        public static String str(JsonObject o, String k) { JsonElement v = get(o, k); return v == null ? null : v.getAsString(); }
        public static int num(JsonObject o, String k) { JsonElement v = get(o, k); return v == null ? 0 : v.getAsInt(); }
        public static boolean bool(JsonObject o, String k) { JsonElement v = get(o, k); return v != null && v.getAsBoolean(); }
        public static JsonObject obj(JsonObject o, String k) { JsonElement v = get(o, k); return v == null ? null : v.getAsJsonObject(); }
        public static JsonArray arr(JsonObject o, String k) { JsonElement v = get(o, k); return v == null ? new JsonArray() : v.getAsJsonArray(); }
        public static List<JsonObject> list(JsonObject o, String k) {
            List<JsonObject> l = new ArrayList<>(); for (JsonElement e : arr(o, k)) l.add(e.getAsJsonObject()); return l;
        }
        public static List<String> strings(JsonObject o, String k) {
            List<String> l = new ArrayList<>(); for (JsonElement e : arr(o, k)) l.add(e.getAsString()); return l;
        }
        public static boolean same(String a, String b) { return a != null && a.equalsIgnoreCase(b); }
        /** "yyyy-MM-dd" part of a "yyyy-MM-dd'T'HH:mm:ss" date, or null. */
        public static String day(JsonObject o, String k) { String s = str(o, k); return s == null || s.length() < 10 ? null : s.substring(0, 10); }
        public static String now() { return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(java.time.LocalDateTime.now()); }
    }
}
