// Stand-in for the app's own backend (not available here): a small HTTP server on 127.0.0.1 that
// serves the driver endpoints (Constant.getServerPath()) and, under /platform, the manager endpoints
// (Constant.getManagerServerPath()). OkHttp's MockWebServer carries the HTTP; it works on data it holds, seeded from stubs/server/data.json;
// what one call stores, the next call reads. The port comes from the setting "logistics.server".
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StubServer {

    /** A request handler; it returns a JsonElement, a String (HTML) or a byte[] (a file). */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** An uploaded file of a multipart request. */
    public static class Upload {
        public final String filename;
        public final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The seed file; STUB_DATA or -Dstub.data points at another one. */
    static File dataFile() {
        String p = System.getProperty("stub.data", System.getenv("STUB_DATA"));
        if (p != null) return new File(p);
        File f = new File("stubs/server/data.json");
        return f.exists() ? f : new File(System.getProperty("user.dir"), "../stubs/server/data.json");
    }

    public final String base;
    private final MockWebServer http = new MockWebServer();
    private final Map<String, Handler> routes = new HashMap<>();
    /** The live data; handlers read and change it while holding the server's lock. */
    public JsonObject db;
    /** Uploaded and stored files, by the path they are served under ("/files/…"). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private int fileSeq;

    public StubServer(String base) throws IOException {
        this.base = base.replaceAll("/+$", "");
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StubServer.this.dispatch(request);
            }
        });
        reset();
        on("/files/*", req -> files.get(req.path));
        Accounts.register(this);
        Profile.register(this);
        Vehicles.register(this);
        Training.register(this);
        Orders.register(this);
        Manager.register(this);
    }

    /** Starts a server at the address of the setting "logistics.server". */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(System.getProperty("logistics.server", "http://127.0.0.1:18080"));
        s.http.start(InetAddress.getByName("127.0.0.1"), URI.create(s.base).getPort());
        return s;
    }

    public void stop() throws IOException {
        http.shutdown();
    }

    /** Reloads the seed data and forgets stored files. */
    public synchronized void reset() throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        files.clear();
        fileSeq = 0;
    }

    /** Registers a handler; a path ending in "/*" takes every path below it. */
    public void on(String path, Handler h) {
        routes.put(path, h);
    }

    /** Stores a file and returns the absolute address it is served at. */
    public synchronized String store(Upload up) {
        String name = up.filename == null ? "file" : up.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/files/" + (++fileSeq) + "-" + name;
        files.put(path, up.bytes);
        return base + path;
    }

    /** The usual answer: {"data": data, "error": {"code": code, "reason": reason}}. */
    public static JsonObject reply(int code, String reason, Object data) {
        JsonObject o = new JsonObject();
        o.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("reason", reason);
        o.add("error", e);
        return o;
    }

    /** A named array of the data, created when missing. */
    public JsonArray table(String name) {
        if (!db.has(name)) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    /** The first object of a table whose field equals value, or null. */
    public JsonObject find(String table, String field, String value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    public synchronized String nextId(String prefix) {
        int n = db.has("seq") ? db.get("seq").getAsInt() + 1 : 1000;
        db.addProperty("seq", n);
        return prefix + n;
    }

    private MockResponse dispatch(RecordedRequest request) {
        Object out;
        int status = 200;
        try {
            Req req = new Req(this, request);
            Handler h = routes.get(req.path);
            for (int i = req.path.lastIndexOf('/'); h == null && i > 0; i = req.path.lastIndexOf('/', i - 1)) {
                h = routes.get(req.path.substring(0, i) + "/*");
            }
            synchronized (this) {
                out = h == null ? null : h.handle(req);
            }
            if (out == null) {
                status = 404;
                out = reply(404, "not found: " + req.path, null);
            }
        } catch (Exception e) {
            status = 500;
            out = reply(500, String.valueOf(e), null);
        }
        MockResponse r = new MockResponse().setResponseCode(status);
        if (out instanceof byte[]) {
            return r.setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write((byte[]) out));
        } else if (out instanceof String) {
            return r.setHeader("Content-Type", "text/html; charset=utf-8").setBody((String) out);
        }
        return r.setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson((JsonElement) out));
    }

    /** One request: its path (repeated slashes collapsed), query, form fields, files and body. */
    public static class Req {
        public final StubServer server;
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, Upload> uploads = new HashMap<>();
        public String body = "";

        Req(StubServer server, RecordedRequest r) {
            this.server = server;
            method = r.getMethod();
            String target = String.valueOf(r.getPath());
            int q = target.indexOf('?');
            String p = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            path = p.length() > 1 ? p.replaceAll("/$", "") : p;
            if (q >= 0) parseQuery(target.substring(q + 1));
            byte[] raw = r.getBody().readByteArray();
            String type = String.valueOf(r.getHeader("Content-Type"));
            if (type.startsWith("multipart/")) {
                parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(raw, StandardCharsets.UTF_8));
            } else {
                body = new String(raw, StandardCharsets.UTF_8);
            }
        }

        /** A query or form parameter, or null. */
        public String p(String name) {
            return params.get(name);
        }

        /** A parameter that must be there and not be empty. */
        public boolean has(String name) {
            String v = params.get(name);
            return v != null && !v.isEmpty() && !v.equals("null");
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The signed-in driver (by "token"), or null. */
        public JsonObject driver() {
            return has("token") ? server.find("users", "token", p("token")) : null;
        }

        /** The signed-in manager (by "tuid"), or null. */
        public JsonObject manager() {
            return has("tuid") ? server.find("managers", "token", p("tuid")) : null;
        }

        private void parseQuery(String q) {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                params.put(decode(k), decode(v));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void parseMultipart(byte[] raw, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length + 2; // past the boundary and its CRLF
                int next = indexOf(raw, sep, start);
                if (next < 0 || start >= raw.length) break;
                int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(raw, headEnd + 4, next - 2);
                String name = attr(head, "name");
                String filename = attr(head, "filename");
                if (filename != null) {
                    String key = name;
                    for (int n = 1; uploads.containsKey(key); n++) key = name + "#" + n;
                    uploads.put(key, new Upload(filename, content));
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attr(String head, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** Runs the server alone until killed: java stubserver.StubServer */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server at " + s.base + " (data " + dataFile().getAbsolutePath() + ")");
    }
}
