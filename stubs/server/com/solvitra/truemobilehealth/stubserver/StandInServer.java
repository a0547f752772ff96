// A stand-in for the app's server, written for tests and the start command, with no canned answers: every reply is computed from in-memory state loaded from a seed file.
package com.solvitra.truemobilehealth.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves every endpoint of {@code ApiEndpoints} under {@code /api/v1/} on 127.0.0.1. The main API
 * (sign-in) and the tenant API share the address, which sign-in returns as "base_url". Requests are
 * handled one at a time; all state lives in memory and starts from the seed file.
 */
public final class StandInServer {

    /** The server's date format, always UTC. */
    static final DateTimeFormatter SERVER_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Every handled path must start with this prefix; route() strips it before matching, and any
     * other path gets a 404.
     */
    private static final String PREFIX = "/api/v1/";

    /**
     * serializeNulls keeps JSON null members in replies instead of dropping them, so fields that
     * are null in the seed still reach the client.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final JsonObject account, settings;
    private final String tenantName;
    /**
     * These are the seed's own arrays, not copies: the POST and DELETE handlers grow and shrink
     * them in place, and later GETs return the changed arrays.
     */
    private final JsonArray locations, moods, contacts, conversations, messages, progress;
    /**
     * Session tokens handed out by login(); every route except sign-in needs one, and DELETE
     * sessions removes it again.
     */
    private final Set<String> tokens = new HashSet<>();
    /**
     * Counter for scheduled-call ids; it starts at 0 and is bumped before use, so the first
     * accepted call gets id 1.
     */
    private int calls;

    private record Reply(int status, JsonElement body) {}

    private StandInServer(HttpServer http, JsonObject seed) {
        this.http = http;
        account = seed.getAsJsonObject("account");
        // The seed must hold "tenant_name" as a string; the other keys are read as an object or
        // array each.
        tenantName = seed.get("tenant_name").getAsString();
        settings = seed.getAsJsonObject("settings");
        locations = seed.getAsJsonArray("locations");
        moods = seed.getAsJsonArray("moods");
        contacts = seed.getAsJsonArray("support_network");
        conversations = seed.getAsJsonArray("conversations");
        messages = seed.getAsJsonArray("messages");
        progress = seed.getAsJsonArray("progress");
    }

