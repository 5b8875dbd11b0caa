package com.pelteria.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend, which is not part of this repository: a small working
 * replacement for tests and local runs, not the real server. It serves the calls the app makes
 * (network/ApiService, the map-properties and taken-plots pulls and the KML download) from state
 * kept in memory and seeded from stubs/seed.json.
 *
 * Run: java -cp <classes>:<gson jar> com.pelteria.stub.StubServer [port] [seed.json]
 */
public class StubServer {

    /** Presence older than this is no longer live. */
    private static final long LIVE_MS = 10 * 60 * 1000L;

    // Nulls are left out of responses: the app's org.json readers would show a JSON null as "null".
    private final Gson gson = new Gson();
    private final int requestedPort;
    private final Path seedFile;
    private HttpServer server;
    private ExecutorService executor;

    // State, guarded by "this".
    private JsonObject tenant;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<JsonObject> forms = new ArrayList<>();
    private final List<Sub> subs = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, JsonObject> presence = new LinkedHashMap<>();
    private JsonObject mapConfig;
    private JsonObject mapGrid;
    private int nextFormId = 1;
    private int nextFieldId = 1;
    private int nextSubId = 1;
    private int nextUpload = 1;

    static class User {
        int id;
        String username;
        String password;
        String fullName;
        String role;
        boolean canMonitor;

        boolean isAdmin() { return "admin".equals(role); }
    }

    static class Sub {
        int id;
        int collectorId;
        String localId;
        int formTemplateId;
        String propertyType;
        String completionStatus;
        JsonObject data;
        JsonElement photos;
        Double latitude;
        Double longitude;
        String createdAt;
        String updatedAt;
        boolean returned;
        boolean returnDelivered;
        String adminNote;
        String returnedAt;
    }

    /** Reply of one route: a JSON body or raw bytes. */
    static class Reply {
        final int code;
        final JsonElement json;
        final byte[] bytes;
        final String type;

        Reply(int code, JsonElement json) { this(code, json, null, null); }

