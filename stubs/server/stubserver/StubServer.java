/*
 * Stand-in for the app's backend, which can't be had.
 *
 * A small HTTP server (the JDK's com.sun.net.httpserver and Gson) that serves the paths and JSON
 * shapes the app's code calls, from data kept in memory and seeded from stubs/server/data.json. It
 * listens on the address named by the app's own setting, string "server_url" in
 * src/main/res/values/strings.xml, both read relative to the working directory (the project root).
 *
 * Tests call start() (idempotent, in-process) and reset() (reseed). Run it alone with main().
 * Log-in issues bearer tokens; SMS codes are random and go to the log (System.out), and tests read
 * them with lastSmsCode(mobile). Static images come from stubs/server/files; uploads are kept in
 * memory and served back under /uploads/.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static final String STRINGS_XML = "src/main/res/values/strings.xml";
    static final String DATA_JSON = "stubs/server/data.json";
    static final String FILES_DIR = "stubs/server/files";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Marks a reply whose body is exactly the 9 bytes "success", quotes included. */
    static final Object SUCCESS = new Object();

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static volatile boolean sVerbose;
    /** Base URL the app uses, e.g. http://127.0.0.1:18080/; images handed out are URLs below it. */
    static String sBase;
    private static String sBasePath = "/";
    private static Store sStore;

    private StubServer() {
    }

    /**
     * Starts the server in this process on the configured address; later calls do nothing. A test
     * with its own Robolectric sandbox (other shadows or graphics) loads its own copy of this class:
     * the server another copy runs is stopped first, so that this copy and its data serve.
     */
    public static synchronized void start() {
        Object running = System.getProperties().get("stubserver.running");
        if (sServer != null && running == sServer)
            return;
        if (running instanceof HttpServer)
            ((HttpServer) running).stop(0);
        try {
            URI uri = URI.create(readServerUrl());
            String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            sBasePath = path.endsWith("/") ? path : path + "/";
            sBase = uri.getScheme() + "://" + host + ":" + port + sBasePath;
            reset();
            HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
            server.createContext("/", StubServer::handle);
            sExecutor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(sExecutor);
            // The dispatcher thread takes the daemon flag of the thread that starts it, so a
            // daemon starter keeps the server from holding the JVM open.
            Thread starter = new Thread(server::start, "stub-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sServer = server;
            System.getProperties().put("stubserver.running", server);
            System.out.println("[StubServer] listening on " + sBase);
        } catch (IOException | InterruptedException e) {
            if (sExecutor != null)
                sExecutor.shutdownNow();
            throw new IllegalStateException("StubServer could not start on " + sBase + ": " + e, e);
        }
    }

    /** Throws away all state (users, tokens, SMS codes, uploads...) and reseeds from data.json. */
    public static void reset() {
        synchronized (StubServer.class) {
            if (sBase == null) {
                URI uri = URI.create(readServerUrl());
                sBase = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "/";
            }
        }
        try {
            Store store = Store.load(new String(Files.readAllBytes(new File(DATA_JSON).toPath()), StandardCharsets.UTF_8), sBase);
            synchronized (Store.LOCK) {
                sStore = store;
            }
        } catch (IOException e) {
            throw new IllegalStateException("StubServer could not read " + DATA_JSON + ": " + e, e);
        }
    }

    /**
     * The last SMS code sent to this mobile, as the app sends it ("086" + number) or the bare
     * number; null when none was sent since the last reset.
     */
    public static String lastSmsCode(String mobile) {
        synchronized (Store.LOCK) {
            return sStore == null ? null : sStore.lastSmsCode(mobile);
        }
    }

    /** For tests: sets the Android min_version that "version" answers (no app request changes it). */
    public static void setAndroidMinVersion(String minVersion) {
        synchronized (Store.LOCK) {
            sStore.version.getAsJsonObject("android").addProperty("min_version", minVersion);
        }
    }

    public static void main(String[] args) throws Exception {
        sVerbose = true;
        start();
        System.out.println("[StubServer] seeded from " + DATA_JSON + "; press Ctrl-C to stop");
        Thread.currentThread().join();
    }

    static String readServerUrl() {
        try {
            String xml = new String(Files.readAllBytes(new File(STRINGS_XML).toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string\\s+name=\"server_url\"\\s*>\\s*([^<]+?)\\s*</string>").matcher(xml);
            if (!m.find())
                throw new IllegalStateException("no server_url in " + STRINGS_XML);
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException("StubServer could not read " + STRINGS_XML
                    + " (run from the project root): " + e, e);
        }
    }

    static void log(String line) {
        System.out.println("[StubServer] " + line);
    }

    // ------------------------------------------------------------------------------ HTTP plumbing

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8";
        Req req = null;
        try {
            req = new Req(ex, sBasePath);
            Object out = dispatch(req);
            if (out instanceof FileBody) {
                body = ((FileBody) out).bytes;
                type = ((FileBody) out).type;
            } else {
                body = (out == SUCCESS ? "\"success\"" : (String) out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = GSON.toJson(error(e.status, e.getMessage(), req)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(error(500, "Internal server error: " + e, req)).getBytes(StandardCharsets.UTF_8);
        }
        if (sVerbose)
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Object dispatch(Req req) throws Exception {
        if (req.method.equals("GET") && req.path.startsWith("files/"))
            return staticFile(req.path.substring(6));
        synchronized (Store.LOCK) {
            Store store = sStore;
            if (req.method.equals("GET") && req.path.startsWith("uploads/"))
                return store.upload(req.path.substring(8));
            // Of the routes whose shape fits, the one with the fewest {id} segments wins, so
            // task/students beats task/{id}.
            Api.Route best = null;
            boolean pathFits = false;
            for (Api.Route r : Api.ROUTES) {
                if (!r.fits(req.segs))
                    continue;
                pathFits = true;
                if (r.method.equals(req.method) && (best == null || r.params < best.params))
                    best = r;
            }
            if (best == null)
                throw pathFits ? new ApiError(405, "Method Not Allowed. This URL can only handle other methods.")
                        : new ApiError(404, "Page not found.");
            req.args = best.args(req.segs);
            req.store = store;
            Object out = best.handler.handle(req);
            // Serialized under the lock, since views share elements with the store.
            return out instanceof JsonElement ? GSON.toJson((JsonElement) out) : out;
        }
    }

    private static Object staticFile(String name) throws IOException {
        File f = new File(FILES_DIR, name);
        if (name.contains("..") || name.contains("/") || !f.isFile())
            throw new ApiError(404, "File not found.");
        return new FileBody(Files.readAllBytes(f.toPath()), contentType(name));
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static JsonObject error(int status, String message, Req req) {
        String name;
        switch (status) {
            case 400: name = "Bad Request"; break;
            case 401: name = "Unauthorized"; break;
            case 403: name = "Forbidden"; break;
            case 404: name = "Not Found"; break;
            case 405: name = "Method Not Allowed"; break;
            case 422: name = "Data Validation Failed."; break;
            default: name = "Internal Server Error";
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("message", message);
        o.addProperty("code", 0);
        o.addProperty("status", status);
        if (req != null)
            o.addProperty("request", req.method + " " + req.path);
        return o;
    }

    /** An error reply: {"name","message","code","status"} with this 4xx status. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON reply (images and other files). */
    static final class FileBody {
        final byte[] bytes;
        final String type;

        FileBody(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One request: method, path segments, decoded query, raw body, headers and the matched ids. */
    static final class Req {
        final String method;
        final String path;
        final String[] segs;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        final HttpExchange ex;
        List<String> args = new ArrayList<>();
        Store store;
        private JsonObject mBody;

        Req(HttpExchange ex, String basePath) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            String uri = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            // A query fragment appended without a "?" (school/search with null params) still counts.
            int amp = uri.indexOf('&');
            if (amp >= 0) {
                rawQuery = uri.substring(amp + 1) + (rawQuery == null ? "" : "&" + rawQuery);
                uri = uri.substring(0, amp);
            }
            if (uri.startsWith(basePath))
                uri = uri.substring(basePath.length());
            String p = decode(uri);
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            path = p;
            segs = p.isEmpty() ? new String[0] : p.split("/");
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    if (!query.containsKey(k))
                        query.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            raw = readAll(ex.getRequestBody());
        }

        String arg(int i) {
            return args.get(i);
        }

        long argId(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Object not found: " + args.get(i));
            }
        }

        /** A query parameter, or null when absent or empty. */
        String q(String name) {
            String v = query.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        Integer qInt(String name) {
            String v = q(name);
            if (v == null) return null;
            try {
                return Integer.valueOf(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Invalid value for " + name + ": " + v);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String contentType() {
            String t = header("Content-Type");
            return t == null ? "" : t;
        }

        /** The body as a JSON object, whatever the Content-Type says; form fields as a fallback. */
        JsonObject body() {
            if (mBody != null)
                return mBody;
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) {
                mBody = new JsonObject();
            } else if (s.startsWith("{")) {
                try {
                    mBody = new JsonParser().parse(s).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError(400, "Invalid JSON data in request body: " + e.getMessage());
                }
            } else {
                mBody = new JsonObject();
                for (String pair : s.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        mBody.add(decode(pair.substring(0, eq)), new JsonPrimitive(decode(pair.substring(eq + 1))));
                }
            }
            return mBody;
        }

        /** The bearer token: Authorization: Bearer x, or a token / access-token header or query. */
        String token() {
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && auth.length() > 7)
                return auth.substring(7).trim();
            String t = header("token");
            if (t == null || t.isEmpty()) t = q("access-token");
            if (t == null || t.isEmpty()) t = q("token");
            return t;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static boolean isNull(JsonElement e) {
        return e == null || e instanceof JsonNull;
    }
}