    /** Starts on 127.0.0.1:port (0 picks one) with the seed file (null: stubs/server/seed.json). */
    public static StandInServer start(int port, Path seedFile) {
        // The default path is relative to the working directory, so start from the project root
        // when passing null.
        Path seed = seedFile != null ? seedFile : Path.of("stubs", "server", "seed.json");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StandInServer server = new StandInServer(http, new Gson().fromJson(Files.readString(seed), JsonObject.class));
            // One context at "/" sends every path to handle(), so route() decides what is unknown.
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            // Failures to bind the port or to read the seed surface as an unchecked exception, so
            // callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** The address of both the main and the tenant API. */
    public String baseUrl() {
        return origin() + PREFIX;
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        http.stop(0);
    }

    /** Args: [port] [seed path]. Prints the base URL and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        // With no arguments the system picks a free port and the default seed is used; a port that
        // is not a number fails in Integer.parseInt.
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println(server.baseUrl());
        // Joining the current thread blocks for good, keeping the process alive while the HTTP
        // server answers on its own threads.
        Thread.currentThread().join();
    }

    private String origin() {
        // Reads the bound port, so the real port is reported even when 0 was asked for.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        // try-with-resources closes the exchange on every exit, including the early return for
        // empty replies and any exception.
        try (ex) {
            // The body is read before taking the lock, so a slow upload does not hold up other
            // requests.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // One lock on the server guards the token set, the arrays and the call counter, which
            // route() and its handlers change.
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders().getFirst("Authorization"), body);
            }
            // A length of -1 tells HttpServer there is no body at all, as for the 204 replies.
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
                return;
            }
            byte[] bytes = gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private Reply route(String method, String path, String query, String token, String body) {
        if (!path.startsWith(PREFIX)) return error(404, "not found");
        // Digit runs become {id}, so "GET /api/v1/conversations/42/messages" matches "GET
        // conversations/{id}/messages"; getPath() leaves out the query string.
        String route = method + " " + path.substring(PREFIX.length()).replaceAll("\\d+", "{id}");
        String[] segments = path.substring(PREFIX.length()).split("/");
        // For the path above the segments are conversations, 42, messages, giving id 42; without a
        // numeric second segment id stays 0.
        int id = segments.length > 1 && segments[1].matches("\\d+") ? Integer.parseInt(segments[1]) : 0;
        if (route.equals("POST sessions")) return login(form(body));
        // The whole Authorization header value is looked up as the token, so it must be sent
        // exactly as login returned it.
        if (token == null || !tokens.contains(token)) return error(401, "invalid or expired auth token");
        Map<String, List<String>> form = form(body);
        switch (route) {
            case "DELETE sessions": tokens.remove(token); return new Reply(204, null);
            // Settings come from the query string, not the body.
            case "GET settings": return settings(form(query));
            case "GET locations": return new Reply(200, locations);
            case "POST location_points": return addLocationPoint(form);
            case "GET moods": return new Reply(200, moods);
            case "POST moods": return addMood(form);
            case "GET support_network": return new Reply(200, contacts);
            // A fresh random token on every call; it is not stored or checked later.
            case "POST voice/access_token": return new Reply(200, object("token", UUID.randomUUID().toString()));
            case "POST scheduled_calls": return scheduleCall(gson.fromJson(body, JsonObject.class));
            case "GET conversations": return new Reply(200, conversations);
            case "GET conversations/{id}/messages": return listMessages(id);
            case "POST conversations/{id}/messages": return sendMessage(id, field(form, "body"));
            case "POST progress": return addProgress(gson.fromJson(body, JsonObject.class));
            // findById gives null when nothing has the id, and removing null finds nothing, so the
            // reply is 404.
            case "DELETE progress/{id}": return progress.remove(findById(progress, id)) ? new Reply(204, null) : error(404, "no progress " + id);
            default: return error(404, "no route for " + method + " " + path);
        }
    }

    /** Parses "a=1&b=2" (form bodies and queries); repeated names keep every value in order. */
    private static Map<String, List<String>> form(String text) {
        Map<String, List<String>> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String field(Map<String, List<String>> form, String name) {
        // Only the first value of a repeated name is used; an absent name gives null, which the
        // handlers treat as missing.
        return form.containsKey(name) ? form.get(name).get(0) : null;
    }

    private static JsonObject object(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static Reply error(int status, String message) {
        return new Reply(status, object("error", message));
    }

    private Reply login(Map<String, List<String>> form) {
        // The email matches ignoring case, the password only exactly; a missing field compares as
        // null and fails.
        if (!account.get("email").getAsString().equalsIgnoreCase(field(form, "email"))
                || !account.get("password").getAsString().equals(field(form, "password"))) {
            return error(401, "invalid email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // Works on a deep copy so dropping the password and adding the session fields leave the
        // stored account unchanged.
        JsonObject user = account.deepCopy();
        user.remove("password");
        user.addProperty("auth_token", token);
        user.addProperty("base_url", baseUrl());
        user.addProperty("tenant_name", tenantName);
        return new Reply(200, user);
    }

    private Reply settings(Map<String, List<String>> query) {
        JsonObject answer = new JsonObject();
        // Only keys both asked for and present in the seed are returned; with no keys the answer
        // is an empty object.
        for (String key : query.getOrDefault("keys[]", List.of())) {
            if (settings.has(key)) answer.add(key, settings.get(key));
        }
        return new Reply(200, answer);
    }

    private Reply addLocationPoint(Map<String, List<String>> form) {
        Instant when = parseDate(field(form, "date"));
        if (when == null || field(form, "latitude") == null || field(form, "longitude") == null) {
            return error(422, "latitude, longitude and an ISO 8601 date are required");
        }
        // The date is rewritten in server form whatever zone it came in: 17:20 at offset +01:00 is
        // stored as 16:20:00.000 in UTC with a trailing Z.
        String date = SERVER_FORMAT.format(when);
        JsonObject point = new JsonObject();
        point.addProperty("id", nextId(locations));
        point.add("client_id", account.get("client_id"));
        point.addProperty("name", "Recorded point");
        point.addProperty("latitude", Double.parseDouble(field(form, "latitude")));
        point.addProperty("longitude", Double.parseDouble(field(form, "longitude")));
        point.addProperty("address", "");
        point.addProperty("types", "point");
        point.addProperty("date", date);
        // A recorded point has no stay, so arrival and departure are the same instant as the date.
        point.addProperty("arrived", date);
        point.addProperty("departed", date);
        locations.add(point);
        return new Reply(201, point);
    }

    private Reply addMood(Map<String, List<String>> form) {
        Instant when = parseDate(field(form, "date"));
        if (when == null || field(form, "type") == null) return error(422, "type and an ISO 8601 date are required");
        JsonObject mood = new JsonObject();
        mood.addProperty("id", nextId(moods));
        mood.addProperty("type", Integer.parseInt(field(form, "type")));
        String locationId = field(form, "location_id");
        // location_id is optional and stored as 0 when absent.
        mood.addProperty("location_id", locationId == null ? 0 : Integer.parseInt(locationId));
        mood.addProperty("date", SERVER_FORMAT.format(when));
        moods.add(mood);
        return new Reply(201, mood);
    }

    private Reply scheduleCall(JsonObject request) {
        // The body is JSON here; an empty body parses to null and gets the same 422 as a missing
        // invitees list.
        JsonArray invitees = request == null ? null : request.getAsJsonArray("invitees");
        if (invitees == null || invitees.size() == 0) return error(422, "invitees are required");
        for (JsonElement invitee : invitees) {
            // Each invitee must be an object whose numeric id is in the support network; the first
            // unknown one rejects the whole request.
            if (findById(contacts, invitee.getAsJsonObject().get("id").getAsInt()) == null) {
                return error(422, "invitee " + invitee + " is not in the support network");
            }
        }
        JsonObject answer = new JsonObject();
        // The counter moves only after every invitee passed, so rejected requests use up no call
        // id.
        answer.addProperty("id", ++calls);
        answer.addProperty("host_join_url", origin() + "/calls/" + calls + "?role=host");
        return new Reply(201, answer);
    }

    private Reply listMessages(int conversationId) {
        if (findById(conversations, conversationId) == null) return error(404, "no conversation " + conversationId);
        JsonArray list = new JsonArray();
        for (JsonElement m : messages) {
            // Matching messages keep their stored order, and the stored objects themselves are
            // returned.
            if (m.getAsJsonObject().get("conversation_id").getAsInt() == conversationId) list.add(m);
        }
        return new Reply(200, list);
    }

    private Reply sendMessage(int conversationId, String body) {
        JsonObject conversation = findById(conversations, conversationId);
        if (conversation == null) return error(404, "no conversation " + conversationId);
        // isBlank also rejects bodies of only whitespace.
        if (body == null || body.isBlank()) return error(422, "body must not be empty");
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
        // The conversation object is changed in place, so the next GET conversations shows the new
        // last message and time.
        conversation.add("last_message_id", message.get("id"));
        conversation.addProperty("updated_at", now);
        return new Reply(201, message);
    }

    private Reply addProgress(JsonObject entry) {
        if (entry == null || !entry.has("activity_id")) return error(422, "activity_id is required");
        // A missing id or 0 means a new entry; nextId gives one more than the largest id so far.
        if (!entry.has("id") || entry.get("id").getAsInt() == 0) entry.addProperty("id", nextId(progress));
        // With an existing id this drops the old entry, so the POST replaces it; an entry with id
        // 3 is removed and re-added.
        progress.remove(findById(progress, entry.get("id").getAsInt()));
        // The entry is appended, so a replaced entry moves to the end of the list.
        progress.add(entry);
        return new Reply(201, entry);
    }

    /** ISO 8601 with a zone ("2026-12-17T16:20:00Z", "+01:00") or without one (UTC); null when unreadable. */
    static Instant parseDate(String text) {
        if (text == null) return null;
        try {
            // Offset-bearing text parses here; text without a zone throws and falls through to the
            // UTC reading below.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException unreadable) {
                return null;
            }
        }
    }

    private static JsonObject findById(JsonArray array, int id) {
        for (JsonElement e : array) {
            // Every element must be an object with a numeric "id", or the lookup throws.
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * An empty array gives 1; ids 1, 4 and 2 give 5, so gaps are never reused.
     */
    private static int nextId(JsonArray array) {
        int max = 0;
        for (JsonElement e : array) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }
}
