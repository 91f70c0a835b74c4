// Stand-in for the app's REST server: serves the Api.kt routes under /api/ from seed data it holds in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every route of Api.kt under /api/ and the uploaded files under /uploads/, on localhost.
 * All data lives in memory and starts from /seed/server-seed.json; reset() goes back to it.
 */
public class ApiServer {
    public static final int DEFAULT_PORT = 8089;

    /**
     * Question type ids as stored in question_type_id; results() graphs only NUMERIC (one number
     * per answer) and DOUBLE (two comma-separated numbers per answer).
     */
    static final int TEXT = 1, NUMERIC = 2, DOUBLE = 3, DATE = 4, ONLY_ANSWER = 5, MULTIPLE = 6, PHOTO = 7;
    /**
     * Values of a device's "platform" field: tokens() puts PLATFORM_IOS devices in tokensIOS and
     * every other value in tokensAndroid, and login stores PLATFORM_ANDROID when the form has no
     * platform.
     */
    static final int PLATFORM_ANDROID = 1, PLATFORM_IOS = 2;

    /** One stored answer to one question, as sent in assignments/answers. */
    public static final class Answer {
        /**
         * Ids are copied from the stored Submission and the request, so assignmentId and
         * questionId are the ones saveAnswers checked against the assignment's survey.
         */
        public final int answerId, submissionId, userId, assignmentId, questionId, questionTypeId;
        public final String value, createdAt;

        Answer(int answerId, int submissionId, int userId, int assignmentId, int questionId, int questionTypeId,
               String value, String createdAt) {
            this.answerId = answerId; this.submissionId = submissionId; this.userId = userId;
            this.assignmentId = assignmentId; this.questionId = questionId; this.questionTypeId = questionTypeId;
            this.value = value; this.createdAt = createdAt;
        }

        @Override public String toString() {
            return "Answer(" + answerId + ", assignment " + assignmentId + ", question " + questionId + " = '" + value + "')";
        }
    }

    /** One chat notification as sent in send_notification, with the sending user. */
    public static final class Notification {
        /**
         * userId is the sender taken from the session; profId, title and created are stored as the
         * form sent them and may be null.
         */
        public final int userId;
        public final String profId, patEntProf, title, message, created;

        Notification(int userId, String profId, String patEntProf, String title, String message, String created) {
            this.userId = userId; this.profId = profId; this.patEntProf = patEntProf;
            this.title = title; this.message = message; this.created = created;
        }

        @Override public String toString() {
            return "Notification(user " + userId + " -> " + patEntProf + ": '" + message + "')";
        }
    }

    /**
     * One answer set as stored by storeSubmission; answers is filled right after construction and
     * a set with no answers is never added to submissions.
     */
    private static final class Submission {
        final int id, userId, assignmentId;
        final String createdAt;
        final List<Answer> answers = new ArrayList<Answer>();
        Submission(int id, int userId, int assignmentId, String createdAt) {
            this.id = id; this.userId = userId; this.assignmentId = assignmentId; this.createdAt = createdAt;
        }
    }

    /**
     * filename stays null when the part header has no filename attribute, which is how
     * uploadPhotos and profilePhoto tell file parts from plain fields.
     */
    private static final class Part {
        String name, filename;
        byte[] data;
    }

    /**
     * An empty body is sent with no body at all (length -1 in handle), not as a zero-length
     * chunked body.
     */
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /**
     * A new random key per server instance, used only by newFirebaseToken, so a token signed by
     * one instance does not verify with another instance's key.
     */
    private final byte[] signingKey = new byte[32];
    { random.nextBytes(signingKey); }
    /**
     * Null before start() binds and again after stop(); stop() uses that to do nothing on a second
     * call.
     */
    private HttpServer http;
    private ExecutorService pool;
    /**
     * The port actually bound, read back after binding, so it differs from the requested one when
     * port 0 was asked for.
     */
    private int port;

    // State, all guarded by "this".
    private JsonArray identificationTypes;
    private JsonObject terms;
    /**
     * Keyed by user_id; each value is the seed object itself, whose password, devices and profile
     * are changed in place by the handlers.
     */
    private final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> surveys = new LinkedHashMap<Integer, JsonObject>();
    private final Map<Integer, JsonObject> assignments = new LinkedHashMap<Integer, JsonObject>();
    /**
     * Bearer token to user id: login and issueToken add entries, logout removes its own token, and
     * a user may hold several live tokens at once.
     */
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    /**
     * Only the latest token per user is kept; each login or refresh overwrites it.
     */
    private final Map<Integer, String> firebaseTokens = new HashMap<Integer, String>();
    /**
     * Arrival order (seeded sets first); answers() flattens it and results() sorts copies of it by
     * date.
     */
    private final List<Submission> submissions = new ArrayList<Submission>();
    /**
     * File name to bytes; insertion order is what uploadUrls() reports as upload order.
     */
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    /**
     * All restart at 1 in reset(); nextAssignmentId is then pushed past the largest seeded
     * assignment id.
     */
    private int nextAnswerId, nextSubmissionId, nextUploadId, nextAssignmentId;

    // ------------------------------------------------------------------ lifecycle

