// A stand-in for the app's server, written for tests and the start command, with no canned answers: every reply is computed from in-memory state loaded from a seed file.
package com.solvitra.truemobilehealth.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves every endpoint of {@code ApiEndpoints} under {@code /api/v1/} on 127.0.0.1. The main API
 * (sign-in) and the tenant API share the same address, which sign-in returns as "base_url".
 * Requests are handled one at a time; all state lives in memory and starts from the seed file.
 */
public final class StandInServer {

    /** The server's date format, always UTC. */
    static final DateTimeFormatter SERVER_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter COMPACT_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss][.SSS]XX");
    private static final String PREFIX = "/api/v1/";
    private static final Set<String> ROUTES = Set.of(
            "POST sessions", "DELETE sessions", "GET settings", "GET locations", "POST location_points",
            "GET moods", "POST moods", "GET support_network", "POST voice/access_token", "POST scheduled_calls",
            "GET conversations", "GET conversations/{id}/messages", "POST conversations/{id}/messages",
            "POST progress", "DELETE progress/{id}");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    // State, guarded by "this".
    private final JsonObject account;
    private final String tenantName;
    private final JsonObject settings;
    private final JsonArray locations, moods, contacts, conversations, messages, progress;
    private final List<JsonObject> calls = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();

    private record Reply(int status, JsonElement body) {}

    private StandInServer(HttpServer http, JsonObject seed) {
        this.http = http;
        this.account = seed.getAsJsonObject("account").deepCopy();
        this.tenantName = seed.get("tenant_name").getAsString();
        this.settings = objectOr(seed, "settings");
        this.locations = arrayOr(seed, "locations");
        this.moods = arrayOr(seed, "moods");
        this.contacts = arrayOr(seed, "support_network");
        this.conversations = arrayOr(seed, "conversations");
        this.messages = arrayOr(seed, "messages");
        this.progress = arrayOr(seed, "progress");
    }

    /**
     * Starts the server on 127.0.0.1:{@code port} (0 picks a free port) with the state in
     * {@code seedFile} (null means {@code stubs/server/seed.json} relative to the working directory).
     */
    public static StandInServer start(int port, Path seedFile) {
        Path seedPath = seedFile != null ? seedFile : Path.of("stubs", "server", "seed.json");
        try {
            JsonObject seed = new Gson().fromJson(Files.readString(seedPath, StandardCharsets.UTF_8), JsonObject.class);
            if (seed == null || !seed.has("account") || !seed.has("tenant_name")) {
                throw new IllegalArgumentException("seed " + seedPath + " needs \"account\" and \"tenant_name\"");
            }
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StandInServer server = new StandInServer(http, seed);
            http.createContext("/", server::handle);
            http.setExecutor(null); // the single dispatcher thread: one request at a time
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/api/v1/", the address of both the main and the tenant API. */
    public String baseUrl() {
        return origin() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** Args: [port (default 0)] [seed path (default stubs/server/seed.json)]. Prints the base URL and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = args.length > 1 ? Path.of(args[1]) : null;
        StandInServer server = start(port, seed);
        System.out.println(server.baseUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    private String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(),
                        ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (JsonParseException e) {
            reply = error(400, "malformed JSON body");
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        try (ex) {
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
                return;
            }
            byte[] bytes = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Reply route(String method, String path, String rawQuery, String authorization, String body) {
        if (path == null || !path.startsWith(PREFIX)) {
            return error(404, "not found");
        }
        int id = 0;
        StringBuilder pattern = new StringBuilder();
        for (String segment : path.substring(PREFIX.length()).replaceAll("/+$", "").split("/")) {
            if (pattern.length() > 0) pattern.append('/');
            if (segment.matches("\\d{1,9}")) {
                id = Integer.parseInt(segment);
                pattern.append("{id}");
            } else {
                pattern.append(segment);
            }
        }
        String key = method + " " + pattern;
        if (!ROUTES.contains(key)) {
            return error(404, "no route for " + method + " " + path);
        }
        if (key.equals("POST sessions")) {
            return login(parseForm(body));
        }
        String token = authorization == null ? "" : authorization.trim().replaceFirst("^(?i)(Bearer|Token)\\s+", "");
        if (!tokens.contains(token)) {
            return error(401, "invalid or expired auth token");
        }
        switch (key) {
            case "DELETE sessions": tokens.remove(token); return new Reply(204, null);
            case "GET settings": return settings(parseForm(rawQuery));
            case "GET locations": return new Reply(200, locations.deepCopy());
            case "POST location_points": return addLocationPoint(parseForm(body));
            case "GET moods": return new Reply(200, moods.deepCopy());
            case "POST moods": return addMood(parseForm(body));
            case "GET support_network": return new Reply(200, contacts.deepCopy());
            case "POST voice/access_token": return accessToken(parseForm(body));
            case "POST scheduled_calls": return scheduleCall(gson.fromJson(body, JsonObject.class));
            case "GET conversations": return new Reply(200, clientConversations());
            case "GET conversations/{id}/messages": return listMessages(id);
            case "POST conversations/{id}/messages": return sendMessage(id, parseForm(body));
            case "POST progress": return addProgress(gson.fromJson(body, JsonObject.class));
            case "DELETE progress/{id}": return deleteProgress(id);
            default: return error(404, "not found");
        }
    }

    /** Parses "a=1&b=2" (form bodies and queries); repeated names keep every value in order. */
    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static String field(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    // Endpoints

    private Reply login(Map<String, List<String>> form) {
        String email = field(form, "email");
        String password = field(form, "password");
        if (email == null || password == null
                || !email.trim().equalsIgnoreCase(account.get("email").getAsString())
                || !password.equals(account.get("password").getAsString())) {
            return error(401, "invalid email or password");
        }
        String token = randomToken();
        tokens.add(token);
        JsonObject user = new JsonObject();
        for (String name : new String[]{"client_id", "first_name", "last_name", "email"}) user.add(name, account.get(name));
        user.addProperty("auth_token", token);
        for (String name : new String[]{"sober_date", "birthdate", "program_start", "program_end", "program_length",
                "location_interval", "location_time_gap", "minimum_likelihood", "minimum_movement"}) {
            user.add(name, account.get(name));
        }
        user.addProperty("base_url", baseUrl());
        user.addProperty("tenant_name", tenantName);
        return new Reply(200, user);
    }

    private Reply settings(Map<String, List<String>> query) {
        List<String> keys = new ArrayList<>(query.getOrDefault("keys[]", List.of()));
        keys.addAll(query.getOrDefault("keys", List.of()));
        JsonObject answer = new JsonObject();
        for (String k : keys) {
            if (settings.has(k)) answer.add(k, settings.get(k).deepCopy());
        }
        return new Reply(200, answer);
    }

    private Reply addLocationPoint(Map<String, List<String>> form) {
        Double lat = parseDouble(field(form, "latitude"));
        Double lon = parseDouble(field(form, "longitude"));
        Instant when = parseDate(field(form, "date"));
        if (lat == null || lon == null || when == null) return error(422, "latitude, longitude and an ISO 8601 date are required");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return error(422, "latitude or longitude out of range");
        String date = SERVER_FORMAT.format(when);
        JsonObject point = new JsonObject();
        point.addProperty("id", nextId(locations));
        point.add("client_id", account.get("client_id"));
        point.addProperty("name", "Recorded point");
        point.addProperty("latitude", lat);
        point.addProperty("longitude", lon);
        point.addProperty("address", "");
        point.addProperty("types", "point");
        point.addProperty("date", date);
        point.addProperty("arrived", date);
        point.addProperty("departed", date);
        locations.add(point);
        return new Reply(201, point.deepCopy());
    }

    private Reply addMood(Map<String, List<String>> form) {
        Integer type = parseInt(field(form, "type"));
        if (type == null) return error(422, "type is required and must be an integer");
        Instant when = parseDate(field(form, "date"));
        if (when == null) return error(422, "date is required in ISO 8601");
        String locationField = field(form, "location_id");
        Integer locationId = locationField == null ? Integer.valueOf(0) : parseInt(locationField);
        if (locationId == null) return error(422, "location_id must be an integer");
        JsonObject mood = new JsonObject();
        mood.addProperty("id", nextId(moods));
        mood.addProperty("type", type);
        mood.addProperty("location_id", locationId);
        mood.addProperty("date", SERVER_FORMAT.format(when));
        moods.add(mood);
        return new Reply(201, mood.deepCopy());
    }

    private Reply accessToken(Map<String, List<String>> form) {
        JsonObject answer = new JsonObject();
        answer.addProperty("token", randomToken());
        return new Reply(200, answer);
    }

    private Reply scheduleCall(JsonObject request) {
        JsonArray invitees = request != null && request.get("invitees") instanceof JsonArray a ? a : null;
        if (invitees == null || invitees.size() == 0) return error(422, "invitees are required");
        for (JsonElement e : invitees) {
            JsonObject invitee = e.isJsonObject() ? e.getAsJsonObject() : null;
            Integer inviteeId = invitee == null ? null : intOf(invitee.get("id"));
            if (inviteeId == null || findById(contacts, inviteeId) == null) {
                return error(422, "invitee " + (inviteeId == null ? "without an id" : inviteeId) + " is not in the support network");
            }
        }
        int id = calls.size() + 1;
        JsonObject call = new JsonObject();
        call.addProperty("id", id);
        call.addProperty("host_join_url", origin() + "/calls/" + id + "?role=host");
        call.add("invitees", invitees.deepCopy());
        calls.add(call);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.add("host_join_url", call.get("host_join_url"));
        return new Reply(201, answer);
    }

    private JsonArray clientConversations() {
        JsonArray mine = new JsonArray();
        for (JsonElement c : conversations) {
            if (c.getAsJsonObject().get("client_id").equals(account.get("client_id"))) mine.add(c.deepCopy());
        }
        return mine;
    }

    private JsonObject clientConversation(int id) {
        JsonObject c = findById(conversations, id);
        return c != null && c.get("client_id").equals(account.get("client_id")) ? c : null;
    }

    private Reply listMessages(int conversationId) {
        if (clientConversation(conversationId) == null) return error(404, "no conversation " + conversationId);
        JsonArray list = new JsonArray();
        for (JsonElement m : messages) {
            if (Integer.valueOf(conversationId).equals(intOf(m.getAsJsonObject().get("conversation_id")))) list.add(m.deepCopy());
        }
        return new Reply(200, list);
    }

    private Reply sendMessage(int conversationId, Map<String, List<String>> form) {
        JsonObject conversation = clientConversation(conversationId);
        if (conversation == null) return error(404, "no conversation " + conversationId);
        String body = field(form, "body");
        if (body == null || body.trim().isEmpty()) return error(422, "body must not be empty");
        String now = SERVER_FORMAT.format(Instant.now());
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId(messages));
        message.addProperty("conversation_id", conversationId);
        message.addProperty("body", body);
        message.addProperty("sender_type", "Client");
        message.addProperty("service_type", "in_app");
        message.addProperty("created_at", now);
        message.addProperty("read", true);
        messages.add(message);
        conversation.add("last_message_id", message.get("id"));
        conversation.addProperty("updated_at", now);
        return new Reply(201, message.deepCopy());
    }

    private Reply addProgress(JsonObject request) {
        if (request == null) return error(422, "a progress entry is required");
        Integer id = request.get("id") == null || request.get("id").isJsonNull() ? Integer.valueOf(0) : intOf(request.get("id"));
        Integer activityId = intOf(request.get("activity_id"));
        JsonElement date = request.get("date");
        if (id == null || activityId == null) return error(422, "id and activity_id must be integers");
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id == 0 ? nextId(progress) : id);
        entry.addProperty("activity_id", activityId);
        entry.add("date", date == null ? null : date.deepCopy());
        JsonObject existing = findById(progress, intOf(entry.get("id")));
        if (existing != null) progress.remove(existing);
        progress.add(entry);
        return new Reply(201, entry.deepCopy());
    }

    private Reply deleteProgress(int id) {
        JsonObject existing = findById(progress, id);
        if (existing == null) return error(404, "no progress " + id);
        progress.remove(existing);
        return new Reply(204, null);
    }

    // Helpers

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Lenient ISO 8601: "2026-12-17T16:20:00Z", with millis, with "+01:00" or "+0100", or without a zone (UTC). */
    static Instant parseDate(String text) {
        if (text == null || text.isBlank()) return null;
        String s = text.trim().replace(' ', 'T');
        try { return OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant(); } catch (DateTimeParseException ignored) { }
        try { return OffsetDateTime.parse(s, COMPACT_OFFSET).toInstant(); } catch (DateTimeParseException ignored) { }
        try { return LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC); } catch (DateTimeParseException ignored) { }
        return null;
    }

    private static Integer parseInt(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static Double parseDouble(String s) {
        try {
            Double d = s == null ? null : Double.valueOf(s.trim());
            return d == null || d.isNaN() || d.isInfinite() ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer intOf(JsonElement e) {
        if (!(e instanceof JsonPrimitive p)) return null;
        try {
            double d = p.isNumber() ? p.getAsDouble() : Double.parseDouble(p.getAsString());
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (int) d : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static JsonObject findById(JsonArray array, int id) {
        for (JsonElement e : array) {
            Integer eid = intOf(e.getAsJsonObject().get("id"));
            if (eid != null && eid == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static int nextId(JsonArray array) {
        int max = 0;
        for (JsonElement e : array) {
            Integer id = intOf(e.getAsJsonObject().get("id"));
            if (id != null) max = Math.max(max, id);
        }
        return max + 1;
    }

    private static JsonObject objectOr(JsonObject seed, String name) {
        return seed.get(name) instanceof JsonObject o ? o.deepCopy() : new JsonObject();
    }

    private static JsonArray arrayOr(JsonObject seed, String name) {
        return seed.get(name) instanceof JsonArray a ? a.deepCopy() : new JsonArray();
    }
}
