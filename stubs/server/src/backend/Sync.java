// A stand-in for the app's own backend, which can't be had here: the sync of POST /api/v1/sync.
// It unpacks the client's zip (data.json and images), merges it into the account by id and
// fieldsDataVersion, applies pack deletions to the documents, turns NotProcessedDocuments into
// UnrecognizedDocuments (no recognition is possible here) and answers with a flat zip of the full
// data.json and the images the client lacks.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import backend.Store.Account;
import backend.Store.Json;

class Sync {

    private static final Gson GSON = new Gson();

    /** Returns the answer zip, or null when the request holds no readable data.json. */
    static byte[] sync(Account a, byte[] zip) throws IOException {
        Map<String, byte[]> entries = unzip(zip);
        byte[] json = entries.remove("data.json");
        if (json == null) return null;
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }

        // Images arrive as "<docId>_0.<ext>"; the client keeps the ones it sent.
        a.files.putAll(entries);

        Map<String, Integer> clientImageVersions = new HashMap<>();
        for (JsonObject doc : objects(data, "documents"))
            clientImageVersions.put(Json.string(doc, "id"), Json.integer(doc, "imageDataVersion", 1));

        merge(a, a.documents, data, "documents", "dateTimeDeleted");
        merge(a, a.packs, data, "documentPacks", "dateTimeDeletedUnix");
        removeDeletedPacks(a);
        merge(a, a.history, data, "historyRecords", null);
        if (data.has("profileData") && data.get("profileData").isJsonObject()) {
            JsonObject profile = data.getAsJsonObject("profileData");
            if (Json.integer(profile, "fieldsDataVersion", 0) > Json.integer(a.profile, "fieldsDataVersion", 0)) {
                a.profile = profile.deepCopy();
                Json.fillProfile(a.profile);
            }
        }

        // Stand-in for recognition: every unprocessed document comes back unrecognised.
        for (JsonObject doc : a.documents.values()) {
            if ("NotProcessedDocument".equals(Json.string(doc, "documentTypeSystemName"))
                    && Json.isNull(doc, "dateTimeDeleted")) {
                doc.addProperty("documentTypeSystemName", "UnrecognizedDocument");
                doc.addProperty("documentTypeDisplayName", "Прочие документы");
                int version = a.nextVersion();
                doc.addProperty("fieldsDataVersion", version);
                a.addUnrecognizedRecord(Json.string(doc, "id"), version);
            }
        }

        JsonObject answer = new JsonObject();
        answer.add("profileData", a.profile);
        int last = 0;
        for (JsonObject item : a.documents.values()) last = Math.max(last, Json.integer(item, "fieldsDataVersion", 0));
        for (JsonObject item : a.packs.values()) last = Math.max(last, Json.integer(item, "fieldsDataVersion", 0));
        answer.addProperty("lastSyncVersion", last);
        answer.addProperty("prevLastSyncVersion", Json.integer(data, "lastSyncVersion", 0));
        answer.add("documents", array(a.documents));
        answer.add("documentPacks", array(a.packs));
        answer.add("historyRecords", array(a.history));

        Map<String, byte[]> out = new LinkedHashMap<>();
        out.put("data.json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : a.files.entrySet()) {
            String name = file.getKey();
            int underscore = name.lastIndexOf('_');
            JsonObject doc = underscore < 0 ? null : a.documents.get(name.substring(0, underscore));
            if (doc == null || !Json.isNull(doc, "dateTimeDeleted") || entries.containsKey(name)) continue;
            Integer clientVersion = clientImageVersions.get(Json.string(doc, "id"));
            if (clientVersion != null && clientVersion >= Json.integer(doc, "imageDataVersion", 1)) continue;
            out.put(name, file.getValue());
        }
        return zip(out);
    }

    /**
     * Keyed by id: unknown items are inserted, the client's copy wins where its fieldsDataVersion
     * is higher, and a client's deletion is applied even at equal versions. Deleted items stay as
     * tombstones.
     */
    private static void merge(Account a, Map<String, JsonObject> server, JsonObject data, String key, String deletedField) {
        for (JsonObject item : objects(data, key)) {
            String id = Json.string(item, "id");
            if (id == null) continue;
            JsonObject stored = server.get(id);
            if (stored == null || Json.integer(item, "fieldsDataVersion", 0) > Json.integer(stored, "fieldsDataVersion", 0)) {
                JsonObject copy = item.deepCopy();
                if (key.equals("documents")) Json.fillDocument(copy);
                else if (key.equals("documentPacks")) Json.fillPack(copy);
                else Json.fillHistory(copy);
                server.put(id, copy);
            } else if (deletedField != null && !Json.isNull(item, deletedField) && Json.isNull(stored, deletedField)) {
                stored.add(deletedField, item.get(deletedField));
                stored.addProperty("fieldsDataVersion", a.nextVersion());
            }
        }
    }

    /**
     * Applies pack deletions to the documents as the app does locally: a deleted pack's id leaves
     * every document, a document left in no pack goes into the "other" pack, and each changed
     * document gets a new version (so the client's unversioned change is not answered back).
     */
    private static void removeDeletedPacks(Account a) {
        Set<String> deleted = new HashSet<>();
        String other = null;
        for (JsonObject pack : a.packs.values()) {
            if (!Json.isNull(pack, "dateTimeDeletedUnix")) deleted.add(Json.string(pack, "id"));
            else if (Json.bool(pack, "isOther")) other = Json.string(pack, "id");
        }
        for (JsonObject doc : a.documents.values()) {
            if (!Json.isNull(doc, "dateTimeDeleted")) continue;
            JsonArray ids = doc.getAsJsonArray("documentPackIds");
            boolean changed = false;
            for (Iterator<JsonElement> it = ids.iterator(); it.hasNext(); ) {
                if (deleted.contains(it.next().getAsString())) {
                    it.remove();
                    changed = true;
                }
            }
            if (!changed) continue;
            if (ids.size() == 0 && other != null) ids.add(other);
            doc.addProperty("fieldsDataVersion", a.nextVersion());
        }
    }

    private static Iterable<JsonObject> objects(JsonObject data, String key) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        JsonElement e = data.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement item : e.getAsJsonArray())
                if (item.isJsonObject()) list.add(item.getAsJsonObject());
        return list;
    }

    private static JsonArray array(Map<String, JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items.values()) array.add(item);
        return array;
    }

    /** Flat entries: any folder in an entry's name is dropped. */
    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = entry.getName().replace('\\', '/');
                name = name.substring(name.lastIndexOf('/') + 1);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                entries.put(name, bytes.toByteArray());
            }
        }
        return entries;
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
