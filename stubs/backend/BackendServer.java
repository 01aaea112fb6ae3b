/*
 * Stands in for the app's backend hosts (the *.example API, ad-source and report hosts), the IP
 * lookup service (ip-api.com/json) and the speed-test download file, on this machine. The app
 * reaches it through the `bingo.server` system property.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP backend for the app. POST bodies are the app's codec (Base64 of UTF-8 JSON) and are
 * dispatched on their `m` field; answers are `{"resCode":..,"data":"<Base64 of the data JSON>"}`.
 * Data comes from the files in the data directory (system property `backend.data`, default
 * `stubs/backend/data`). Every request is kept as one line, see {@link #requests()}.
 *
 * Standalone: java -cp gson-2.10.1.jar stubs/backend/BackendServer.java [port] [dataDir]
 */
public class BackendServer {

    /** Path of the speed-test file in the app's URL; the download is this many bytes. */
    static final String SPEED_TEST_PATH = "/images/branding/googlelogo/1x/googlelogo_color_272x92dp.png";
    static final int SPEED_TEST_BYTES = 2 * 1024 * 1024;

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject rules;
    private final JsonObject nodes;
    private final JsonObject adSources;
    private final JsonArray ipLookup;
    private final JsonObject baseInfo;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Registered devices: device key -> {userId, registerTime}. */
    private final Map<String, JsonObject> devices = new HashMap<>();
    private int nextUser = 1;
    private volatile boolean echo;

    private BackendServer(int port, File dataDir) throws IOException {
        rules = readJson(new File(dataDir, "rules.json")).getAsJsonObject();
        nodes = readJson(new File(dataDir, "nodes.json")).getAsJsonObject();
        adSources = readJson(new File(dataDir, "adsources.json")).getAsJsonObject();
        ipLookup = readJson(new File(dataDir, "iplookup.json")).getAsJsonArray();
        baseInfo = readJson(new File(dataDir, "baseinfo.json")).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Starts a server on the port (0 = any free port) with the data directory named above. */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port,
                    new File(System.getProperty("backend.data", "stubs/backend/data")));
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** What was received so far, one line each, e.g. "m=R device=abc userId=u000001 new=true". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void record(String line) {
        requests.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(method)) {
                handlePost(exchange, path);
            } else if ("GET".equals(method) && "/json".equals(path)) {
                handleIpLookup(exchange);
            } else if ("GET".equals(method) && SPEED_TEST_PATH.equals(path)) {
                handleSpeedTest(exchange, path);
            } else {
                record(method + " " + path + " 404");
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    // ---- POST: the app's API, dispatched on the decoded body's m ----

    private void handlePost(HttpExchange exchange, String path) throws IOException {
        String raw = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        JsonObject req;
        try {
            String json = new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8);
            req = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            record("POST " + path + " undecodable body");
            reply(exchange, 2, null);
            return;
        }
        String m = str(req, "m");
        if ("R".equals(m)) {
            register(exchange, req);
        } else if ("V".equals(m)) {
            record("m=V userId=" + str(req, "userId") + " nodes=" + nodes.getAsJsonArray("list").size());
            reply(exchange, 0, nodes);
        } else if ("B".equals(m)) {
            record("m=B userId=" + str(req, "userId"));
            reply(exchange, 0, baseInfo);
        } else if ("S".equals(m)) {
            adSources(exchange, req);
        } else if ("RP".equals(m)) {
            JsonObject ext = obj(req, "extendParam");
            StringBuilder line = new StringBuilder("m=RP event=").append(str(ext, "event"));
            if (ext.has("sourceType")) {
                line.append(" sourceType=").append(str(ext, "sourceType"))
                        .append(" codeId=").append(str(ext, "mediaCodeId"))
                        .append(" ecpm=").append(ext.get("ecpm"));
            }
            line.append(" userId=").append(str(obj(req, "commonInfo"), "userId"));
            record(line.toString());
            reply(exchange, 0, new JsonObject());
        } else if ("J".equals(m)) {
            StringBuilder line = new StringBuilder("m=J");
            if (req.has("network")) {
                // attribution (AttributionRequest)
                line.append(" network=").append(str(req, "network")).append(" event=").append(str(req, "event"));
            }
            if (req.has("deepLinkUrl")) {
                // install referrer (InstallRequest)
                line.append(" deepLinkUrl=").append(str(req, "deepLinkUrl"))
                        .append(" ggClickTime=").append(str(req, "ggClickTime"));
            }
            line.append(" userId=").append(str(obj(req, "commonInfo"), "userId"));
            record(line.toString());
            reply(exchange, 0, new JsonObject());
        } else {
            record("m=" + m + " unknown");
            reply(exchange, 1, null);
        }
    }

