// A stand-in for the app's own backend, which can't be had here: a small HTTP server (JDK
// HttpServer + Gson) answering every /api/ endpoint the app calls, with its state in memory.
// SMS codes are printed instead of sent; social tokens are taken as the identity.
// Run: java -cp <classes>:gson-2.8.6.jar backend.BackendServer [port]   (127.0.0.1, 8080 by default)
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.Store.Account;

public class BackendServer {

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.url());
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** A user error (400), an auth failure (401) or a server error (500), answered as the app's ServerError. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store = new Store();
    private int updateWindowType = 0;
    private String updateText = "";
    private String serverVersion = "1.0.0";
    private final java.util.Set<String> failingUploads = new java.util.HashSet<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- read access and settings for tests ----

    public synchronized String lastSmsCode(String phone) {
        return store.codes.get(Store.digits(phone));
    }

    public synchronized Account accountByPhone(String phone) {
        return store.byPhone(Store.digits(phone));
    }

    public synchronized Account accountByToken(String token) {
        return store.sessions.get(token);
    }

    public synchronized void setUpdate(int windowType, String text) {
        updateWindowType = windowType;
        updateText = text;
    }

    public synchronized void setServerVersion(String version) {
        serverVersion = version;
    }

    /** The next upload of a file of this name fails with a server error, as a broken upload would. */
    public synchronized void failNextUpload(String fileName) {
        failingUploads.add(fileName);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (ApiError e) {
            reply = error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "Внутренняя ошибка сервера");
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/")) throw new ApiError(404, "Не найдено");
        // Trailing spaces ("unlink%20") and slashes ("v1/update/") don't matter.
        path = path.substring(5).trim().replaceAll("/+$", "").trim();
        String route = ex.getRequestMethod() + " " + path;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());

        switch (route) {
            case "POST v1/account/users": return register(q);
            case "POST authenticate": return authenticate(q);
            case "POST confirm": return confirm(q);
            case "GET v1/account/verify-user": return recoveryCode(q);
            case "POST v1/account/verify-user": return checkRecoveryCode(q);
            case "POST v1/account/restore-password": return restorePassword(q);
            case "POST v1/account/demo-users":
                return token(store.create("Демо-пользователь", null, null, null));
            case "POST v1/auth/facebook": return social("facebook", q.get("token"));
            case "POST v1/auth/vk": return social("vk", q.get("token"));
            case "POST v1/auth/google": return social("google", q.get("googleToken"));
            default: break;
        }

        Account a = authorize(ex);
        switch (route) {
            case "POST documents": return upload(a, ex, "documents", "data");
            case "POST v1/pdf": return upload(a, ex, "v1/pdf", "file");
            case "GET v1/account/links": {
                JsonObject links = new JsonObject();
                links.addProperty("googleId", a.googleId);
                links.addProperty("vkontakteId", a.vkontakteId);
                links.addProperty("facebookId", a.facebookId);
                return json(links);
            }
            case "POST v1/auth/vk/link": return link(a, "vk", q.get("token"));
            case "POST v1/auth/facebook/link": return link(a, "facebook", q.get("token"));
            case "POST v1/auth/google/link": return link(a, "google", q.get("token"));
            case "POST v1/auth/vk/unlink": return link(a, "vk", null);
            case "POST v1/auth/facebook/unlink": return link(a, "facebook", null);
            case "POST v1/auth/google/unlink": return link(a, "google", null);
            case "POST v1/feedbacks":
                a.feedbacks.add(required(q, "message"));
                return ok();
            case "POST expanse-reports": {
                JsonElement report;
                try {
                    report = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    report = null;
                }
                if (report == null || !report.isJsonObject()) throw new ApiError(400, "Неверные данные отчёта");
                a.reports.add(report.getAsJsonObject());
                return ok();
            }
            case "GET v1/update": {
                JsonObject update = new JsonObject();
                update.addProperty("text", updateText);
                update.addProperty("windowType", updateWindowType);
                return json(update);
            }
            case "GET v1/update/server/version": return json(new JsonPrimitive(serverVersion));
            case "GET v1/account/verify-phone": {
                String phone = phone(q);
                Account owner = store.byPhone(phone);
                if (owner != null && owner != a) throw new ApiError(400, "Этот номер телефона уже используется");
                store.sendCode(phone);
                return ok();
            }
            case "POST v1/account/change-phone": {
                String phone = phone(q);
                Account owner = store.byPhone(phone);
                if (owner != null && owner != a) throw new ApiError(400, "Этот номер телефона уже используется");
                if (!store.codeMatches(phone, q.get("code"))) throw new ApiError(400, "Неверный код подтверждения");
                store.codes.remove(phone);
                a.phone = phone;
                a.profile.addProperty("phoneNumber", "+" + phone);
                a.profile.addProperty("fieldsDataVersion", a.nextVersion());
                return ok();
            }
            case "POST v1/account/change-password": {
                String old = q.get("old");
                if (old == null || !old.equals(a.password == null ? "" : a.password))
                    throw new ApiError(400, "Неверный текущий пароль");
                a.password = required(q, "new");
                return ok();
            }
            case "POST firebase/tokens": {
                String token = required(q, "token");
                if (!a.pushTokens.contains(token)) a.pushTokens.add(token);
                return ok();
            }
            case "POST v1/sync": {
                Multipart.Part part = Multipart.find(parts(ex), "data");
                byte[] zip = part == null ? null : Sync.sync(a, part.data);
                if (zip == null) throw new ApiError(400, "Нет данных для синхронизации");
                return new Reply(200, "application/zip", zip);
            }
            default:
                throw new ApiError(404, "Не найдено");
        }
    }

    // ---- accounts ----

    private Reply register(Map<String, String> q) {
        String fullName = required(q, "fullName");
        String phone = phone(q);
        String password = required(q, "password");
        if (store.byPhone(phone) != null)
            throw new ApiError(400, "Пользователь с таким номером телефона уже зарегистрирован");
        store.create(fullName, q.get("email"), phone, password);
        store.sendCode(phone);
        return ok();
    }

    private Account checkPassword(Map<String, String> q) {
        Account a = store.byPhone(phone(q));
        if (a == null || a.password == null || !a.password.equals(q.get("password")))
            throw new ApiError(400, "Неверный номер телефона или пароль");
        return a;
    }

    private Reply authenticate(Map<String, String> q) {
        store.sendCode(checkPassword(q).phone);
        return ok();
    }

    private Reply confirm(Map<String, String> q) {
        Account a = checkPassword(q);
        if (!store.codeMatches(a.phone, q.get("ConfirmationCode")))
            throw new ApiError(400, "Неверный код подтверждения");
        store.codes.remove(a.phone);
        return token(a);
    }

    private Reply recoveryCode(Map<String, String> q) {
        String phone = phone(q);
        if (store.byPhone(phone) == null)
            throw new ApiError(400, "Пользователь с таким номером телефона не найден");
        store.sendCode(phone);
        return ok();
    }

    /** The code stays valid for restore-password. */
    private Reply checkRecoveryCode(Map<String, String> q) {
        String phone = phone(q);
        if (store.byPhone(phone) == null || !store.codeMatches(phone, q.get("code")))
            throw new ApiError(400, "Неверный код подтверждения");
        return ok();
    }

    private Reply restorePassword(Map<String, String> q) {
        checkRecoveryCode(q);
        String phone = phone(q);
        store.byPhone(phone).password = required(q, "password");
        store.codes.remove(phone);
        return ok();
    }

    /** Stand-in for the provider's check: the token itself is the identity. */
    private Reply social(String provider, String token) {
        if (token == null || token.isEmpty()) throw new ApiError(400, "Не передан токен");
        for (Account a : store.accounts)
            if (token.equals(linkOf(a, provider))) return token(a);
        Account a = store.create("Пользователь", null, null, null);
        setLink(a, provider, token);
        return token(a);
    }

    private Reply link(Account a, String provider, String token) {
        if (token != null) {
            if (token.isEmpty()) throw new ApiError(400, "Не передан токен");
            for (Account other : store.accounts)
                if (other != a && token.equals(linkOf(other, provider)))
                    throw new ApiError(400, "Этот аккаунт уже привязан к другому пользователю");
        }
        setLink(a, provider, token);
        return ok();
    }

    private static String linkOf(Account a, String provider) {
        return provider.equals("vk") ? a.vkontakteId : provider.equals("facebook") ? a.facebookId : a.googleId;
    }

    private static void setLink(Account a, String provider, String id) {
        if (provider.equals("vk")) a.vkontakteId = id;
        else if (provider.equals("facebook")) a.facebookId = id;
        else a.googleId = id;
    }

    private Reply token(Account a) {
        JsonObject auth = new JsonObject();
        auth.addProperty("accessToken", store.newToken(a));
        return json(auth);
    }

    private Account authorize(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("(?i)^Bearer\\s+", "").trim();
        Account a = store.sessions.get(token);
        if (a == null) throw new ApiError(401, "Требуется авторизация");
        return a;
    }

    // ---- uploads ----

    private Reply upload(Account a, HttpExchange ex, String endpoint, String fileField) throws IOException {
        List<Multipart.Part> parts = parts(ex);
        Multipart.Part file = Multipart.find(parts, fileField);
        if (file == null) throw new ApiError(400, "Файл не передан");
        if (failingUploads.remove(file.fileName)) throw new ApiError(500, "Загрузка прервана");
        Map<String, String> params = new LinkedHashMap<>();
        for (Multipart.Part p : parts)
            if (p != file && p.fileName == null) params.put(p.name, p.text());
        a.uploads.add(new Store.Upload(endpoint, file.fileName, file.contentType, file.data, params));
        JsonObject result = new JsonObject();
        // Nothing is recognised here, so a "add only if recognised" upload adds no document.
        if (!"true".equals(params.get("addOnlyIfRecognized"))) {
            String ext = extension(file.fileName, file.contentType, endpoint.equals("v1/pdf") ? "pdf" : "jpg");
            result.addProperty("id", store.addUploadedDocument(a, file.fileName, ext, file.data,
                    "true".equals(params.get("background"))));
        }
        return json(result);
    }

    private static String extension(String fileName, String contentType, String dflt) {
        if (contentType != null) {
            String type = contentType.toLowerCase();
            if (type.contains("pdf")) return "pdf";
            if (type.contains("png")) return "png";
            if (type.contains("webp")) return "webp";
            if (type.contains("gif")) return "gif";
            if (type.contains("jpeg") || type.contains("jpg")) return "jpg";
        }
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            String ext = fileName.substring(dot + 1).toLowerCase();
            if (ext.matches("[a-z0-9]{1,5}")) return ext;
        }
        return dflt;
    }

    // ---- helpers ----

    private static String required(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.trim().isEmpty()) throw new ApiError(400, "Заполните все обязательные поля");
        return value;
    }

    private static String phone(Map<String, String> q) {
        String digits = Store.digits(q.get("phoneNumber"));
        if (digits.isEmpty()) throw new ApiError(400, "Укажите номер телефона");
        return digits;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static List<Multipart.Part> parts(HttpExchange ex) throws IOException {
        return Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
    }

    private static Reply json(JsonElement body) {
        return new Reply(200, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() {
        return json(new JsonObject());
    }

    private static Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("title", status == 401 ? "Unauthorized" : status == 404 ? "Not Found"
                : status == 500 ? "Internal Server Error" : "Bad Request");
        error.addProperty("status", status);
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(message);
        error.add("errors", errors);
        return new Reply(status, JSON, GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
    }
}
