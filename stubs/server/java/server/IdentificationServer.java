/*
 * Stand-in for the identification server, which cannot be had here: a small working replacement
 * that serves every endpoint the SDK calls, on this machine. It keeps each session's state in
 * memory, keyed by auth token; the tokens it knows, the partners behind them, the document types
 * and the geo-IP country come from server-data.json beside it.
 *
 * The identity decision is a plain rule: once processing was started, the result is FINISHED and
 *  - DENIED, when a step of the chosen document type has no uploaded image (a PNG or JPEG): those
 *    steps come back as retake steps (false), the others as true;
 *  - SUSPECTED, when every step is in but the partner asks for a liveness check and none arrived;
 *  - APPROVED otherwise.
 * Before processing was started the result is PROCESSING.
 *
 * Document readings from the scanning module arrive encrypted with the Vigenere cipher under the
 * key est + salt + token (est is a one-time key the server hands out); the server decrypts and
 * keeps them.
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=server.IdentificationServer
 *   -Dexec.classpathScope=test [-Dexec.args="PORT"]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IdentificationServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String DATA_FILE = "stubs/server/server-data.json";

    /** What the server knows of one session. */
    public static class Session {
        public final String token;
        public final String partner;
        public boolean started;
        public String platform;
        public String country;
        public String documentType;
        public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
        public final Map<String, byte[]> recordings = new ConcurrentHashMap<>();
        public final Map<String, String> pendingKeys = new ConcurrentHashMap<>();
        public final List<String> documentReadings = new java.util.concurrent.CopyOnWriteArrayList<>();
        public JsonObject livenessCheck;
        public boolean processing;
        public int attemptsLeft;

        Session(String token, String partner, int attempts) {
            this.token = token;
            this.partner = partner;
            this.attemptsLeft = attempts;
        }
    }

    private final JsonObject data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> readingKeys = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    public IdentificationServer(int port, Path dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        int attempts = data.get("attempts").getAsInt();
        for (Map.Entry<String, JsonElement> token : data.getAsJsonObject("tokens").entrySet()) {
            sessions.put(token.getKey(), new Session(token.getKey(), token.getValue().getAsString(), attempts));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public IdentificationServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Session session(String token) {
        return sessions.get(token);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        IdentificationServer server = new IdentificationServer(port, Paths.get(DATA_FILE)).start();
        System.out.println("Identification server listening on " + server.getBaseUrl());
    }

    static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body instanceof String ? (String) body : new Gson().toJson(body));
    }

    private static Reply error(int code, String identifier, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("identifier", identifier);
        body.addProperty("message", message);
        return new Reply(code, body.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            reply = route(exchange, body);
        } catch (RuntimeException e) {
            reply = error(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        if (path.equals("other/geoip-country")) {
            JsonObject country = new JsonObject();
            country.addProperty("country", data.get("geoIpCountry").getAsString());
            return ok(country);
        }
        if (path.equals("document/list")) {
            Session session = sessions.get(query(exchange, "authToken"));
            return session == null ? unknownToken() : ok(data.getAsJsonArray("documentTypes"));
        }
        if (path.equals("document-reading/key")) {
            String est = UUID.randomUUID().toString().substring(0, 8);
            readingKeys.add(est);
            JsonObject key = new JsonObject();
            key.addProperty("est", est);
            return ok(key);
        }
        if (path.startsWith("document-reading/")) {
            Session session = sessions.get(query(exchange, "authToken"));
            if (session == null) {
                return unknownToken();
            }
            if (path.equals("document-reading/templates")) {
                JsonElement templates = data.getAsJsonObject("docTemplates").get(query(exchange, "country"));
                return ok(templates == null ? new JsonArray() : templates);
            }
            String est = query(exchange, "est");
            if (!path.equals("document-reading/upload") || est == null || !readingKeys.remove(est)) {
                return error(400, "DOCUMENT_READING_REFUSED", "No such reading key");
            }
            session.documentReadings.add(decrypt(new String(body, StandardCharsets.UTF_8), est + data.get("docReadingSalt").getAsString() + session.token));
            return ok("{}");
        }
        if (path.startsWith("upload/") || path.startsWith("recording/")) {
            return receiveUpload(path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        JsonObject request = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        Session session = sessions.get(string(request, "authToken"));
        if (session == null) {
            return unknownToken();
        }
        switch (path) {
            case "token/start-session":
                session.started = true;
                return ok("{}");
            case "partner/info":
                return ok(data.getAsJsonObject("partners").get(session.partner));
            case "identification/set/platform":
                session.platform = string(request, "platform");
                return ok(request);
            case "identification/set/country":
                session.country = string(request, "country");
                return ok("{}");
            case "liveliness/verify":
                session.livenessCheck = request;
                return ok("{}");
            case "identification/start-process":
                session.processing = true;
                session.attemptsLeft = Math.max(0, session.attemptsLeft - 1);
                return ok("{}");
            case "identification/get/result":
                return ok(result(session));
            default:
                break;
        }
        if (!session.started) {
            return error(409, "SESSION_NOT_STARTED", "Start the session first");
        }
        switch (path) {
            case "document/set":
                String type = string(request, "documentType");
                if (steps(type) == null) {
                    return error(400, "DOCUMENT_TYPE_UNKNOWN", "Unknown document type " + type);
                }
                session.documentType = type;
                session.uploads.clear();
                return ok("{}");
            case "storage/url/stream":
            case "storage/url/upload":
                return ok(uploadUrl(session, "upload", string(request, "step")));
            case "storage/url/videozip":
                return ok(uploadUrl(session, "recording", string(request, "step")));
            case "storage/store/stream":
            case "storage/store/upload":
                session.uploads.put(string(request, "step"), Base64.getMimeDecoder().decode(string(request, "image")));
                return ok("{}");
            default:
                return error(404, "NOT_FOUND", "No endpoint " + path);
        }
    }

    private Reply unknownToken() {
        return error(401, "AUTH_TOKEN_INVALID", "The auth token is not known");
    }

    private JsonObject uploadUrl(Session session, String kind, String step) {
        String key = kind + "/" + session.token + "/" + step;
        String signature = UUID.randomUUID().toString();
        session.pendingKeys.put(key, signature);
        JsonObject fields = new JsonObject();
        fields.addProperty("key", key);
        fields.addProperty("AWSAccessKeyId", "local");
        fields.addProperty("signature", signature);
        fields.addProperty("policy", kind);
        JsonObject answer = new JsonObject();
        answer.addProperty("url", "http://127.0.0.1:" + getPort() + "/" + key);
        answer.add("fields", fields);
        return answer;
    }

    /** Stores a multipart upload to a URL that uploadUrl handed out, when its key and signature match. */
    private Reply receiveUpload(String path, String contentType, byte[] body) {
        String[] parts = path.split("/");
        Session session = parts.length == 3 ? sessions.get(parts[1]) : null;
        if (session == null) {
            return error(403, "UPLOAD_REFUSED", "No such upload URL");
        }
        Map<String, byte[]> form = multipart(contentType, body);
        String key = text(form.get("key"));
        String signature = session.pendingKeys.get(path);
        if (!path.equals(key) || signature == null || !signature.equals(text(form.get("signature"))) || form.get("file") == null) {
            return error(403, "UPLOAD_REFUSED", "The upload does not match its URL");
        }
        session.pendingKeys.remove(path);
        (parts[0].equals("upload") ? session.uploads : session.recordings).put(parts[2], form.get("file"));
        return ok("{}");
    }

    private JsonObject result(Session session) {
        JsonObject result = new JsonObject();
        result.addProperty("attemptsLeft", String.valueOf(session.attemptsLeft));
        if (!session.processing) {
            result.addProperty("processingStatus", "PROCESSING");
            return result;
        }
        result.addProperty("processingStatus", "FINISHED");
        JsonObject partner = data.getAsJsonObject("partners").getAsJsonObject(session.partner);
        List<String> steps = session.documentType == null ? List.of() : steps(session.documentType);
        JsonObject retake = new JsonObject();
        boolean allIn = session.documentType != null;
        for (String step : steps) {
            boolean in = isImage(session.uploads.get(step));
            allIn &= in;
            retake.addProperty(step, in);
        }
        boolean livenessMissing = partner.get("zoomLiveliness").getAsBoolean() && steps.contains("FACE") && session.livenessCheck == null;
        String status = !allIn ? "DENIED" : livenessMissing ? "SUSPECTED" : "APPROVED";
        result.addProperty("identificationStatus", status);
        result.addProperty("documentSupported", String.valueOf(session.documentType != null));
        result.addProperty("countryMatch", String.valueOf(session.country != null));
        result.addProperty("zoomLiveliness", String.valueOf(session.livenessCheck != null));
        result.add("retakeSteps", retake);
        if (!status.equals("APPROVED")) {
            String text = !allIn ? "Some photos are missing or unreadable." : "The liveness check is missing.";
            JsonObject message = new JsonObject();
            for (String language : new String[]{"en", "lt", "ru", "pl"}) {
                message.addProperty(language, text);
            }
            result.add("errorMessage", message);
        }
        return result;
    }

    private List<String> steps(String documentType) {
        for (JsonElement type : data.getAsJsonArray("documentTypes")) {
            if (type.getAsJsonObject().get("type").getAsString().equals(documentType)) {
                JsonArray steps = type.getAsJsonObject().getAsJsonArray("steps");
                return new Gson().fromJson(steps, List.class);
            }
        }
        return null;
    }

    /** Undoes the SDK's Vigenere cipher over the printable ASCII characters. */
    static String decrypt(String text, String key) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int shift = Math.floorMod(key.charAt(i % key.length()) - ' ', 95);
            out.append(c >= ' ' && c <= '~' ? (char) (' ' + Math.floorMod(c - ' ' - shift, 95)) : c);
        }
        return out.toString();
    }

    public static boolean isImage(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return false;
        }
        boolean png = (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean jpeg = (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        return png || jpeg;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        byte[] content = new byte[body.length + 2];
        content[0] = '\r';
        content[1] = '\n';
        System.arraycopy(body, 0, content, 2, body.length);
        int start = indexOf(content, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(content, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(content, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            String headers = new String(content, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] value = new byte[next - headersEnd - 4];
                System.arraycopy(content, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
