/*
 * Imports notes from a Google Keep JSON record, a QKeeper backup JSON, or a ZIP archive holding
 * such files with their attachments, and exports notes as a QKeeper backup JSON. readDetailed
 * peeks at the first bytes to choose the ZIP or plain JSON path. Both paths hand each JSON
 * document to parseJson, which fills one shared Result with notes, warnings and the merged label
 * registry. ZIP entries are all read into memory first, under per-entry and total size caps, so
 * that attachment paths inside Keep records can be resolved against them.
 */
package ru.syvofen.qkeeper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImportExport {
    /**
     * MAX_ENTRIES caps archive entries (directories included) and the running note count.
     * MAX_TOTAL caps the summed size of ZIP entries and the exported backup, and MAX_JSON has the
     * same value, so an exported backup never exceeds what a plain JSON import accepts.
     */
    static final int MAX_ENTRIES = 5_000;
    static final int MAX_ATTACHMENT = 8 * 1024 * 1024;
    static final int MAX_TOTAL = NoteStore.MAX_PLAIN_BYTES + 4096;
    static final int MAX_JSON = NoteStore.MAX_PLAIN_BYTES + 4096;

    /**
     * One Result collects output from every JSON document in an archive. nativeBackup records that
     * a QKeeper backup was seen, so an empty backup still counts as a successful import.
     */
    public static final class Result {
        public final List<Note> notes = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public JSONObject labelRegistry = new JSONObject();
        public boolean nativeBackup;
    }

    private ImportExport() {}

    public static List<Note> read(InputStream source, String name) throws Exception {
        return readDetailed(source, name).notes;
    }

    public static Result readDetailed(InputStream source, String name) throws Exception {
        // Four bytes of pushback let the signature be peeked and returned, so whichever path is
        // chosen reads the stream from its first byte.
        PushbackInputStream input = new PushbackInputStream(source, 4);
        byte[] signature = new byte[4];
        int read = input.read(signature);
        // On an empty stream read is -1 and nothing is pushed back. readLimited then returns no
        // bytes and parseJson fails on the empty text.
        if (read > 0) input.unread(signature, 0, read);
        // ZIP archives start with the "PK" signature
        if (read == 4 && signature[0] == 'P' && signature[1] == 'K') return readZip(input);
        byte[] data = readLimited(input, MAX_JSON);
        Result result = new Result();
        // A lone JSON file has no companion entries, so the map is empty and every attachment it
        // names ends up as a warning.
        parseJson(new String(data, StandardCharsets.UTF_8), name == null ? "note.json" : name,
                new HashMap<>(), result);
        if (result.notes.isEmpty() && !result.nativeBackup) {
            throw new IOException("В файле нет заметок Google Keep или резервной копии QKeeper");
        }
        return result;
    }

    private static Result readZip(InputStream source) throws Exception {
        // Insertion order keeps JSON files parsed, and notes appended, in archive order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int total = 0;
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(source, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++count > MAX_ENTRIES) throw new IOException("В архиве слишком много файлов");
                // The path is validated before the directory check, so an unsafe directory name
                // also aborts the import.
                String name = safeName(entry.getName());
                if (entry.isDirectory()) continue;
                if (entries.containsKey(name)) {
                    throw new IOException("В архиве повторяется имя файла");
                }
                // The limit is the smaller of the remaining total budget and the per-type cap.
                // Example: with 1000 bytes of budget left, a .png gets min(1000, 8 MiB) = 1000, so
                // a 1001-byte image fails inside readLimited.
                int allowed = Math.min(MAX_TOTAL - total, name.toLowerCase(Locale.ROOT).endsWith(".json") ? MAX_JSON : MAX_ATTACHMENT);
                if (allowed <= 0) throw new IOException("Архив превышает лимит памяти устройства");
                // ZipInputStream reports end of stream at the end of the current entry, so only
                // this entry's bytes are read.
                byte[] data = readLimited(zip, allowed);
                total += data.length;
                entries.put(name, data);
                zip.closeEntry();
            }
        }
        Result result = new Result();
        for (Map.Entry<String, byte[]> item : entries.entrySet()) {
            // The lowercased name is used only for the extension test. The original key goes to
            // parseJson so that attachment lookups keep their case.
            String name = item.getKey().toLowerCase(Locale.ROOT);
            if (!name.endsWith(".json")) continue;
            String content = new String(item.getValue(), StandardCharsets.UTF_8);
            JSONObject object;
            // A malformed .json entry aborts the whole import. Well-formed JSON that is neither a
            // Keep record nor a backup is skipped silently.
            try { object = new JSONObject(stripBom(content)); }
            catch (JSONException cause) { throw new IOException("Повреждённый JSON в архиве: " + item.getKey(), cause); }
            if (isKeep(object) || isBackup(object)) parseJson(content, item.getKey(), entries, result);
        }
        if (result.notes.isEmpty() && !result.nativeBackup) {
            throw new IOException("В архиве нет заметок Google Keep или QKeeper");
        }
        return result;
    }

    /**
     * Rejects NUL, any colon, leading slashes, names over 1024 characters and any "." or ".."
     * segment. Backslashes become slashes first, so "a\..\b" is checked as "a/../b" and rejected.
     * Empty segments such as "a//b" pass.
     */
    static String safeName(String name) throws IOException {
        if (name == null || name.length() > 1024 || name.indexOf('\0') >= 0 ||
                name.startsWith("/") || name.startsWith("\\") || name.indexOf(':') >= 0) {
            throw new IOException("Небезопасный путь в архиве");
        }
        String normalized = name.replace('\\', '/');
        for (String part : normalized.split("/", -1)) {
            if (part.equals("..") || part.equals(".")) {
                throw new IOException("Небезопасный путь в архиве");
            }
        }
        return normalized;
    }

    static byte[] readLimited(InputStream input, int maximum) throws IOException {
        // Initial capacity is capped at 64 KiB so a large limit does not preallocate. Input of
        // exactly the maximum size is accepted, and one byte more throws.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximum, 64 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (output.size() + length > maximum) throw new IOException("Файл превышает допустимый размер");
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    private static String stripBom(String input) {
        // A leading UTF-8 byte-order mark would make the JSON parser reject the text.
        return input.startsWith("\ufeff") ? input.substring(1) : input;
    }

    private static boolean isBackup(JSONObject object) {
        return "qkeeper-backup-v1".equals(object.optString("format"));
    }

    /**
     * Keep records are recognised by a title plus at least one content or metadata key.
     */
    private static boolean isKeep(JSONObject object) {
        return object.has("title") && (object.has("textContent") || object.has("listContent") ||
                object.has("createdTimestampUsec") || object.has("attachments"));
    }

    private static void parseJson(String content, String sourceName, Map<String, byte[]> entries,
                                  Result result) throws Exception {
        JSONObject root = new JSONObject(stripBom(content));
        if (isBackup(root)) {
            result.nativeBackup = true;
            JSONObject registry = root.optJSONObject("labelRegistry");
            if (registry != null) for (Iterator<String> keys = registry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = registry.get(key);
                // The same key arriving twice with an identical string form is accepted. Differing
                // values abort, because the notes could not agree on one registry.
                if (result.labelRegistry.has(key) &&
                        !result.labelRegistry.get(key).toString().equals(value.toString())) {
                    throw new IOException("Архив содержит разные версии меток; импортируйте одну резервную копию за раз");
                }
                result.labelRegistry.put(key, value);
            }
            // getJSONArray throws when "notes" is missing, so such a backup is rejected.
            JSONArray array = root.getJSONArray("notes");
            if (array.length() > MAX_ENTRIES) throw new IOException("В резервной копии слишком много заметок");
            for (int i = 0; i < array.length(); i++) {
                result.notes.add(Note.fromJson(array.getJSONObject(i)));
            }
            // The first check covers this backup alone. This one covers the total accumulated
            // across all JSON files in the archive.
            if (result.notes.size() > MAX_ENTRIES) throw new IOException("Слишком много заметок");
            return;
        }
        if (!isKeep(root)) throw new IOException("Неизвестный формат JSON");
        Note note = Note.create();
        // The id is a hash of the parsed record's serialized form rather than of the file name,
        // and the revision reuses it.
        note.id = "keep-" + digest(root.toString().getBytes(StandardCharsets.UTF_8));
        note.revision = note.id;
        note.title = root.optString("title", "");
        note.body = root.optString("textContent", "");
        // Keep stores microseconds, so 1700000000000000 becomes 1700000000000 ms. updatedAt falls
        // back to createdAt, which may itself be the value set by Note.create().
        note.createdAt = timestamp(root, "createdTimestampUsec", note.createdAt);
        note.updatedAt = timestamp(root, "userEditedTimestampUsec", note.createdAt);
        note.archived = root.optBoolean("isArchived");
        note.pinned = root.optBoolean("isPinned");
        // Keep's trash time is not read; the note is marked trashed at the moment of import.
        if (root.optBoolean("isTrashed")) note.trashedAt = System.currentTimeMillis();
        note.color = keepColor(root.optString("color", "DEFAULT"));
        JSONArray labels = root.optJSONArray("labels");
        if (labels != null) {
            for (int i = 0; i < labels.length(); i++) {
                Object item = labels.get(i);
                // Labels may be objects with a name field or plain values. Empty names and repeats
                // are dropped.
                String label = item instanceof JSONObject
                        ? ((JSONObject) item).optString("name")
                        : String.valueOf(item);
                if (!label.isEmpty() && !note.labels.contains(label)) note.labels.add(label);
            }
        }
        JSONArray checklist = root.optJSONArray("listContent");
        if (checklist != null) {
            note.kind = "checklist";
            // A checklist with more than 10,000 items aborts the whole import, not just this note.
            if (checklist.length() > 10_000) throw new IOException("Слишком большой список");
            for (int i = 0; i < checklist.length(); i++) {
                JSONObject json = checklist.getJSONObject(i);
                Note.Item item = new Note.Item();
                item.id = note.id + "-item-" + i;
                item.text = json.optString("text");
                item.checked = json.optBoolean("isChecked");
                // indentationLevel takes precedence, with isIndented as the fallback. Any positive
                // level collapses to 1, so level 3 becomes 1.
                item.indent = json.optInt("indentationLevel",
                        json.optBoolean("isIndented") ? 1 : 0) > 0 ? 1 : 0;
                note.items.add(item);
            }
        }
        JSONArray reminders = root.optJSONArray("reminders");
        // Reminders are not converted. The raw record attached below keeps them.
        if (reminders != null && reminders.length() > 0) {
            result.warnings.add("Напоминание «" + note.title +
                    "» сохранено в исходном JSON; время нужно задать заново.");
        }
        JSONArray attachments = root.optJSONArray("attachments");
        if (attachments != null) for (int i = 0; i < attachments.length(); i++) {
            JSONObject json = attachments.getJSONObject(i);
            String path = json.optString("filePath", json.optString("fileName", ""));
            if (path.isEmpty()) continue;
            String safe = safeName(path);
            // An attachment is looked up first beside its JSON file, then at the archive root.
            // Example: for "Takeout/Keep/a.json" naming "img.png", the lookup tries
            // "Takeout/Keep/img.png", then "img.png".
            String sourceDir = sourceName.contains("/")
                    ? sourceName.substring(0, sourceName.lastIndexOf('/') + 1) : "";
            byte[] data = entries.get(sourceDir + safe);
            if (data == null) data = entries.get(safe);
            if (data == null) {
                result.warnings.add("Не найдено вложение: " + path);
                continue;
            }
            if (data.length > MAX_ATTACHMENT) throw new IOException("Вложение превышает 8 МиБ");
            Note.Attachment attachment = new Note.Attachment();
            attachment.id = note.id + "-attachment-" + i;
            attachment.name = safe.substring(safe.lastIndexOf('/') + 1);
            // The MIME type comes from "mimetype", then "mimeType", and only then from the file
            // extension.
            attachment.mimeType = json.optString("mimetype",
                    json.optString("mimeType", guessMime(attachment.name)));
            attachment.data = Base64.getEncoder().encodeToString(data);
            note.attachments.add(attachment);
        }
        // The raw Keep record is always attached last, so every imported Keep note carries at
        // least this one attachment.
        Note.Attachment original = new Note.Attachment();
        original.id = note.id + "-original";
        original.name = "Google Keep — исходная запись.json";
        original.mimeType = "application/json";
        original.data = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        note.attachments.add(original);
        result.notes.add(note);
        if (result.notes.size() > MAX_ENTRIES) throw new IOException("Слишком много заметок");
    }

    /**
     * Missing, zero or negative values yield the fallback.
     */
    private static long timestamp(JSONObject object, String key, long fallback) {
        long micros = object.optLong(key, 0);
        return micros > 0 ? micros / 1000 : fallback;
    }

    /**
     * Maps Keep colour names, case-insensitively, onto the app's palette. BLUE and DARK_BLUE share
     * "blue", ORANGE and BROWN share "peach", and unknown names become "default".
     */
    private static String keepColor(String color) {
        switch (color.toUpperCase(Locale.ROOT)) {
            case "RED": return "coral";
            case "PINK": return "rose";
            case "ORANGE": return "peach";
            case "YELLOW": return "sand";
            case "GREEN": return "sage";
            case "TEAL": return "mint";
            case "BLUE": return "blue";
            case "DARK_BLUE": return "blue";
            case "PURPLE": return "lavender";
            case "BROWN": return "peach";
            case "GRAY": return "gray";
            default: return "default";
        }
    }

    /**
     * Guesses only from the extension and falls back to application/octet-stream.
     */
    private static String guessMime(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".3gp")) return "audio/3gpp";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * Produces 64 lowercase hex characters. Any failure surfaces as an IOException.
     */
    private static String digest(byte[] data) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder result = new StringBuilder();
            for (byte b : hash) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return result.toString();
        } catch (Exception cause) {
            throw new IOException("SHA-256 недоступен", cause);
        }
    }

    /**
     * Builds a notes-v1 object with no label registry, so the resulting backup carries an empty
     * registry.
     */
    public static byte[] export(List<Note> notes) throws Exception {
        JSONArray array = new JSONArray();
        for (Note note : notes) array.put(note.toJson());
        return export(new JSONObject()
                .put("format", "qkeeper-notes-v1")
                .put("notes", array));
    }

    /**
     * Accepts only the notes-v1 shape and passes it to NoteStore.requireFits before rewrapping it
     * as backup-v1 with the export time. The final size check uses the same bound that import
     * applies to a plain JSON file.
     */
    public static byte[] export(JSONObject root) throws Exception {
        if (!"qkeeper-notes-v1".equals(root.optString("format"))) {
            throw new IOException("Неизвестный формат базы заметок");
        }
        NoteStore.requireFits(root);
        JSONObject registry = root.optJSONObject("labelRegistry");
        byte[] data = new JSONObject()
                .put("format", "qkeeper-backup-v1")
                .put("exportedAt", System.currentTimeMillis())
                .put("notes", root.getJSONArray("notes"))
                .put("labelRegistry", registry == null ? new JSONObject() : registry)
                .toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_TOTAL) {
            throw new IOException("Резервная копия превышает лимит памяти устройства");
        }
        return data;
    }
}