    /** Starts a server on localhost:port with fresh seed data; one already started on that port is stopped first. */
    public static synchronized ApiServer start(int port) {
        // Kept in the system properties so that a server started by another class loader
        // (e.g. another Robolectric sandbox) is found and stopped as well.
        Object previous = System.getProperties().get(stopKey(port));
        // Stops the earlier server on this port so the bind below does not fail with the port
        // still taken.
        if (previous instanceof Runnable) ((Runnable) previous).run();
        final ApiServer server = new ApiServer();
        // State is loaded before the socket exists, so no request can see half-loaded data.
        server.reset();
        try {
            // A backlog of 0 lets the system pick its default queue length.
            server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind localhost:" + port, e);
        }
        // Daemon threads let the JVM exit even if stop() is never called; many requests may be
        // accepted at once, but handle() runs each route under the instance lock.
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        // Every path reaches handle(); route() does the dispatch and answers 404 for unknown
        // paths.
        server.http.createContext("/", server::handle);
        server.http.start();
        // With start(0) the system picks a free port, for example 54321; baseUrl(), upload URLs
        // and the stop key below then all use 54321.
        server.port = server.http.getAddress().getPort();
        // Stored as a plain Runnable so code from another class loader can call it without seeing
        // this class.
        System.getProperties().put(stopKey(server.port), (Runnable) server::stop);
        return server;
    }

    public static ApiServer start() {
        return start(DEFAULT_PORT);
    }