        Reply(int code, JsonElement json, byte[] bytes, String type) {
            this.code = code;
            this.json = json;
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** Seeds from stubs/seed.json under the working directory, or seed.json when run inside stubs/. */
    public StubServer(int port) throws IOException {
        this(port, Files.exists(Paths.get("stubs", "seed.json"))
                ? Paths.get("stubs", "seed.json") : Paths.get("seed.json"));
    }

    public StubServer(int port, Path seedFile) throws IOException {
        this.requestedPort = port;
        this.seedFile = seedFile.toAbsolutePath();
        loadSeed(JsonParser.parseString(
                new String(Files.readAllBytes(this.seedFile), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public synchronized StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For example http://127.0.0.1:5000, with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Returns a submission to its collector with a note, as an admin does on the real server.
     * idOrLocalId is the server id (digits) or the local id. False when no submission matches.
     */
    public synchronized boolean returnSubmission(String idOrLocalId, String note) {
        Sub s = null;
        for (Sub x : subs) {
            if (idOrLocalId.equals(x.localId) || idOrLocalId.equals(String.valueOf(x.id))) {
                s = x;
                break;
            }
        }
        if (s == null) return false;
        s.returned = true;
        s.returnDelivered = false;
        s.adminNote = note;
        s.returnedAt = Instant.now().toString();
        s.completionStatus = "draft";
        s.data.addProperty("_returned_by_admin", true);
        s.data.addProperty("_admin_review_note", note);
        s.data.addProperty("_admin_review_at", s.returnedAt);
        s.updatedAt = s.returnedAt;
        return true;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer stub = args.length > 1
                ? new StubServer(port, Paths.get(args[1])) : new StubServer(port);
        stub.start();
        System.out.println("Stub server listening on " + stub.baseUrl());
    }

    // ── Seed ─────────────────────────────────────────────────────────────────

    private void loadSeed(JsonObject seed) {
        tenant = seed.getAsJsonObject("tenant");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.fullName = str(o, "full_name");
            u.role = str(o, "role") != null ? str(o, "role") : "collector";
            u.canMonitor = o.has("can_monitor_field") && o.get("can_monitor_field").getAsBoolean();
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("forms")) {
            JsonObject f = e.getAsJsonObject();
            int creator = f.has("created_by") ? f.get("created_by").getAsInt() : 0;
            forms.add(newForm(f, creator));
        }
        mapConfig = seed.getAsJsonObject("map_config");
        mapGrid = seed.getAsJsonObject("map_grid");
        if (seed.has("submissions")) {
            for (JsonElement e : seed.getAsJsonArray("submissions")) {
                JsonObject o = e.getAsJsonObject();
                User u = userByName(o.get("collector").getAsString());
                upsert(u, o);
            }
        }
    }

    /** Builds a stored FormTemplate from a seed entry or a form-builder body. */
    private JsonObject newForm(JsonObject in, int createdBy) {
        String now = Instant.now().toString();
        int id = in.has("id") ? in.get("id").getAsInt() : nextFormId;
        nextFormId = Math.max(nextFormId, id + 1);
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("name", str(in, "name"));
        f.addProperty("description", str(in, "description") != null ? str(in, "description") : "");
        f.addProperty("version", in.has("version") ? in.get("version").getAsInt() : 1);
        f.addProperty("is_active", !in.has("is_active") || in.get("is_active").getAsBoolean());
        f.addProperty("is_predefined", in.has("is_predefined") && in.get("is_predefined").getAsBoolean());
        f.addProperty("tenant_id", tenant.get("id").getAsInt());
        f.addProperty("created_at", str(in, "created_at") != null ? str(in, "created_at") : now);
        f.addProperty("updated_at", str(in, "updated_at") != null ? str(in, "updated_at") : now);
        f.addProperty("created_by", createdBy);
        JsonArray fields = new JsonArray();
        JsonArray inFields = in.has("fields") && in.get("fields").isJsonArray()
                ? in.getAsJsonArray("fields") : new JsonArray();
        int order = 0;
        for (JsonElement e : inFields) {
            JsonObject src = e.getAsJsonObject();
            JsonObject fld = new JsonObject();
            fld.addProperty("id", nextFieldId++);
            fld.addProperty("template_id", id);
            fld.addProperty("field_type", str(src, "field_type") != null ? str(src, "field_type") : "text");
            fld.addProperty("label", str(src, "label"));
            fld.addProperty("field_key", str(src, "field_key"));
            fld.addProperty("placeholder", str(src, "placeholder"));
            fld.addProperty("is_required", src.has("is_required") && src.get("is_required").getAsBoolean());
            fld.addProperty("order_index", src.has("order_index") ? src.get("order_index").getAsInt() : order);
            fld.add("options", src.has("options") ? src.get("options") : JsonNull.INSTANCE);
            fld.addProperty("section", str(src, "section"));
            fld.add("show_for", src.has("show_for") ? src.get("show_for") : JsonNull.INSTANCE);
            fld.addProperty("default_value", str(src, "default_value"));
            fields.add(fld);
            order++;
        }
        f.add("fields", fields);
        return f;
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            r = error(400, "Bad request: " + e.getMessage());
        }
        byte[] out = r.bytes != null ? r.bytes : gson.toJson(r.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                r.type != null ? r.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

        // Unauthenticated: login, uploaded photos, KML layers.
        if (path.equals("/api/auth/login") && method.equals("POST")) return login(json(body));
        if (path.startsWith("/uploads/") && method.equals("GET")) return upload(path.substring(9));
        if (path.startsWith("/kml/") && method.equals("GET")) return kml(path.substring(5));

        User u = userForToken(ex.getRequestHeaders().getFirst("Authorization"));
        if (u == null) return error(401, "Missing or invalid token");

        switch (method + " " + path) {
            case "GET /api/forms/": return new Reply(200, activeForms(false));
            case "GET /api/forms/predefined": return new Reply(200, activeForms(true));
            case "POST /api/forms/": return createForm(u, json(body));
            case "POST /api/presence/heartbeat": return heartbeat(u, json(body));
            case "GET /api/presence/me": return presenceMe(u);
            case "GET /api/presence/live": return presenceLive(u);
            case "GET /api/groups/map-grid": return new Reply(200, mapGrid);
            case "GET /api/tenant/map-config": return mapConfig(ex);
            case "POST /api/admin/ack-returned-drafts": return ackReturned(u, json(body));
            case "GET /api/admin/my-returned-drafts": return myReturned(u);
            case "POST /api/submissions/": return createSubmission(u, json(body));
            case "POST /api/submissions/batch": return batch(u, json(body));
            case "GET /api/submissions/": return listMine(u, query);
            case "POST /api/photos/upload": return photoUpload(ex, body);
            case "GET /api/sync/status": return syncStatus(u);
            case "GET /api/sync/pull": return syncPull();
            case "GET /api/sync/map-properties": return mapProperties();
            case "GET /api/sync/taken-plots": return takenPlots();
            default: break;
        }
        if (path.startsWith("/api/forms/") && method.equals("GET")) {
            return getForm(path.substring(11));
        }
        boolean delete = method.equals("DELETE") || method.equals("POST");
        if (path.startsWith("/api/submissions/mine/") && delete) {
            return deleteMine(u, path.substring(22));
        }
        if (path.startsWith("/api/submissions/by-local/") && delete) {
            return deleteByLocal(u, path.substring(26));
        }
        return error(404, "Not found: " + method + " " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(code, o);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : null;
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    private User userByName(String username) {
        for (User u : users) if (u.username.equals(username)) return u;
        return null;
    }

    private User userForToken(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return tokens.get(header.substring(7).trim());
    }

    private Reply login(JsonObject body) {
        String slug = str(body, "tenant_slug");
        if (slug != null && !slug.isEmpty() && !slug.equalsIgnoreCase(tenant.get("slug").getAsString())) {
            return error(401, "Unknown organisation");
        }
        User u = userByName(str(body, "username"));
        if (u == null || !u.password.equals(str(body, "password"))) {
            return error(401, "Invalid username or password");
        }
        String token = "tok_" + UUID.randomUUID();
        tokens.put(token, u);
        JsonObject user = new JsonObject();
        user.addProperty("id", u.id);
        user.addProperty("username", u.username);
        user.addProperty("full_name", u.fullName);
        user.addProperty("role", u.role);
        user.addProperty("tenant_id", tenant.get("id").getAsInt());
        user.addProperty("is_active", true);
        user.addProperty("can_monitor_field", u.canMonitor);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("refresh_token", "ref_" + UUID.randomUUID());
        out.add("user", user);
        out.add("tenant", tenant.deepCopy());
        return new Reply(200, out);
    }

    // ── Forms ────────────────────────────────────────────────────────────────

    private JsonArray activeForms(boolean predefinedOnly) {
        JsonArray arr = new JsonArray();
        for (JsonObject f : forms) {
            if (!f.get("is_active").getAsBoolean()) continue;
            if (predefinedOnly && !f.get("is_predefined").getAsBoolean()) continue;
            arr.add(f.deepCopy());
        }
        return arr;
    }

    private Reply getForm(String idText) {
        for (JsonObject f : forms) {
            if (String.valueOf(f.get("id").getAsInt()).equals(idText)) return new Reply(200, f.deepCopy());
        }
        return error(404, "Form not found");
    }

    private Reply createForm(User u, JsonObject body) {
        String name = str(body, "name");
        if (name == null || name.trim().isEmpty()) return error(400, "name is required");
        body.remove("id");
        body.remove("created_at");
        body.remove("updated_at");
        JsonObject f = newForm(body, u.id);
        forms.add(f);
        return new Reply(201, f.deepCopy());
    }

    private Reply syncPull() {
        // since is ignored: the app never sends it, and an empty forms list would hide every form.
        JsonObject o = new JsonObject();
        o.add("forms", activeForms(false));
        o.addProperty("server_time", Instant.now().toString());
        return new Reply(200, o);
    }

    private Reply syncStatus(User u) {
        int mine = 0;
        for (Sub s : subs) if (s.collectorId == u.id) mine++;
        JsonObject o = new JsonObject();
        o.addProperty("server_time", Instant.now().toString());
        o.addProperty("forms", activeForms(false).size());
        o.addProperty("submissions", mine);
        return new Reply(200, o);
    }

    // ── Submissions ──────────────────────────────────────────────────────────

    private Sub findMine(User u, String localId) {
        for (Sub s : subs) if (s.collectorId == u.id && s.localId.equals(localId)) return s;
        return null;
    }

    /** Stores one item by (collector, local_id) and returns its per-item result. */
    private JsonObject upsert(User u, JsonObject item) {
        JsonObject r = new JsonObject();
        String localId = str(item, "local_id");
        r.addProperty("local_id", localId);
        if (localId == null || localId.isEmpty()) {
            r.addProperty("status", "error");
            r.addProperty("error", "local_id is required");
            return r;
        }
        Sub s = findMine(u, localId);
        boolean acknowledges = item.has("acknowledges_return") && item.get("acknowledges_return").getAsBoolean();
        if (s != null && s.returned && !acknowledges) {
            // Returned by an admin and not yet acknowledged: the server copy wins.
            r.addProperty("status", "conflict");
            r.addProperty("reason", "admin_returned");
            r.addProperty("server_id", s.id);
            r.addProperty("admin_note", s.adminNote);
            return r;
        }
        String now = Instant.now().toString();
        boolean created = s == null;
        if (created) {
            s = new Sub();
            s.id = nextSubId++;
            s.collectorId = u.id;
            s.localId = localId;
            s.createdAt = item.has("created_at_ms")
                    ? Instant.ofEpochMilli(item.get("created_at_ms").getAsLong()).toString() : now;
            subs.add(s);
        }
        s.formTemplateId = item.has("form_template_id") ? item.get("form_template_id").getAsInt() : 0;
        s.propertyType = str(item, "property_type");
        s.completionStatus = str(item, "completion_status") != null ? str(item, "completion_status") : "completed";
        s.data = item.has("data") && item.get("data").isJsonObject()
                ? item.getAsJsonObject("data").deepCopy() : new JsonObject();
        // A row without photos may leave the key out; earlier uploads are kept then.
        if (item.has("photos")) s.photos = item.get("photos").deepCopy();
        else if (created) s.photos = new JsonArray();
        s.latitude = num(item, "latitude");
        s.longitude = num(item, "longitude");
        s.updatedAt = item.has("updated_at_ms")
                ? Instant.ofEpochMilli(item.get("updated_at_ms").getAsLong()).toString() : now;
        if (acknowledges) {
            s.returned = false;
            s.returnDelivered = false;
        }
        r.addProperty("status", created ? "created" : "updated");
        r.addProperty("server_id", s.id);
        return r;
    }

    private Reply batch(User u, JsonObject body) {
        if (!body.has("submissions") || !body.get("submissions").isJsonArray()) {
            return error(400, "submissions array is required");
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("submissions")) {
            results.add(upsert(u, e.getAsJsonObject()));
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return new Reply(200, o);
    }

    private Reply createSubmission(User u, JsonObject body) {
        JsonObject r = upsert(u, body);
        if ("error".equals(str(r, "status"))) return new Reply(400, r);
        if (r.has("server_id")) r.addProperty("id", r.get("server_id").getAsInt());
        return new Reply("created".equals(str(r, "status")) ? 201 : 200, r);
    }

    private JsonObject subJson(Sub s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("local_id", s.localId);
        o.addProperty("collector_id", s.collectorId);
        o.addProperty("form_template_id", s.formTemplateId);
        String formName = null;
        for (JsonObject f : forms) {
            if (f.get("id").getAsInt() == s.formTemplateId) formName = str(f, "name");
        }
        o.addProperty("form_name", formName);
        o.addProperty("property_type", s.propertyType);
        o.add("data", s.data.deepCopy());
        o.add("photos", s.photos.deepCopy());
        o.addProperty("latitude", s.latitude);
        o.addProperty("longitude", s.longitude);
        o.addProperty("completion_status", s.completionStatus);
        o.addProperty("created_at", s.createdAt);
        o.addProperty("updated_at", s.updatedAt);
        return o;
    }

    private Reply listMine(User u, Map<String, String> query) {
        int page = Math.max(1, query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1);
        int perPage = Math.max(1, query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 50);
        List<Sub> mine = new ArrayList<>();
        for (Sub s : subs) if (s.collectorId == u.id) mine.add(s);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
            items.add(subJson(mine.get(i)));
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.addProperty("page", page);
        o.addProperty("per_page", perPage);
        o.addProperty("total", mine.size());
        o.addProperty("pages", Math.max(1, (mine.size() + perPage - 1) / perPage));
        return new Reply(200, o);
    }

    private Reply deleted(Sub s) {
        JsonObject o = new JsonObject();
        if (s == null) {
            o.addProperty("deleted", false);
            o.addProperty("message", "Submission not found");
            return new Reply(404, o);
        }
        subs.remove(s);
        o.addProperty("deleted", true);
        o.addProperty("id", s.id);
        o.addProperty("local_id", s.localId);
        return new Reply(200, o);
    }

    private Reply deleteMine(User u, String idText) {
        for (Sub s : subs) {
            if (s.collectorId == u.id && String.valueOf(s.id).equals(idText)) return deleted(s);
        }
        return deleted(null);
    }

    private Reply deleteByLocal(User u, String localId) {
        return deleted(findMine(u, localId));
    }

    // ── Returned drafts ──────────────────────────────────────────────────────

    private Reply myReturned(User u) {
        JsonArray drafts = new JsonArray();
        for (Sub s : subs) {
            if (s.collectorId != u.id || !s.returned || s.returnDelivered) continue;
            JsonObject o = subJson(s);
            o.addProperty("returned_at", s.returnedAt);
            o.addProperty("admin_note", s.adminNote);
            drafts.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("drafts", drafts);
        return new Reply(200, o);
    }

    private Reply ackReturned(User u, JsonObject body) {
        List<String> ids = new ArrayList<>();
        List<String> localIds = new ArrayList<>();
        if (body.has("ids")) for (JsonElement e : body.getAsJsonArray("ids")) ids.add(e.getAsString());
        if (body.has("local_ids")) for (JsonElement e : body.getAsJsonArray("local_ids")) localIds.add(e.getAsString());
        int n = 0;
        for (Sub s : subs) {
            if (s.collectorId != u.id || !s.returned) continue;
            if (ids.contains(String.valueOf(s.id)) || localIds.contains(s.localId)) {
                s.returnDelivered = true;
                n++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("acknowledged", n);
        return new Reply(200, o);
    }

    // ── Photos ───────────────────────────────────────────────────────────────

    private Reply photoUpload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type != null ? type.indexOf("boundary=") : -1;
        if (b < 0) return error(400, "multipart body expected");
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int next = indexOf(data, delim, start);
            if (next < 0) break;
            String part = new String(data, start, next - start, StandardCharsets.ISO_8859_1);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = part.substring(0, headEnd);
                String name = headerParam(head, "name");
                String fname = headerParam(head, "filename");
                int contentStart = start + headEnd + 4;
                byte[] content = java.util.Arrays.copyOfRange(data, contentStart, next);
                if (fname != null) {
                    fileName = fname;
                    file = content;
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        if (file == null) return error(400, "file part is required");
        String stored = (nextUpload++) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(stored, file);
        JsonObject o = new JsonObject();
        o.addProperty("url", "/uploads/" + stored);
        o.addProperty("local_id", fields.get("local_id"));
        o.addProperty("field_key", fields.get("field_key"));
        o.addProperty("size", file.length);
        return new Reply(200, o);
    }

    private static String headerParam(String head, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Reply upload(String name) {
        byte[] b = uploads.get(name);
        if (b == null) return error(404, "No such upload");
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png"
                : (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, null, b, type);
    }

    // ── Presence ─────────────────────────────────────────────────────────────

    private Reply heartbeat(User u, JsonObject body) {
        Double lat = num(body, "latitude");
        Double lng = num(body, "longitude");
        JsonObject o = new JsonObject();
        // The map can send 0,0 before it has a fix; that is no position.
        if (lat == null || lng == null || (lat == 0 && lng == 0)) {
            o.addProperty("ok", false);
            o.addProperty("error", "no position");
            return new Reply(200, o);
        }
        JsonObject p = new JsonObject();
        p.addProperty("user_id", u.id);
        p.addProperty("username", u.username);
        p.addProperty("full_name", u.fullName);
        p.addProperty("latitude", lat);
        p.addProperty("longitude", lng);
        p.addProperty("accuracy_m", num(body, "accuracy_m"));
        p.addProperty("activity", str(body, "activity") != null ? str(body, "activity") : "field");
        p.addProperty("last_seen_ms", System.currentTimeMillis());
        presence.put(u.id, p);
        o.addProperty("ok", true);
        return new Reply(200, o);
    }

    private boolean mayMonitor(User u) {
        return u.isAdmin() || u.canMonitor;
    }

    private Reply presenceMe(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("role", u.role);
        o.addProperty("is_admin", u.isAdmin());
        o.addProperty("can_monitor_field", mayMonitor(u));
        return new Reply(200, o);
    }

    private Reply presenceLive(User u) {
        if (!mayMonitor(u)) return error(403, "Not allowed to monitor the field");
        long cutoff = System.currentTimeMillis() - LIVE_MS;
        JsonArray arr = new JsonArray();
        for (JsonObject p : presence.values()) {
            if (p.get("last_seen_ms").getAsLong() >= cutoff) arr.add(p.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("collectors", arr);
        return new Reply(200, o);
    }

    // ── Map ──────────────────────────────────────────────────────────────────

    /** KML URLs in the seed are paths on this server; the app needs them absolute. */
    private Reply mapConfig(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host : baseUrl();
        JsonObject o = mapConfig.deepCopy();
        absolutize(o, base);
        if (o.has("kml") && o.get("kml").isJsonObject()) absolutize(o.getAsJsonObject("kml"), base);
        return new Reply(200, o);
    }

    private static void absolutize(JsonObject o, String base) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().endsWith("_url") && e.getValue().isJsonPrimitive()
                    && e.getValue().getAsString().startsWith("/")) {
                e.setValue(new com.google.gson.JsonPrimitive(base + e.getValue().getAsString()));
            }
        }
    }

    private Reply kml(String name) throws IOException {
        Path f = seedFile.getParent().resolve("kml").resolve(name);
        if (name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
            return error(404, "No such layer");
        }
        return new Reply(200, null, Files.readAllBytes(f), "application/vnd.google-earth.kml+xml");
    }

    private static String firstText(JsonObject data, String key) {
        if (!data.has(key) || data.get(key).isJsonNull()) return null;
        JsonElement e = data.get(key);
        if (e.isJsonArray()) return e.getAsJsonArray().size() > 0 ? e.getAsJsonArray().get(0).getAsString() : null;
        return e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static boolean hasLocation(Sub s) {
        return s.latitude != null && s.longitude != null && !(s.latitude == 0 && s.longitude == 0);
    }

    /** Every stored submission with a location, of all collectors of the tenant. */
    private Reply mapProperties() {
        JsonArray points = new JsonArray();
        for (Sub s : subs) {
            if (!hasLocation(s)) continue;
            JsonObject p = new JsonObject();
            p.addProperty("id", s.id);
            p.addProperty("lat", s.latitude);
            p.addProperty("lng", s.longitude);
            p.addProperty("completion_status", s.completionStatus);
            p.addProperty("property_type", s.propertyType != null ? s.propertyType : firstText(s.data, "property_type"));
            p.addProperty("owner_name", firstText(s.data, "owner_name"));
            p.addProperty("title_number", firstText(s.data, "title_number"));
            p.addProperty("plot_number", firstText(s.data, "plot_number"));
            points.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("points", points);
        return new Reply(200, o);
    }

    /** Locations already surveyed: {"points":[{"lat":..,"lng":..}]}. */
    private Reply takenPlots() {
        JsonArray points = new JsonArray();
        for (Sub s : subs) {
            if (!hasLocation(s)) continue;
            JsonObject p = new JsonObject();
            p.addProperty("lat", s.latitude);
            p.addProperty("lng", s.longitude);
            points.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("points", points);
        return new Reply(200, o);
    }
}
