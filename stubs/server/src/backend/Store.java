// A stand-in for the app's own backend, which can't be had here: the in-memory store of
// accounts, sessions, one-time SMS codes and each account's data (profile, documents, packs,
// history records, files, uploads, reports, feedbacks, push tokens).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    /** A file part received by `documents` or `v1/pdf`, with the text parts sent beside it. */
    public static class Upload {
        public final String endpoint;
        public final String fileName;
        public final String contentType;
        public final byte[] data;
        public final Map<String, String> params;

        Upload(String endpoint, String fileName, String contentType, byte[] data, Map<String, String> params) {
            this.endpoint = endpoint;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
            this.params = params;
        }
    }

    public static class Account {
        String phone;          // digits only, null for demo and social accounts
        String password;
        String googleId;
        String vkontakteId;
        String facebookId;
        JsonObject profile;
        final Map<String, JsonObject> documents = new LinkedHashMap<>();
        final Map<String, JsonObject> packs = new LinkedHashMap<>();
        final Map<String, JsonObject> history = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();   // "<docId>_<n>.<ext>" -> bytes
        final List<Upload> uploads = new ArrayList<>();
        final List<JsonObject> reports = new ArrayList<>();
        final List<String> feedbacks = new ArrayList<>();
        final List<String> pushTokens = new ArrayList<>();

        public String phone() { return phone; }
        public JsonObject profile() { return profile; }
        public List<JsonObject> documents() { return new ArrayList<>(documents.values()); }
        public JsonObject document(String id) { return documents.get(id); }
        public List<JsonObject> packs() { return new ArrayList<>(packs.values()); }
        public List<JsonObject> history() { return new ArrayList<>(history.values()); }
        public Map<String, byte[]> files() { return Collections.unmodifiableMap(files); }
        public List<Upload> uploads() { return Collections.unmodifiableList(uploads); }
        public List<JsonObject> reports() { return Collections.unmodifiableList(reports); }
        public List<String> feedbacks() { return Collections.unmodifiableList(feedbacks); }
        public List<String> pushTokens() { return Collections.unmodifiableList(pushTokens); }

        /**
         * Stands in for recognition, for tests: a recognised document (with its image, when given)
         * that the next sync hands to the app. The document gets the next version. Call it while no
         * request is under way.
         */
        public void putDocument(JsonObject document, String fileName, byte[] data) {
            document.addProperty("fieldsDataVersion", nextVersion());
            documents.put(Json.string(document, "id"), document);
            if (fileName != null) files.put(fileName, data);
        }

        /** For tests: a history record the next sync hands to the app. */
        public void putHistoryRecord(JsonObject record) {
            history.put(Json.string(record, "id"), record);
        }

        /**
         * Highest fieldsDataVersion over profile, documents and packs, as the app counts it (so a
         * history record the app marks read gets a version above the server's copy).
         */
        int maxVersion() {
            int max = profile == null ? 0 : Json.integer(profile, "fieldsDataVersion", 0);
            List<JsonObject> items = new ArrayList<>(documents.values());
            items.addAll(packs.values());
            for (JsonObject item : items)
                max = Math.max(max, Json.integer(item, "fieldsDataVersion", 0));
            return max;
        }

        int nextVersion() {
            return maxVersion() + 1;
        }

        /** The active pack that is not deleted, else the "other" pack. */
        String activePackId() {
            String other = null;
            for (JsonObject pack : packs.values()) {
                if (!Json.isNull(pack, "dateTimeDeletedUnix")) continue;
                if (Json.bool(pack, "isActive")) return Json.string(pack, "id");
                if (Json.bool(pack, "isOther")) other = Json.string(pack, "id");
            }
            return other;
        }

        /** An unrecognised document record pointing at the document, at the document's version. */
        void addUnrecognizedRecord(String documentId, int version) {
            JsonObject record = new JsonObject();
            record.addProperty("id", newId());
            record.addProperty("documentId", documentId);
            record.addProperty("text", "Документ не распознан");
            record.addProperty("type", "DocumentUnrecognizedActivityLogRecord");
            record.addProperty("hasBeenRead", false);
            record.addProperty("reminderAvailable", false);
            record.addProperty("fieldsDataVersion", version);
            record.addProperty("dateTimeCreatedUtc", System.currentTimeMillis());
            record.addProperty("reminderAvailableText", "");
            JsonArray ids = new JsonArray();
            ids.add(documentId);
            record.add("documentIdList", ids);
            history.put(Json.string(record, "id"), record);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();    // phone digits -> last code sent

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    Account byPhone(String digits) {
        for (Account a : accounts)
            if (digits.equals(a.phone)) return a;
        return null;
    }

    /** A new account with its profile, a personal pack and an "other" pack, all at version 1. */
    Account create(String fullName, String email, String phone, String password) {
        Account a = new Account();
        a.phone = phone;
        a.password = password;
        a.profile = new JsonObject();
        a.profile.addProperty("fullName", fullName);
        a.profile.addProperty("email", email == null || email.isEmpty() ? null : email);
        a.profile.addProperty("phoneNumber", phone == null ? null : "+" + phone);
        a.profile.addProperty("fieldsDataVersion", 1);
        a.profile.addProperty("notifyAboutNewBackgroundDocuments", true);
        addPack(a, "Личные документы", true, false);
        addPack(a, "Прочие документы", false, true);
        accounts.add(a);
        return a;
    }

    private static void addPack(Account a, String name, boolean personal, boolean other) {
        JsonObject pack = new JsonObject();
        pack.addProperty("id", newId());
        pack.addProperty("name", name);
        pack.addProperty("dateTimeCreatedUtc", System.currentTimeMillis());
        pack.addProperty("isActive", false);
        pack.addProperty("isDeletable", false);
        pack.addProperty("isOther", other);
        pack.addProperty("isPersonal", personal);
        pack.addProperty("fieldsDataVersion", 1);
        a.packs.put(Json.string(pack, "id"), pack);
    }

    String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        return token;
    }

    /** "Sends" a one-time code: prints it and remembers it for the phone. */
    String sendCode(String digits) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        codes.put(digits, code);
        System.out.println("SMS to +" + digits + ": code " + code);
        return code;
    }

    boolean codeMatches(String digits, String code) {
        return code != null && code.equals(codes.get(digits));
    }

    /** Documents stored from an upload: an UnrecognizedDocument with its file and history record. */
    String addUploadedDocument(Account a, String fileName, String ext, byte[] data, boolean background) {
        String id = newId();
        String packId = a.activePackId();
        JsonObject doc = new JsonObject();
        doc.addProperty("id", id);
        doc.addProperty("shortId", id.substring(0, 8));
        doc.addProperty("documentsPackId", packId);
        doc.addProperty("documentTypeSystemName", "UnrecognizedDocument");
        doc.addProperty("documentTypeDisplayName", "Прочие документы");
        doc.addProperty("dateTimeCreatedUtc", System.currentTimeMillis());
        doc.addProperty("documentName", fileName);
        doc.addProperty("isBackground", background);
        JsonArray packIds = new JsonArray();
        if (packId != null) packIds.add(packId);
        doc.add("documentPackIds", packIds);
        int version = a.nextVersion();
        doc.addProperty("fieldsDataVersion", version);
        Json.fillDocument(doc);
        a.documents.put(id, doc);
        a.files.put(id + "_0." + ext, data);
        a.addUnrecognizedRecord(id, version);
        return id;
    }

    /** Small helpers over Gson's tree and the defaults the app's classes would have. */
    static class Json {
        static boolean isNull(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull();
        }

        static String string(JsonObject o, String key) {
            return isNull(o, key) ? null : o.get(key).getAsString();
        }

        static int integer(JsonObject o, String key, int dflt) {
            try {
                return isNull(o, key) ? dflt : o.get(key).getAsInt();
            } catch (RuntimeException e) {
                return dflt;
            }
        }

        static boolean bool(JsonObject o, String key) {
            return !isNull(o, key) && o.get(key).getAsBoolean();
        }

        private static void dflt(JsonObject o, String key, Object value) {
            if (!isNull(o, key)) return;
            if (value instanceof String) o.addProperty(key, (String) value);
            else if (value instanceof Number) o.addProperty(key, (Number) value);
            else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
            else o.add(key, new JsonArray());
        }

        /** The non-null fields of UnknownDocument, with its constructor's defaults. */
        static void fillDocument(JsonObject d) {
            dflt(d, "shortId", "");
            dflt(d, "documentTypeSystemName", "UnrecognizedDocument");
            dflt(d, "documentTypeDisplayName", "Прочие документы");
            dflt(d, "dateTimeCreatedUtc", System.currentTimeMillis());
            dflt(d, "isWasRead", false);
            dflt(d, "documentPackIds", null);
            dflt(d, "dateTimeLastViewed", -1L);
            dflt(d, "reminderAvailable", true);
            dflt(d, "fieldsDataVersion", 1);
            dflt(d, "imageDataVersion", 1);
            dflt(d, "filledAutomatically", false);
            dflt(d, "isChangedByUser", false);
            dflt(d, "isBackground", false);
        }

        /** DocumentPack's non-null fields. */
        static void fillPack(JsonObject p) {
            dflt(p, "name", "");
            dflt(p, "dateTimeCreatedUtc", System.currentTimeMillis());
            dflt(p, "isActive", false);
            dflt(p, "isDeletable", true);
            dflt(p, "isOther", false);
            dflt(p, "isPersonal", false);
            dflt(p, "fieldsDataVersion", 1);
        }

        /** HistoryRecord's non-null fields. */
        static void fillHistory(JsonObject h) {
            dflt(h, "documentId", "");
            dflt(h, "text", "");
            dflt(h, "type", "");
            dflt(h, "hasBeenRead", false);
            dflt(h, "reminderAvailable", false);
            dflt(h, "fieldsDataVersion", 1);
            dflt(h, "dateTimeCreatedUtc", System.currentTimeMillis());
            dflt(h, "reminderAvailableText", "");
            dflt(h, "documentIdList", null);
        }

        /** ProfileData's non-null fields. */
        static void fillProfile(JsonObject p) {
            dflt(p, "fullName", "");
            dflt(p, "fieldsDataVersion", 1);
            dflt(p, "notifyAboutNewBackgroundDocuments", true);
        }
    }
}