    public synchronized void stop() {
        if (http == null) return;
        // The key is dropped first so a later start() on this port does not call this already
        // stopped server again.
        System.getProperties().remove(stopKey(port));
        // A delay of 0 closes at once without waiting for exchanges still in progress.
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    private static String stopKey(int port) {
        return "stubserver.ApiServer.stop." + port;
    }

    /** Drops everything the app sent (sessions, answers, uploads, notifications, changes) and reloads the seed. */
    public synchronized void reset() {
        // Runs under the same lock as request routing, so a request sees either the old state or
        // the fully reloaded one.
        users.clear(); surveys.clear(); assignments.clear(); sessions.clear(); firebaseTokens.clear();
        submissions.clear(); uploads.clear(); notifications.clear();
        nextAnswerId = 1; nextSubmissionId = 1; nextUploadId = 1; nextAssignmentId = 1;
        JsonObject seed = loadSeed();
        identificationTypes = seed.getAsJsonArray("identification_types");
        terms = seed.getAsJsonObject("terms_and_conditions");
        // A seed user repeating a user_id replaces the earlier one, since put keeps the last
        // value.
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(i(e, "user_id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("surveys")) surveys.put(i(e, "id"), completeSurvey(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("assignments")) {
            assignments.put(i(e, "id"), e.getAsJsonObject());
            // With seeded assignment ids 3 and 7 this ends at 8, so assign() never reuses a seeded
            // id.
            nextAssignmentId = Math.max(nextAssignmentId, i(e, "id") + 1);
        }
        // The seed's answers array is optional; without it the server starts with no history.
        JsonArray seeded = seed.getAsJsonArray("answers");
        if (seeded != null) {
            for (JsonElement e : seeded) {
                // A seeded answer set names its assignment; a missing assignment or question makes
                // i() throw here and reset() fails.
                JsonObject a = assignments.get(i(e, "assignment_id"));
                JsonArray qs = e.getAsJsonObject().getAsJsonArray("questions");
                for (JsonElement q : qs) {
                    JsonObject question = questionOf(a, i(q, "question_id"));
                    // Seeded answers carry no question_type_id, so it is copied from the survey
                    // question before storing.
                    q.getAsJsonObject().addProperty("question_type_id", i(question, "question_type_id"));
                }
                // Rebuilt in the shape of one answer set so seeded history goes through the same
                // storeSubmission path as app requests, under the assignment's owner.
                JsonObject req = new JsonObject();
                req.addProperty("created_at", s(e, "created_at"));
                req.add("questions", qs);
                storeSubmission(i(a, "user_id"), i(a, "id"), req);
            }
        }
    }

    private JsonObject loadSeed() {
        InputStream in = ApiServer.class.getResourceAsStream("/seed/server-seed.json");
        try {
            // Falls back to a path relative to the working directory when the seed is not on the
            // classpath.
            if (in == null) in = new FileInputStream(new File("stubs/seed/server-seed.json"));
            try {
                return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Seed /seed/server-seed.json not found", e);
        }
    }

    /** Fills the fields the seed leaves implicit (survey_id, option question_id, order, position, parent). */
    private static JsonObject completeSurvey(JsonObject survey) {
        // Options are completed in seed order, so position follows the order of the options array.
        for (JsonElement qe : survey.getAsJsonArray("questions")) {
            JsonObject q = qe.getAsJsonObject();
            // Every question gets its survey's id and an options array, which later code iterates
            // without a null check.
            q.addProperty("survey_id", i(survey, "id"));
            if (!q.has("options")) q.add("options", new JsonArray());
            int position = 0;
            for (JsonElement oe : q.getAsJsonArray("options")) {
                JsonObject o = oe.getAsJsonObject();
                o.addProperty("question_id", i(q, "question_id"));
                // Missing concept_id and question_child default to 0.
                if (!o.has("concept_id")) o.addProperty("concept_id", 0);
                if (!o.has("question_child")) o.addProperty("question_child", 0);
                // A seeded order is kept; otherwise it is position + 1, so three options without
                // order get order 1, 2, 3 and position 0, 1, 2.
                if (!o.has("order")) o.addProperty("order", position + 1);
                o.addProperty("position", position++);
                // parent is the question's "id" field, not its question_id.
                o.addProperty("parent", i(q, "id"));
            }
        }
        return survey;
    }

    public static void main(String[] args) throws InterruptedException {
        // The first argument, if given, must be a port number; otherwise 8089 is used.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final ApiServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in API server on " + server.baseUrl() + " (Ctrl+C to stop)");
        // The latch is never counted down, so main waits until the process is interrupted, and the
        // shutdown hook then stops the server.
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ accessors for tests

    public int port() { return port; }

    /** The value Consts.URL_API points at: http://localhost:PORT/api/ */
    public String baseUrl() { return "http://localhost:" + port + "/api/"; }

    /** Every stored answer, in arrival order (seeded history first). */
    public synchronized List<Answer> answers() {
        // A flat new list; Answer fields are final, so callers cannot change stored answers
        // through it.
        List<Answer> all = new ArrayList<Answer>();
        for (Submission s : submissions) all.addAll(s.answers);
        return all;
    }

    public synchronized List<Notification> notifications() {
        // A snapshot copy, so later notifications do not appear in a list already returned.
        return new ArrayList<Notification>(notifications);
    }

    /** A copy of the user's current profile (the "profile" object login returns), or null. */
    public synchronized JsonObject profile(int userId) {
        JsonObject u = users.get(userId);
        // A deep copy, so a test changing the returned object does not change what the server
        // stores.
        return u == null ? null : u.getAsJsonObject("profile").deepCopy();
    }

    public synchronized String password(int userId) {
        JsonObject u = users.get(userId);
        // A user without a password field gives the empty string.
        return u == null ? null : s(u, "password");
    }

    public synchronized int tyc(int userId) {
        // An unknown user id makes users.get return null and this call throw a
        // NullPointerException.
        return i(users.get(userId).getAsJsonObject("profile"), "tyc");
    }

    /** The Firebase custom token last issued to the user (login or refresh), or null; its JWT payload "uid" is the user id. */
    public synchronized String firebaseToken(int userId) {
        // Null until the user has logged in or refreshed since the last reset().
        return firebaseTokens.get(userId);
    }

    /** Opens a session for the user without a login, e.g. to put in the app's token preference. */
    public synchronized String issueToken(int userId) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("No user " + userId);
        // 24 random bytes give a 48-character lowercase hex token, valid until logout with it or
        // reset().
        String token = hex(24);
        sessions.put(token, userId);
        return token;
    }

    /** URLs of every uploaded file (answer photos and profile photos), in upload order. */
    public synchronized List<String> uploadUrls() {
        List<String> urls = new ArrayList<String>();
        // URLs are rebuilt with the current port each time from the stored names.
        for (String name : uploads.keySet()) urls.add(uploadUrl(name));
        return urls;
    }

    /** Bytes of an upload, by URL or by file name; null if unknown. */
    public synchronized byte[] upload(String urlOrName) {
        return uploads.get(urlOrName.substring(urlOrName.lastIndexOf('/') + 1));
    }

    /** Adds an assignment (no alarms, no measurement) of a seeded survey and returns its id, e.g. before a NEW_ASSIGNMENT push. */
    public synchronized int assign(int userId, int surveyId, int patientEntityProfessionalId) {
        if (!surveys.containsKey(surveyId)) throw new IllegalArgumentException("No survey " + surveyId);
        // The professional must be on the user's own professionals list, the same link
        // buildAssignment later reads entity and name from.
        if (professional(userId, patientEntityProfessionalId) == null)
            throw new IllegalArgumentException("User " + userId + " has no professional " + patientEntityProfessionalId);
        JsonObject a = new JsonObject();
        int id = nextAssignmentId++;
        a.addProperty("id", id);
        a.addProperty("user_id", userId);
        a.addProperty("survey_id", surveyId);
        a.addProperty("patient_entity_professional_id", patientEntityProfessionalId);
        // These arrays must exist because buildAssignment reads alarms, measurement and monitors
        // from every assignment.
        a.add("alarms", new JsonArray());
        a.add("measurement", new JsonArray());
        a.add("monitors", new JsonArray());
        assignments.put(id, a);
        return id;
    }

    /** Removes an assignment, e.g. before a DELETE_ASSIGNMENT push. */
    public synchronized boolean unassign(int assignmentId) {
        // True only if the id existed; it does not check which user owned it.
        return assignments.remove(assignmentId) != null;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            // The body is read before taking the lock, so a slow upload does not hold up other
            // requests; only routing and state access are serialised.
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestHeaders(), body);
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            reply = fail(400, "400", "Solicitud inválida: " + e.getMessage());
        } catch (Throwable t) {
            // Any other failure becomes 500 with the exception text in the message.
            reply = fail(500, "500", "Error interno: " + t);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            // For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            // The exchange is closed in every case, including when the client disconnected
            // mid-write.
            ex.close();
        }
    }

    /**
     * The only route with a variable part; it is matched before the fixed routes and is always
     * GET.
     */
    private static final Pattern ASSIGNMENT_ID = Pattern.compile("assignments/(\\d+)");
    private static final Map<String, String> METHODS = new HashMap<String, String>();
    static {
        // Each entry is "METHOD path"; the loop below turns "GET assignments" into the key
        // "assignments" with value "GET".
        String[] routes = {
            "POST authenticate/login", "GET authenticate/refresh/token", "POST authenticate/logout",
            "POST authenticate/password/update", "POST authenticate/reset/password", "GET assignments",
            "POST assignments/answers", "POST assignments/photo", "POST assignments/results",
            "POST profile/update/photo", "GET identificationTypes", "GET termsAndConditions",
            "POST profile/update_tyc", "POST profile/update", "GET professionals", "POST get_tokens",
            "POST send_notification"};
        for (String r : routes) METHODS.put(r.substring(r.indexOf(' ') + 1), r.substring(0, r.indexOf(' ')));
    }

    private Reply route(String method, String rawPath, Headers headers, byte[] body) throws IOException {
        // Uploaded files are served by file name without any token.
        if (rawPath.startsWith("/uploads/") && method.equals("GET")) {
            String name = rawPath.substring("/uploads/".length());
            byte[] data = uploads.get(name);
            return data == null ? fail(404, "404", "Archivo no encontrado") : new Reply(200, mimeOf(name), data);
        }
        if (!rawPath.startsWith("/api/")) return fail(404, "404", "Ruta desconocida: " + rawPath);
        String route = rawPath.substring("/api/".length());
        while (route.endsWith("/")) route = route.substring(0, route.length() - 1);
        Matcher byId = ASSIGNMENT_ID.matcher(route);
        // Unknown paths give 404; a known path called with another method gives 405 before any
        // body is parsed.
        String expected = byId.matches() ? "GET" : METHODS.get(route);
        if (expected == null) return fail(404, "404", "Ruta desconocida: " + rawPath);
        if (!expected.equals(method)) return fail(405, "405", "Método no permitido: " + method);

        String contentType = headers.getFirst("Content-Type");
        // Only url-encoded bodies are parsed as a form; JSON and multipart routes get an empty map
        // and read the raw body themselves.
        Map<String, String> form = contentType != null && contentType.contains("application/x-www-form-urlencoded")
                ? parseForm(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();

        // Open routes: the login screen calls these without a token.
        if (route.equals("authenticate/login")) return login(form);
        // Open like login: it runs before the token check below.
        if (route.equals("authenticate/reset/password")) return resetPassword(form);
        // The seed array is deep-copied so the reply cannot alias stored state.
        if (route.equals("identificationTypes")) {
            JsonObject o = ok("OK");
            o.add("identification_types", identificationTypes.deepCopy());
            return json(o);
        }

        String token = bearer(headers);
        // A missing Authorization header, a non-Bearer scheme or a token not in sessions all end
        // in 401.
        Integer uid = token == null ? null : sessions.get(token);
        if (uid == null) return fail(401, "401", "No autorizado: token ausente o desconocido");
        JsonObject user = users.get(uid);

        // The id route is checked before the switch, since its path is not a key of the switch.
        if (byId.matches()) return assignment(uid, Integer.parseInt(byId.group(1)));
        switch (route) {
            case "authenticate/refresh/token": {
                JsonObject o = ok("Token renovado");
                // Only a new Firebase token is issued; the bearer token in use stays valid.
                o.addProperty("firebase_token", newFirebaseToken(uid));
                return json(o);
            }
            case "authenticate/logout": {
                String device = form.get("device_uid");
                // The device entry is removed only when device_uid is sent; the session ends
                // either way.
                if (device != null) removeDevice(user, device);
                sessions.remove(token);
                return json(ok("Sesión cerrada"));
            }
            case "authenticate/password/update": return changePassword(user, form);
            case "assignments": {
                JsonArray list = new JsonArray();
                // Only the caller's assignments are listed, each built fresh from the stored
                // survey.
                for (JsonObject a : assignments.values()) if (i(a, "user_id") == uid) list.add(buildAssignment(a));
                JsonObject o = ok("OK");
                o.add("assignments", list);
                return json(o);
            }
            case "assignments/answers": return saveAnswers(uid, body);
            case "assignments/photo": return uploadPhotos(contentType, body);
            case "assignments/results": return results(uid, form);
            case "profile/update/photo": return profilePhoto(user, contentType, body);
            case "termsAndConditions": {
                JsonObject o = ok("OK");
                o.add("terms_and_conditions", terms.deepCopy());
                // The user's current acceptance value comes back with the terms so the app can see
                // whether they were accepted.
                o.addProperty("tyc", i(user.getAsJsonObject("profile"), "tyc"));
                return json(o);
            }
            case "profile/update_tyc": {
                String tyc = form.get("TyCActivity");
                if (tyc == null) return fail(400, "400", "Falta el campo TyCActivity");
                // A non-numeric TyCActivity throws NumberFormatException, which handle() turns
                // into 400.
                user.getAsJsonObject("profile").addProperty("tyc", Integer.parseInt(tyc.trim()));
                return json(ok("Términos actualizados"));
            }
            case "profile/update": {
                JsonObject profile = user.getAsJsonObject("profile");
                for (String f : new String[]{"phone", "mobile", "email"})
                    if (form.get(f) == null) return fail(400, "400", "Falta el campo " + f);
                for (String f : new String[]{"phone", "mobile", "email"}) profile.addProperty(f, form.get(f));
                JsonObject o = ok("Perfil actualizado");
                o.add("profile", profile.deepCopy());
                return json(o);
            }
            case "professionals": {
                JsonObject o = ok("OK");
                // Deep copy of the user's professionals, the same list tokens(), assign() and
                // sendNotification() check against.
                o.add("professionals", user.getAsJsonArray("professionals").deepCopy());
                return json(o);
            }
            case "get_tokens": return tokens(user, form);
            case "send_notification": return sendNotification(user, form);
            default: return fail(404, "404", "Ruta desconocida: " + rawPath);
        }
    }

    // ------------------------------------------------------------------ authentication and profile

    private Reply login(Map<String, String> form) {
        String type = form.get("identification_type"), number = form.get("identification_number"), pw = form.get("password");
        // All three fields are required; device fields are optional.
        if (type == null || number == null || pw == null) return fail(400, "400", "Faltan datos de ingreso");
        JsonObject user = findUser(Integer.parseInt(type.trim()), number.trim());
        // A wrong document or password answers with HTTP 200 and code "401" in the error object,
        // unlike the 401 status used for missing tokens.
        if (user == null || !s(user, "password").equals(pw))
            return fail(200, "401", "Documento o contraseña incorrectos");
        int uid = i(user, "user_id");
        String device = form.get("device_uid");
        if (device != null) {
            // Any earlier entry for this device_uid is dropped first, so logging in twice from one
            // device leaves one entry, or none when no FCM token is sent.
            removeDevice(user, device);
            String fcm = form.get("device_token_fcm");
            if (fcm != null && !fcm.isEmpty()) {
                JsonObject d = new JsonObject();
                d.addProperty("device_uid", device);
                d.addProperty("token", fcm);
                // platform defaults to PLATFORM_ANDROID; a non-numeric value throws and ends in
                // 400.
                d.addProperty("platform", form.get("platform") == null ? PLATFORM_ANDROID : Integer.parseInt(form.get("platform").trim()));
                d.addProperty("locale", "es");
                user.getAsJsonArray("devices").add(d);
            }
        }
        JsonObject o = ok("Bienvenido");
        // Each login opens a new session; sessions from earlier logins stay open.
        o.addProperty("token", issueToken(uid));
        o.add("profile", user.getAsJsonObject("profile").deepCopy());
        o.addProperty("firebase_token", newFirebaseToken(uid));
        return json(o);
    }

    private Reply resetPassword(Map<String, String> form) {
        String type = form.get("identification_type"), number = form.get("identification_number");
        if (type == null || number == null) return fail(400, "400", "Faltan datos");
        JsonObject user = findUser(Integer.parseInt(type.trim()), number.trim());
        // An unknown document answers HTTP 200 with code "404" in the body.
        if (user == null) return fail(200, "404", "No existe un usuario con ese documento");
        // A temporary password replaces the old one; password(userId) shows it (the "e-mail").
        user.addProperty("password", hex(4));
        return json(ok("Se envió una contraseña temporal a " + s(user.getAsJsonObject("profile"), "email")));
    }

    private Reply changePassword(JsonObject user, Map<String, String> form) {
        String old = form.get("password_old"), neu = form.get("password_new");
        // An empty new password is refused along with missing fields.
        if (old == null || neu == null || neu.isEmpty()) return fail(400, "400", "Faltan las contraseñas");
        // The old password must match exactly; a mismatch answers HTTP 200 with code "422".
        if (!s(user, "password").equals(old)) return fail(200, "422", "La contraseña actual no es correcta");
        user.addProperty("password", neu);
        return json(ok("Contraseña actualizada"));
    }

    private Reply profilePhoto(JsonObject user, String contentType, byte[] body) {
        List<Part> parts = parseMultipart(contentType, body);
        Part photo = null;
        // The first file part is taken unless a later file part is named "photo", which then
        // replaces it; with two "photo" parts the last one wins.
        for (Part p : parts) if (p.filename != null && (photo == null || "photo".equals(p.name))) photo = p;
        if (photo == null) return fail(400, "400", "No llegó ninguna foto");
        // Stored as "perfil-<user id>-<n>.<ext>", so each new profile photo gets a new URL and
        // earlier ones stay downloadable.
        String url = store("perfil-" + i(user, "user_id"), photo);
        user.getAsJsonObject("profile").addProperty("photo", url);
        JsonObject o = ok("Foto actualizada");
        o.addProperty("photo", url);
        return json(o);
    }

    private Reply tokens(JsonObject user, Map<String, String> form) {
        String target = form.get("userId");
        if (target == null) return fail(400, "400", "Falta el campo userId");
        int targetId = Integer.parseInt(target.trim());
        boolean allowed = targetId == i(user, "user_id");
        // Allowed for the caller's own id or the user_id of any of the caller's professionals.
        for (JsonElement p : user.getAsJsonArray("professionals")) allowed |= i(p, "user_id") == targetId;
        // Refusal answers HTTP 200 with code "403" in the body.
        if (!allowed) return fail(200, "403", "No puede consultar ese usuario");
        JsonArray android = new JsonArray(), ios = new JsonArray();
        // An allowed id with no user entry gives two empty lists, not an error.
        JsonObject owner = users.get(targetId);
        if (owner != null) {
            for (JsonElement d : owner.getAsJsonArray("devices")) {
                if (i(d, "platform") == PLATFORM_IOS) {
                    JsonObject t = new JsonObject();
                    t.addProperty("token", s(d, "token"));
                    // iOS tokens carry a locale, defaulting to "es"; every other platform
                    // contributes only the bare token string.
                    t.addProperty("locale", d.getAsJsonObject().has("locale") ? s(d, "locale") : "es");
                    ios.add(t);
                } else {
                    android.add(s(d, "token"));
                }
            }
        }
        JsonObject o = ok("OK");
        o.add("tokensAndroid", android);
        o.add("tokensIOS", ios);
        return json(o);
    }

    private Reply sendNotification(JsonObject user, Map<String, String> form) {
        String pep = form.get("pat_ent_prof"), message = form.get("message");
        if (pep == null || message == null) return fail(400, "400", "Faltan datos de la notificación");
        // pat_ent_prof must be one of the sender's own professional links, otherwise HTTP 200 with
        // code "403".
        if (professional(i(user, "user_id"), Integer.parseInt(pep.trim())) == null)
            return fail(200, "403", "El profesional no atiende a este usuario");
        notifications.add(new Notification(i(user, "user_id"), form.get("prof_id"), pep, form.get("title"), message,
                form.get("created")));
        return json(ok("Notificación enviada"));
    }

    // ------------------------------------------------------------------ assignments and answers

    private Reply assignment(int uid, int id) {
        JsonObject a = assignments.get(id);
        // Another user's assignment answers 404 just like an unknown id, so ids of other users are
        // not revealed.
        if (a == null || i(a, "user_id") != uid) return fail(404, "404", "Asignación no encontrada");
        JsonObject o = ok("OK");
        o.add("assignment", buildAssignment(a));
        return json(o);
    }

    /** The Assignments model: the stored assignment joined with its professional and survey. */
    private JsonObject buildAssignment(JsonObject a) {
        int id = i(a, "id");
        JsonObject prof = professional(i(a, "user_id"), i(a, "patient_entity_professional_id"));
        // A copy, because monitors are added to its questions for this one assignment and the
        // stored survey is shared by all assignments of it.
        JsonObject survey = surveys.get(i(a, "survey_id")).deepCopy();
        for (JsonElement qe : survey.getAsJsonArray("questions")) {
            JsonArray monitors = new JsonArray();
            // Monitors are kept per assignment and spread over the survey's questions by
            // question_id, each tagged with this assignment's id.
            for (JsonElement m : a.getAsJsonArray("monitors")) {
                if (i(m, "question_id") != i(qe, "question_id")) continue;
                JsonObject monitor = m.getAsJsonObject().deepCopy();
                monitor.addProperty("assignment_id", id);
                monitors.add(monitor);
            }
            qe.getAsJsonObject().add("monitors", monitors);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("survey_id", i(a, "survey_id"));
        o.addProperty("patient_entity_professional_id", i(a, "patient_entity_professional_id"));
        // Entity and professional fields come from the user's professional link named by the
        // assignment.
        o.addProperty("entity_id", i(prof, "entity_id"));
        o.addProperty("entity_nit", s(prof, "entity_nit"));
        o.addProperty("entity_name", s(prof, "entity_name"));
        o.addProperty("professional_identification", s(prof, "identification_number"));
        o.addProperty("professional_name", s(prof, "first_name") + " " + s(prof, "last_name"));
        o.add("survey", survey);
        o.addProperty("user_id", i(a, "user_id"));
        o.add("alarms", a.getAsJsonArray("alarms").deepCopy());
        o.add("measurement", a.getAsJsonArray("measurement").deepCopy());
        return o;
    }

    /** Body: SurveyAnswerRequest. Everything is checked before anything is stored. */
    private Reply saveAnswers(int uid, byte[] body) {
        // An empty body makes Gson return null, which the next line treats like a missing list.
        JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        JsonArray list = req == null ? null : req.getAsJsonArray("assignments");
        if (list == null || list.size() == 0) return fail(400, "400", "No llegaron respuestas");
        int count = 0;
        // Validation pass: every assignment must belong to the caller, and every answered question
        // must be in its survey with the same question_type_id.
        for (JsonElement ae : list) {
            JsonObject a = assignments.get(i(ae, "assignment_id"));
            if (a == null || i(a, "user_id") != uid)
                return fail(404, "404", "Asignación no encontrada: " + i(ae, "assignment_id"));
            JsonArray answerSets = ae.getAsJsonObject().getAsJsonArray("answers");
            if (answerSets == null) return fail(400, "400", "Faltan las respuestas de la asignación " + i(a, "id"));
            for (JsonElement set : answerSets) {
                for (JsonElement q : set.getAsJsonObject().getAsJsonArray("questions")) {
                    JsonObject question = questionOf(a, i(q, "question_id"));
                    // If the second of two assignments has a foreign question, this 422 is
                    // returned and the first assignment's answers are not stored either.
                    if (question == null)
                        return fail(422, "422", "La pregunta " + i(q, "question_id") + " no es de la asignación " + i(a, "id"));
                    if (i(q, "question_type_id") != i(question, "question_type_id"))
                        return fail(422, "422", "Tipo equivocado para la pregunta " + i(q, "question_id"));
                    // Counts every checked question, which is also the number of answers the
                    // second pass stores.
                    count++;
                }
            }
        }
        // Storing pass, reached only when every check passed; each answer set becomes its own
        // submission.
        for (JsonElement ae : list)
            for (JsonElement set : ae.getAsJsonObject().getAsJsonArray("answers"))
                storeSubmission(uid, i(ae, "assignment_id"), set.getAsJsonObject());
        JsonObject o = ok("Respuestas guardadas");
        o.addProperty("saved", count);
        return json(o);
    }

    private void storeSubmission(int uid, int assignmentId, JsonObject set) {
        // A set without created_at (or with null) gets the current UTC time.
        String created = set.has("created_at") && !set.get("created_at").isJsonNull() ? s(set, "created_at") : now();
        Submission sub = new Submission(nextSubmissionId++, uid, assignmentId, created);
        for (JsonElement q : set.getAsJsonArray("questions")) {
            JsonObject o = q.getAsJsonObject();
            // A missing or null value is stored as the empty string.
            String value = o.has("value") && !o.get("value").isJsonNull() ? s(o, "value") : "";
            // An answer without its own created_at takes the set's time.
            String at = o.has("created_at") && !o.get("created_at").isJsonNull() ? s(o, "created_at") : created;
            sub.answers.add(new Answer(nextAnswerId++, sub.id, uid, assignmentId, i(o, "question_id"),
                    i(o, "question_type_id"), value, at));
        }
        // An empty set is dropped, so it never shows up in results history.
        if (!sub.answers.isEmpty()) submissions.add(sub);
    }

    private Reply uploadPhotos(String contentType, byte[] body) {
        JsonArray urls = new JsonArray();
        // Only file parts are kept; each becomes "respuesta-<n>.<ext>" with one URL per file in
        // the reply.
        for (Part p : parseMultipart(contentType, body)) if (p.filename != null) urls.add(store("respuesta", p));
        if (urls.size() == 0) return fail(400, "400", "No llegó ninguna foto");
        JsonObject o = ok("Fotos guardadas");
        o.add("photos", urls);
        return json(o);
    }

    private String store(String prefix, Part p) {
        String ext = "";
        int dot = p.filename.lastIndexOf('.');
        // The extension keeps only letters and digits: "a.png" gives ".png", "img.jp-g" gives
        // ".jpg".
        if (dot >= 0) ext = "." + p.filename.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        // An extension that ends up as just "." (for "photo." or "x.-") is dropped, and a name
        // with no dot gets none; nextUploadId is shared by all prefixes, so numbers never repeat.
        String name = prefix + "-" + (nextUploadId++) + (ext.length() > 1 ? ext : "");
        uploads.put(name, p.data);
        return uploadUrl(name);
    }

    private String uploadUrl(String name) {
        // Built with the current port, so URLs match the port the server actually bound.
        return "http://localhost:" + port + "/uploads/" + name;
    }

    // ------------------------------------------------------------------ results

    /**
     * Graph: per numeric question one series of [n, value] points; per two-value question two
     * series [[n, first]...] and [[n, second]...]; n counts the answers in time order from 1.
     * History: one entry per answer set, newest first. answer_id (the app sends a question id)
     * does not narrow the reply: the app filters by question itself.
     */
    private Reply results(int uid, Map<String, String> form) {
        String aidText = form.get("assignment_id");
        List<JsonObject> scope = new ArrayList<JsonObject>();
        // With assignment_id the reply covers that one assignment of the caller; without it, all
        // of the caller's assignments.
        if (aidText != null) {
            JsonObject a = assignments.get(Integer.parseInt(aidText.trim()));
            if (a == null || i(a, "user_id") != uid) return fail(404, "404", "Asignación no encontrada");
            scope.add(a);
        } else {
            for (JsonObject a : assignments.values()) if (i(a, "user_id") == uid) scope.add(a);
        }

        JsonArray yAxis = new JsonArray(), history = new JsonArray();
        List<Submission> subs = new ArrayList<Submission>();
        for (JsonObject a : scope) {
            List<Answer> mine = new ArrayList<Answer>();
            for (Submission s : submissions) {
                // Only the caller's sets for this assignment are collected, both for the graph and
                // for history.
                if (s.assignmentId != i(a, "id") || s.userId != uid) continue;
                subs.add(s);
                mine.addAll(s.answers);
            }
            // Oldest first by parsed time, ties broken by answer id, so n below follows answering
            // order; Collections.sort is stable, so two dates giving the same second keep arrival
            // order.
            Collections.sort(mine, (x, y) -> x.createdAt.equals(y.createdAt)
                    ? Integer.compare(x.answerId, y.answerId) : Long.compare(epoch(x.createdAt), epoch(y.createdAt)));
            for (JsonElement qe : surveys.get(i(a, "survey_id")).getAsJsonArray("questions")) {
                int type = i(qe, "question_type_id");
                // Only numeric and two-value questions get an axis; each such question gets one
                // even when it has no usable answers.
                if (type != NUMERIC && type != DOUBLE) continue;
                JsonArray values = new JsonArray(), first = new JsonArray(), second = new JsonArray();
                int n = 0;
                for (Answer ans : mine) {
                    if (ans.questionId != i(qe, "question_id")) continue;
                    // NUMERIC reads "36,5" as 36.5; DOUBLE splits "120,80" into 120 and 80.
                    String[] parts = type == NUMERIC ? new String[]{ans.value.replace(',', '.')} : ans.value.split(",");
                    Double v1 = number(parts[0]), v2 = parts.length > 1 ? number(parts[1]) : null;
                    // Unparseable answers are skipped, and a DOUBLE needs exactly two numbers, so
                    // "120,80,70" is skipped.
                    if (v1 == null || (type == DOUBLE && (v2 == null || parts.length != 2))) continue;
                    // n counts only kept answers: values "5", "x", "7" give the points [1,5] and
                    // [2,7].
                    n++;
                    if (type == NUMERIC) values.add(point(n, v1));
                    else { first.add(point(n, v1)); second.add(point(n, v2)); }
                }
                // A DOUBLE axis holds two series, [[1,120],[2,118]] and [[1,80],[2,79]], instead
                // of points.
                if (type == DOUBLE) { values.add(first); values.add(second); }
                JsonObject axis = new JsonObject();
                axis.addProperty("question_id", i(qe, "question_id"));
                axis.addProperty("name", s(qe, "name"));
                axis.addProperty("question_type_id", type);
                axis.add("values", values);
                yAxis.add(axis);
            }
        }
        // Newest first across all assignments in scope; equal dates put the later submission id
        // first.
        Collections.sort(subs, (x, y) -> x.createdAt.equals(y.createdAt)
                ? Integer.compare(y.id, x.id) : Long.compare(epoch(y.createdAt), epoch(x.createdAt)));
        for (Submission s : subs) {
            JsonObject a = assignments.get(s.assignmentId);
            JsonArray values = new JsonArray();
            for (Answer ans : s.answers) {
                JsonObject q = questionOf(a, ans.questionId);
                JsonObject v = new JsonObject();
                v.addProperty("answer_id", ans.answerId);
                v.addProperty("question_id", ans.questionId);
                v.addProperty("value", ans.value);
                v.addProperty("question_type_id", ans.questionTypeId);
                // question_name is empty when the question is no longer in the assignment's
                // survey.
                v.addProperty("question_name", q == null ? "" : s(q, "name"));
                // init_date is in seconds since the epoch, read as UTC by epoch().
                v.addProperty("init_date", epoch(ans.createdAt));
                JsonArray options = new JsonArray();
                if (q != null) {
                    for (JsonElement oe : q.getAsJsonArray("options")) {
                        JsonObject opt = new JsonObject();
                        opt.addProperty("id", i(oe, "id"));
                        opt.addProperty("question_id", i(oe, "question_id"));
                        opt.addProperty("name", s(oe, "name"));
                        options.add(opt);
                    }
                }
                v.add("options", options);
                values.add(v);
            }
            JsonObject h = new JsonObject();
            h.addProperty("assignment_id", s.assignmentId);
            h.addProperty("created_at", s.createdAt);
            h.addProperty("init_date", epoch(s.createdAt));
            h.add("values", values);
            // Set-level options are always empty; options are given per answer above.
            h.add("options", new JsonArray());
            history.add(h);
        }

        JsonObject graph = new JsonObject();
        graph.add("yAxis", yAxis);
        JsonObject data = new JsonObject();
        data.add("graph", graph);
        data.add("history", history);
        JsonObject o = ok("OK");
        o.add("data", data);
        return json(o);
    }

    private static JsonArray point(int x, double y) {
        JsonArray p = new JsonArray();
        p.add(x);
        p.add(y);
        return p;
    }

    private static Double number(String text) {
        try {
            double d = Double.parseDouble(text.trim());
            // NaN and infinities count as unparseable, so "NaN" or "Infinity" answers never reach
            // the graph.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Seconds since the epoch, reading "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") as UTC; the app shows init_date in UTC. */
    private static long epoch(String date) {
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // "2021-03-04" fails the first format and is read by the second as midnight UTC.
                return fmt.parse(date.trim()).getTime() / 1000L;
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        // A date matching neither format counts as 0, which sorts it before every real date.
        return 0L;
    }

    private static String now() {
        // Written in the first format epoch() reads, also as UTC, so times made here sort with
        // seeded ones.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    // ------------------------------------------------------------------ lookups

    private JsonObject findUser(int type, String number) {
        // Both the identification type id and the exact trimmed number string must match; the
        // first match in seed order wins.
        for (JsonObject u : users.values())
            if (i(u, "identification_type_id") == type && s(u, "identification_number").equals(number)) return u;
        return null;
    }

    private JsonObject professional(int userId, int patientEntityProfessionalId) {
        JsonObject u = users.get(userId);
        if (u == null) return null;
        // Looks only among this user's professionals, matching on patient_entity_professional_id.
        for (JsonElement p : u.getAsJsonArray("professionals"))
            if (i(p, "patient_entity_professional_id") == patientEntityProfessionalId) return p.getAsJsonObject();
        return null;
    }

    private JsonObject questionOf(JsonObject assignment, int questionId) {
        if (assignment == null) return null;
        // Questions are looked up in the survey the assignment points at, so a question id from
        // another survey gives null.
        for (JsonElement q : surveys.get(i(assignment, "survey_id")).getAsJsonArray("questions"))
            if (i(q, "question_id") == questionId) return q.getAsJsonObject();
        return null;
    }

    private static void removeDevice(JsonObject user, String deviceUid) {
        JsonArray kept = new JsonArray();
        // The array is rebuilt without the matching entries and replaces the old one on the user.
        for (JsonElement d : user.getAsJsonArray("devices")) if (!s(d, "device_uid").equals(deviceUid)) kept.add(d);
        user.add("devices", kept);
    }

    /** A custom token shaped as a JWT (HS256 with a key of this server) whose payload "uid" is the user id. */
    private String newFirebaseToken(int uid) {
        // Layout is base64url(header).base64url(payload).base64url(HMAC-SHA256 of the first two
        // parts), without padding.
        long now = System.currentTimeMillis() / 1000L;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("uid", String.valueOf(uid));
        payload.addProperty("iat", now);
        // The token expires one hour after it is issued.
        payload.addProperty("exp", now + 3600);
        // A random 16-character jti makes two tokens for the same user in the same second differ.
        payload.addProperty("jti", hex(8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(gson.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
            // Recorded so firebaseToken(userId) returns exactly what the app last received.
            firebaseTokens.put(uid, token);
            return token;
        } catch (GeneralSecurityException e) {
            // Every Java platform must offer HmacSHA256, so this is not an expected path.
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so n bytes give 2n characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int i(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        // A missing or null field throws IllegalStateException, which a request turns into 400
        // through handle().
        if (v == null || v.isJsonNull()) throw new IllegalStateException("Falta el campo " + key);
        // getAsInt also accepts a numeric string such as "12"; other text throws
        // NumberFormatException, also 400.
        return v.getAsInt();
    }

    private static String s(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        // Missing or null fields read as the empty string, unlike i(), which throws.
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    // ------------------------------------------------------------------ replies and parsing

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        // Every success body has success true and a msg; handlers add their own fields to it.
        o.addProperty("success", true);
        o.addProperty("msg", msg);
        return o;
    }

    /** The app's error shape: {"success": false, "msg": ..., "error": {"code": ..., "msg": ...}}. */
    private Reply fail(int status, String code, String msg) {
        // The HTTP status and the body code are set separately; several handlers send status 200
        // with a failing code.
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("msg", msg);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("msg", msg);
        o.add("error", e);
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static String bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        // The "Bearer " prefix is matched without regard to case and is 7 characters long.
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = auth.substring(7).trim();
        // A header that is only "Bearer " gives null, the same as no token.
        return token.isEmpty() ? null : token;
    }

    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The type is chosen from the lower-cased extension; anything else is served as generic
        // bytes.
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        // "a=1&b&c=x%20y" gives a="1", b="" and c="x y"; empty pairs from "&&" are skipped and a
        // repeated key keeps its last value.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // URLDecoder also turns '+' into a space, as form encoding requires.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Splits a multipart/form-data body on its boundary; each part keeps its name, file name and bytes. */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        // The boundary may be quoted or not; without a boundary the body yields no parts.
        Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (m == null || !m.find()) return parts;
        // ISO-8859-1 maps each character to one byte, so the delimiter can be searched byte by
        // byte in binary data.
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" right after a delimiter marks the closing delimiter, which ends the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            // Part headers end at the first blank line; a part without one ends parsing.
            int headersEnd = indexOf(body, crlf2, start);
            if (headersEnd < 0) break;
            // A part with no following delimiter is incomplete and is dropped.
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            // Headers are decoded as UTF-8 so non-ASCII file names come through intact.
            String head = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            // The preceding ';' or space keeps this from matching the "name=" inside "filename=".
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            if (name.find()) p.name = name.group(1);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) p.filename = file.group(1);
            // The data runs from after the blank line to just before the CRLF that precedes the
            // next delimiter; a negative length becomes an empty part.
            int end = next - 2; // CRLF before the next delimiter
            p.data = new byte[Math.max(0, end - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, p.data, 0, p.data.length);
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the stream reports its end, collecting the whole body in memory.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