    /** R: one user id per device (android id, else Google ad id), kept with its first register time. */
    private void register(HttpExchange exchange, JsonObject req) throws IOException {
        String device = str(req, "androidId");
        if (device.isEmpty()) {
            device = str(req, "googleId");
        }
        JsonObject user;
        boolean created = false;
        synchronized (devices) {
            user = device.isEmpty() ? null : devices.get(device);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("userId", String.format("u%06d", nextUser++));
                user.addProperty("registerTime", System.currentTimeMillis());
                created = true;
                if (!device.isEmpty()) {
                    devices.put(device, user);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("userId", user.get("userId").getAsString());
        data.addProperty("registerTime", user.get("registerTime").getAsLong());
        data.add("rules", rules);
        record("m=R device=" + device + " userId=" + user.get("userId").getAsString() + " new=" + created);
        reply(exchange, 0, data);
    }

    /** S: the sources configured for the request's ad location code (an empty list if none). */
    private void adSources(HttpExchange exchange, JsonObject req) throws IOException {
        String code = str(req, "adLocationCode");
        JsonArray list = adSources.has(code) ? adSources.getAsJsonArray(code) : new JsonArray();
        JsonObject target = new JsonObject();
        target.addProperty("adLocationCode", code);
        JsonObject data = new JsonObject();
        data.add("sourceInfoList", list);
        data.add("target", target);
        record("m=S adLocationCode=" + code + " sources=" + list.size());
        reply(exchange, 0, data);
    }

    // ---- GET /json: IP lookup of the caller, in ip-api's field names ----

    private void handleIpLookup(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonObject answer = null;
        for (JsonElement e : ipLookup) {
            JsonObject entry = e.getAsJsonObject();
            if (address.startsWith(str(entry, "prefix"))) {
                answer = entry.deepCopy();
                answer.remove("prefix");
                break;
            }
        }
        // Any address that matches no prefix in iplookup.json gets this failure in the stub.
        // ip-api, by contrast, locates public addresses from its own data.
        if (answer == null) {
            // as ip-api answers for an address it has no location for
            answer = new JsonObject();
            answer.addProperty("status", "fail");
            answer.addProperty("message", "reserved range");
        }
        answer.addProperty("query", address);
        record("GET /json query=" + address + " city=" + str(answer, "city"));
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    // ---- GET speed-test file ----

    private void handleSpeedTest(HttpExchange exchange, String path) throws IOException {
        record("GET " + path + " bytes=" + SPEED_TEST_BYTES);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, SPEED_TEST_BYTES);
        // The body is 2 MiB of a repeating 0 to 255 byte pattern sent as image/png. Unlike the
        // real file at this path, it is not a PNG image.
        byte[] chunk = new byte[64 * 1024];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        OutputStream out = exchange.getResponseBody();
        for (int left = SPEED_TEST_BYTES; left > 0; left -= chunk.length) {
            out.write(chunk, 0, Math.min(left, chunk.length));
        }
        out.close();
    }

    // ---- helpers ----

    /** Writes the envelope; data (may be null) is sent as Base64 of its JSON text. */
    private static void reply(HttpExchange exchange, int resCode, JsonElement data) throws IOException {
        JsonObject res = new JsonObject();
        res.addProperty("resCode", resCode);
        res.addProperty("data", data == null ? ""
                : Base64.getEncoder().encodeToString(GSON.toJson(data).getBytes(StandardCharsets.UTF_8)));
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** Arguments: [port, default 8800] [data directory]. Prints each request as it arrives. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 1) {
            System.setProperty("backend.data", args[1]);
        }
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
        backend.echo = true;
        System.out.println("backend listening on http://127.0.0.1:" + backend.port());
        backend.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
}
