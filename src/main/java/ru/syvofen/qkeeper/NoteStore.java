/*
 * Keeps one JSON state per app files directory, holding a device id, the current notes document,
 * and after a sync a server base snapshot, its identity and import markers. Every change builds a
 * successor state from parsed copies and hands it to commit, which checks sizes, rotates backups
 * and writes the file before swapping the in-memory state. Label renames and deletions are
 * tombstones in a labelRegistry with random revisions. importJson adds foreign notes and
 * acceptSynced runs a three-way merge keyed on revision strings, turning divergent edits into
 * extra notes with deterministic ids. Local mutators end by broadcasting DATA_CHANGED and
 * enqueueing a sync.
 */
package ru.syvofen.qkeeper;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thread-safe encrypted notes repository with conflict-preserving merge rules. */
public final class NoteStore {
    /**
     * Intent action broadcast, restricted to this package, whenever stored notes or labels change.
     */
    public static final String DATA_CHANGED = "ru.syvofen.qkeeper.DATA_CHANGED";
    /**
     * One store per canonical files-directory path, read and filled only under the class lock in
     * get.
     */
    private static final Map<String, NoteStore> instances = new HashMap<>();
    /**
     * Cap on the estimated serialized size of one document: the smaller of 16 MiB and a sixteenth
     * of the heap, so a 128 MiB heap gives 8 MiB. The file and whole-state checks allow about
     * twice this, since state may hold both document and base.
     */
    public static final int MAX_PLAIN_BYTES = (int) Math.min(16 * 1024 * 1024,
            Runtime.getRuntime().maxMemory() / 16);
    private final Context context;
    private final AtomicFile file;
    /**
     * Whole persisted object: deviceId, document, and optionally base, serverIdentity and imports;
     * reassigned only by commit after the write returns.
     */
    private JSONObject state;

    /**
     * Keyed by the application context's canonical files path, so callers passing different
     * Context objects share one instance and one lock per file.
     */
    public static synchronized NoteStore get(Context c) throws Exception {
        Context app = c.getApplicationContext();
        String key = app.getFilesDir().getCanonicalPath();
        NoteStore store = instances.get(key);
        if (store == null) {
            store = new NoteStore(app);
            instances.put(key, store);
        }
        return store;
    }

    NoteStore(Context c) throws Exception {
        context = c;
        file = new AtomicFile(new File(c.getFilesDir(), "notes.enc"));
        // AtomicFile can leave only its .bak backup after an interrupted write, and readFully
        // reads from it, so either file counts as an existing store.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
            // A new store gets a random device id and an empty document; nothing is written until
            // the first commit.
            state = new JSONObject()
                    .put("deviceId", UUID.randomUUID().toString())
                    .put("document", emptyDocument());
        } else {
            // Reject oversized files before readFully() allocates them.
            if (file.getBaseFile().length() > 2L * MAX_PLAIN_BYTES + 1024 * 1024)
                throw new IOException("Эта база слишком большая для памяти устройства. Локальный файл сохранён.");
            // The whole file is read into memory, passed through ConnectionSecrets.open with the
            // same context string writeJson uses, and decoded as UTF-8 JSON.
            state = new JSONObject(new String(ConnectionSecrets.open(file.readFully(),
                    "QKeeper/notes/1"), StandardCharsets.UTF_8));
        }
        // Parsed only to validate: an unsupported or malformed document makes the constructor, and
        // so get, throw.
        parse(state.getJSONObject("document"));
    }

    /**
     * Smallest document parse accepts; document() and the constructor build on it.
     */
    public static JSONObject emptyDocument() throws Exception {
        return new JSONObject().put("format", "qkeeper-notes-v1")
                .put("notes", new JSONArray())
                .put("labelRegistry", new JSONObject());
    }

    public synchronized String deviceId() { return state.optString("deviceId"); }

    /**
     * Deleted notes stay in the document as tombstones and are filtered out here; order is newest
     * updatedAt first, ties broken by ascending id.
     */
    public synchronized List<Note> all() throws Exception {
        ArrayList<Note> list = new ArrayList<>();
        for (Note note : parse(state.getJSONObject("document")).values()) if (!note.deleted) list.add(note);
        list.sort(Comparator.comparingLong((Note n) -> n.updatedAt).reversed()
                .thenComparing(n -> n.id));
        return list;
    }

    /**
     * A tombstone reports as absent, the same as an unknown id.
     */
    public synchronized Note find(String id) throws Exception {
        Note note = parse(state.getJSONObject("document")).get(id);
        return note == null || note.deleted ? null : note;
    }

    /**
     * Union of live registry names and labels found on live notes, minus tombstoned names, in
     * natural String order; a label used on a note but never registered still appears.
     */
    public synchronized List<String> labels() throws Exception {
        TreeSet<String> labels = new TreeSet<>();
        JSONObject registry = registry(state.getJSONObject("document"));
        for (Iterator<String> it = registry.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!registry.getJSONObject(name).optBoolean("deleted")) labels.add(name);
        }
        for (Note note : all()) {
            for (String label : note.labels) if (!isDeletedLabel(registry, label)) labels.add(label);
        }
        return new ArrayList<>(labels);
    }

    /**
     * Creating a live label again is a no-op, but a tombstoned name is revived with a fresh
     * revision so merges see it as a local change.
     */
    public synchronized void createLabel(String raw) throws Exception {
        String label = labelName(raw);
        JSONObject registry = registry(state.getJSONObject("document"));
        if (registry.has(label) && !isDeletedLabel(registry, label)) return;
        registry.put(label, labelRecord(false));
        // copyDocument reserializes the notes unchanged; only the registry copy carries the new
        // record.
        commit(withDocument(copyDocument(state.getJSONObject("document"))
                .put("labelRegistry", registry)));
        changed();
    }

    public synchronized void renameLabel(String rawOld, String rawNew) throws Exception {
        String oldLabel = labelName(rawOld), newLabel = labelName(rawNew);
        // Names are compared after trimming, so renaming "a " to "a" does nothing; otherwise the
        // old name becomes a tombstone and the new one a live record.
        if (oldLabel.equals(newLabel)) return;
        JSONObject registry = registry(state.getJSONObject("document"));
        registry.put(oldLabel, labelRecord(true));
        registry.put(newLabel, labelRecord(false));
        Map<String, Note> notes = parse(state.getJSONObject("document"));
        for (Note note : notes.values()) {
            // Each note carrying the old label gets the new one without duplicating it, plus a new
            // timestamp and random revision so merges treat it as a local edit.
            if (note.labels.remove(oldLabel)) {
                if (!note.labels.contains(newLabel)) note.labels.add(newLabel);
                note.updatedAt = System.currentTimeMillis();
                note.revision = UUID.randomUUID().toString();
            }
        }
        commit(withDocument(document(notes).put("labelRegistry", registry)));
        changed();
    }

    public synchronized void deleteLabel(String raw) throws Exception {
        String label = labelName(raw);
        JSONObject registry = registry(state.getJSONObject("document"));
        // The tombstone is written even for a never-registered name, so cleanLabels also strips it
        // from notes that arrive later by import or merge.
        registry.put(label, labelRecord(true));
        Map<String, Note> notes = parse(state.getJSONObject("document"));
        for (Note note : notes.values()) {
            if (note.labels.remove(label)) {
                note.updatedAt = System.currentTimeMillis();
                note.revision = UUID.randomUUID().toString();
            }
        }
        commit(withDocument(document(notes).put("labelRegistry", registry)));
        changed();
    }

    /**
     * Trims and demands 1 to 50 UTF-16 chars; parse also uses it to require registry keys to be
     * stored already trimmed.
     */
    private static String labelName(String raw) throws IOException {
        String label = raw == null ? "" : raw.trim();
        if (label.isEmpty() || label.length() > 50)
            throw new IOException("Метка должна содержать от 1 до 50 символов");
        return label;
    }

    /**
     * A random revision per record makes every create, rename and delete count as a change in
     * mergeLabels.
     */
    private static JSONObject labelRecord(boolean deleted) throws Exception {
        return new JSONObject().put("revision", UUID.randomUUID().toString())
                .put("deleted", deleted);
    }

    /**
     * Returns a deep copy via a toString round trip so callers can edit it without touching state;
     * a missing registry yields an empty object.
     */
    private static JSONObject registry(JSONObject doc) throws Exception {
        JSONObject registry = doc.optJSONObject("labelRegistry");
        return registry == null ? new JSONObject() : new JSONObject(registry.toString());
    }

    private static boolean isDeletedLabel(JSONObject registry, String label) {
        JSONObject record = registry.optJSONObject(label);
        return record != null && record.optBoolean("deleted");
    }

    private JSONObject localDocument(Map<String, Note> notes) throws Exception {
        return document(notes).put("labelRegistry",
                registry(state.getJSONObject("document")));
    }

    /**
     * The size check runs on the note as passed, before its deleted labels are dropped. The stored
     * copy gets a new timestamp, random revision and filtered labels; the caller's object is
     * updated only after commit succeeds, so on failure it keeps its old values.
     */
    public synchronized void save(Note note) throws Exception {
        // Check the complete successor before preparing and committing it.
        Map<String, Note> notes = parse(state.getJSONObject("document"));
        notes.put(note.id, note);
        requireFits(localDocument(notes));
        Note prepared = note.copy();
        prepared.updatedAt = System.currentTimeMillis();
        prepared.revision = UUID.randomUUID().toString();
        JSONObject registry = registry(state.getJSONObject("document"));
        prepared.labels.removeIf(label -> isDeletedLabel(registry, label));
        // A fresh map from the stored document receives the prepared copy for the commit.
        notes = parse(state.getJSONObject("document"));
        notes.put(prepared.id, prepared);
        commit(withDocument(localDocument(notes)));
        note.updatedAt = prepared.updatedAt;
        note.revision = prepared.revision;
        note.labels = new ArrayList<>(prepared.labels);
        changed();
    }

    /** Saves the editor snapshot, keeping it as a separate conflict copy if the stored note changed meanwhile. */
    public synchronized Note saveEditor(Note note, Note original) throws Exception {
        // The conflict test compares revisions only. If the stored revision differs from the
        // second argument's, the draft is saved as a new note; if either is null, for example a
        // brand-new note, it is saved under its own id.
        Note current = parse(state.getJSONObject("document")).get(note.id);
        Note editorNote = note.copy();
        if (current != null && original != null && !equivalent(current, original)) {
            // The stored note differs from the one the editor started with: save the draft
            // under a new id instead of overwriting the stored version.
            editorNote.id = UUID.randomUUID().toString();
            // Clearing the deleted and trash fields makes the conflict copy a live note even if
            // the draft was trashed.
            editorNote.title = editorNote.title + " (конфликт)";
            editorNote.deleted = false;
            editorNote.trashedAt = 0;
        }
        // The returned copy carries the id, revision and timestamp that save assigned.
        save(editorNote);
        return editorNote;
    }

    /**
     * Unknown ids are ignored. Content is wiped but the id stays as a tombstone with a new
     * revision, so merges and imports see a deletion rather than a missing entry.
     */
    public synchronized void remove(String id) throws Exception {
        Note note = parse(state.getJSONObject("document")).get(id);
        if (note == null) return;
        note.deleted = true;
        note.title = "";
        note.body = "";
        note.bodyHtml = "";
        note.items.clear();
        note.attachments.clear();
        note.labels.clear();
        note.reminderAt = 0;
        save(note);
    }

    /** Deletes an unchanged, id-only draft that was opened for editing but left empty. */
    public synchronized boolean discardEmptyDraft(String id, String expectedRevision) throws Exception {
        Note note = parse(state.getJSONObject("document")).get(id);
        // Any change since the caller read the note, a different revision or any content, flag or
        // label, returns false and keeps the note.
        if (note == null || note.deleted || !note.revision.equals(expectedRevision)
                || !note.title.trim().isEmpty() || !note.body.trim().isEmpty()
                || !note.attachments.isEmpty() || !note.labels.isEmpty()
                || note.reminderAt > 0 || note.pinned || note.archived || note.trashedAt > 0) return false;
        // Checklist items holding only whitespace still count as empty.
        for (Note.Item item : note.items) if (!item.text.trim().isEmpty()) return false;
        remove(id);
        return true;
    }

    public synchronized void restore(Note note) throws Exception {
        note.deleted = false;
        note.trashedAt = 0;
        save(note);
    }

    /**
     * A normalized copy of the document: notes sorted by id plus the registry; deviceId, base and
     * import markers are not included.
     */
    public synchronized JSONObject exportJson() throws Exception {
        return copyDocument(state.getJSONObject("document"));
    }

    public synchronized int importJson(JSONObject imported) throws Exception {
        // Each live incoming note is keyed by a name-based UUID of its id and revision and
        // recorded under imports, so importing the same file again adds nothing even after local
        // edits. Deleted incoming notes are skipped. Returns the number of notes added.
        Map<String, Note> incoming = parse(imported);
        Map<String, Note> local = parse(state.getJSONObject("document"));
        JSONObject sources = state.has("imports")
                ? new JSONObject(state.getJSONObject("imports").toString()) : new JSONObject();
        int added = 0;
        boolean recorded = false, labelsAdded = false;
        for (Note note : incoming.values()) {
            if (note.deleted) continue;
            // The same id and revision always give the same source key, so a repeat import hits
            // the has check below.
            String source = UUID.nameUUIDFromBytes((
                    "QKeeper/source/" + note.id + "/" + note.revision)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            if (sources.has(source)) continue;
            sources.put(source, true);
            recorded = true;
            Note existing = local.get(note.id);
            // equivalent(null, note) is false, so ids not present locally are added unchanged.
            if (!equivalent(existing, note)) {
                if (existing != null) {
                    // Keep the local variant and import this one under a derived id.
                    note.id = UUID.nameUUIDFromBytes(("QKeeper/import/" + note.id
                            + "/" + note.revision).getBytes(StandardCharsets.UTF_8)).toString();
                    // If that derived id is already taken, the existing note is kept and nothing
                    // is counted.
                    if (local.containsKey(note.id)) continue;
                }
                // Non-positive timestamps get the import time so the note sorts sensibly in all().
                if (note.updatedAt <= 0) note.updatedAt = System.currentTimeMillis();
                local.put(note.id, note);
                added++;
            }
        }
        JSONObject registry = registry(state.getJSONObject("document"));
        JSONObject importedRegistry = registry(imported);
        for (Iterator<String> it = importedRegistry.keys(); it.hasNext(); ) {
            String label = it.next();
            // Only names unknown locally and live in the import are added; existing local records,
            // tombstones included, are never overridden.
            if (!registry.has(label) && !isDeletedLabel(importedRegistry, label)) {
                registry.put(labelName(label), importedRegistry.getJSONObject(label));
                labelsAdded = true;
            }
        }
        // When no new source key or label was seen nothing is written; a run that only recorded
        // source keys still commits but does not broadcast.
        if (recorded || labelsAdded) {
            // Imported notes may carry labels tombstoned locally; cleanLabels strips them and
            // rederives those revisions.
            cleanLabels(local, registry);
            commit(withDocument(document(local).put("labelRegistry", registry))
                    .put("imports", sources));
            if (added > 0 || labelsAdded) changed();
        }
        return added;
    }

    /**
     * Copies every top-level entry of state (deviceId, base, serverIdentity, imports) and replaces
     * only document, staging a successor without touching state.
     */
    private JSONObject withDocument(JSONObject document) throws Exception {
        JSONObject next = new JSONObject();
        for (Iterator<String> it = state.keys(); it.hasNext(); ) {
            String key = it.next(); next.put(key, state.get(key));
        }
        return next.put("document", document);
    }

    static JSONObject copyDocument(JSONObject source) throws Exception {
        // The parse round trip validates the source and drops any top-level keys other than notes
        // and labelRegistry.
        return document(parse(source)).put("labelRegistry", registry(source));
    }

    synchronized JSONObject base(String identity) throws Exception {
        // The stored base applies only when the identity matches the one saved by the last
        // acceptSynced; otherwise the empty document makes merge treat both sides as new.
        return identity.equals(state.optString("serverIdentity")) && state.has("base")
                ? copyDocument(state.getJSONObject("base")) : emptyDocument();
    }

    synchronized boolean previouslySynced(String identity) {
        return identity.equals(state.optString("serverIdentity")) && state.has("base");
    }

    synchronized int acceptSynced(JSONObject base, JSONObject server, String identity)
            throws Exception {
        // Merges against the caller's base, then records the server document as the next base
        // together with the identity; returns the conflict count.
        Merge merge = merge(base, state.getJSONObject("document"), server);
        JSONObject next = withDocument(merge.document)
                .put("base", server).put("serverIdentity", identity);
        // Documents compare equal when note ids, note revisions and label revisions all match.
        boolean changed = !sameDocument(state.getJSONObject("document"), merge.document);
        // Do not rewrite an identical encrypted database.
        if (!changed && identity.equals(state.optString("serverIdentity"))
                && state.has("base")
                && sameDocument(state.getJSONObject("base"), server)) return merge.conflicts;
        commit(next);
        // Only a broadcast, not changed(), so accepting a sync does not enqueue another sync.
        if (changed) context.sendBroadcast(new Intent(DATA_CHANGED)
                .setPackage(context.getPackageName()));
        return merge.conflicts;
    }

    private void commit(JSONObject next) throws Exception {
        // Fail before creating a backup if the documents are too large.
        requireFits(next.getJSONObject("document"));
        if (next.has("base")) requireFits(next.getJSONObject("base"));
        // The whole state, including imports and deviceId, must stay within twice the cap plus 512
        // KiB.
        if (jsonBytes(next) > 2L * MAX_PLAIN_BYTES + 512 * 1024)
            throw new IOException("Метаданные базы слишком большие; прежняя версия сохранена.");
        File dir = new File(context.getFilesDir(), "backups");
        // Backups are made only when a base file exists; the first write has nothing to copy.
        if (file.getBaseFile().exists()) {
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Не удалось создать резервную копию");
            // Names begin with the current millis, so the descending name sort below puts the
            // newest backup first.
            AtomicFile backup = new AtomicFile(new File(dir, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".enc"));
            ConnectionSecrets.copy(file, backup);
            File[] backups = dir.listFiles((d, n) -> n.endsWith(".enc"));
            if (backups != null) {
                Arrays.sort(backups, Comparator.comparing(File::getName).reversed());
                long size = 0;
                // The running total includes the current entry, so the entry that pushes it past
                // 192 MiB is removed as well as every entry from the sixth on.
                for (int i = 0; i < backups.length; i++) {
                    size += backups[i].length();
                    // Keep both the count and the total size of backups bounded.
                    if (i >= 5 || size > 192L * 1024 * 1024) backups[i].delete();
                }
            }
        }
        // state is swapped only after writeJson returns, so a failed write leaves memory on the
        // previous state.
        ConnectionSecrets.writeJson(file, next, "QKeeper/notes/1");
        state = next;
    }

    /**
     * Notifies in-app listeners and schedules a sync after a local change.
     */
    private void changed() {
        context.sendBroadcast(new Intent(DATA_CHANGED).setPackage(context.getPackageName()));
        HomeWifiSync.enqueue(context);
    }

    public static Map<String, Note> parse(JSONObject doc) throws Exception {
        // Validates the format tag, registry names, revision lengths of 1 to 128, the deleted
        // flags, at most 100,000 notes and unique ids; returns fresh Note objects in a TreeMap
        // ordered by id.
        if (!"qkeeper-notes-v1".equals(doc.optString("format")))
            throw new IOException("Неподдерживаемый формат базы заметок");
        JSONObject registry = registry(doc);
        for (Iterator<String> it = registry.keys(); it.hasNext(); ) {
            String label = it.next();
            if (!labelName(label).equals(label))
                throw new IOException("Неверная метка");
            JSONObject record = registry.getJSONObject(label);
            String revision = record.getString("revision");
            if (revision.isEmpty() || revision.length() > 128)
                throw new IOException("Неверная версия метки");
            // Called only so a missing or non-boolean deleted value throws.
            record.getBoolean("deleted");
        }
        JSONArray array = doc.getJSONArray("notes");
        if (array.length() > 100_000) throw new IOException("Слишком много заметок");
        Map<String, Note> out = new TreeMap<>();
        for (int i = 0; i < array.length(); i++) {
            Note n = Note.fromJson(array.getJSONObject(i));
            if (out.put(n.id, n) != null) throw new IOException("Повторяющийся ID заметки");
        }
        return out;
    }

    /**
     * Notes are emitted in id order; the labelRegistry is left empty for callers to replace.
     */
    public static JSONObject document(Map<String, Note> notes) throws Exception {
        JSONArray array = new JSONArray();
        for (String id : new TreeSet<>(notes.keySet())) array.put(notes.get(id).toJson());
        return emptyDocument().put("notes", array);
    }

    public static boolean equivalent(Note a, Note b) {
        // Identity is by revision only: two nulls match, null and a note never do.
        return a == null ? b == null : b != null && a.revision.equals(b.revision);
    }

    static boolean sameDocument(JSONObject a, JSONObject b) throws Exception {
        Map<String, Note> first = parse(a), second = parse(b);
        if (!first.keySet().equals(second.keySet())) return false;
        for (String id : first.keySet()) {
            if (!equivalent(first.get(id), second.get(id))) return false;
        }
        // A name present on only one side fails through labelEquivalent(x, null).
        return sameLabels(a, b);
    }

    /** Rejects documents whose serialized size exceeds MAX_PLAIN_BYTES. */
    public static void requireFits(JSONObject document) throws Exception {
        // The limit message shows whole MiB, so an 8.5 MiB cap is reported as 8.
        if (jsonBytes(document) > MAX_PLAIN_BYTES) throw new IOException("Лимит базы на этом устройстве — "
                + (MAX_PLAIN_BYTES / (1024 * 1024)) + " МиБ. Уменьшите вложения; прежняя версия сохранена.");
    }

    /** Estimates the serialized UTF-8 size of a JSON value without building the string. */
    static long jsonBytes(Object value) throws Exception {
        // null counts as the four characters of the literal null.
        if (value == null || value == JSONObject.NULL) return 4;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            long total = 2; // braces
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each member adds its quoted key, a colon, its value and a comma unless last;
                // {"a":1} gives 2 + 3 + 1 + 1 = 7.
                total += stringBytes(key) + 1 + jsonBytes(object.get(key)) + (it.hasNext() ? 1 : 0);
            }
            return total;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            long total = 2;
            // Commas go between elements; [1,2] gives 2 + 1 + 1 + 1 = 5.
            for (int i = 0; i < array.length(); i++) total += jsonBytes(array.get(i)) + (i > 0 ? 1 : 0);
            return total;
        }
        // Numbers and booleans are sized by their toString length.
        return value instanceof String ? stringBytes((String) value) : value.toString().length();
    }

    private static long stringBytes(String value) {
        long total = 2; // quotation marks
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters count as a six-char escape, quote, backslash and slash as two,
            // other chars by their UTF-8 width, so "é" adds 2.
            total += c < 0x20 ? 6 : (c == '\"' || c == '\\' || c == '/') ? 2 : c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return total;
    }

    public static Merge merge(JSONObject baseDoc, JSONObject localDoc, JSONObject serverDoc) throws Exception {
        // Decided per id over local and server ids only; an id present just in base is dropped.
        Map<String, Note> base = parse(baseDoc), local = parse(localDoc), server = parse(serverDoc);
        Map<String, Note> out = new TreeMap<>();
        TreeSet<String> ids = new TreeSet<>();
        ids.addAll(local.keySet()); ids.addAll(server.keySet());
        int conflicts = 0;
        for (String id : ids) {
            Note baseNote = base.get(id), localNote = local.get(id), serverNote = server.get(id);
            // Both sides null cannot occur, since every id comes from one of them.
            if (equivalent(localNote, serverNote)) {
                if (localNote != null) out.put(id, localNote.copy());
                continue;
            }
            // Local unchanged since base: the server side wins, including a server deletion by
            // absence.
            if (equivalent(localNote, baseNote)) {
                if (serverNote != null) out.put(id, serverNote.copy());
                continue;
            }
            if (equivalent(serverNote, baseNote)) {
                if (localNote != null) out.put(id, localNote.copy());
                continue;
            }
            // Reached only when neither side matches base; a side missing there loses to the
            // edited one.
            if (localNote == null) { out.put(id, serverNote.copy()); continue; }
            if (serverNote == null) { out.put(id, localNote.copy()); continue; }
            conflicts++;
            // Edit against deletion keeps the edit under the same id, adding the suffix only once.
            if (localNote.deleted != serverNote.deleted) {
                Note edited = localNote.deleted ? serverNote.copy() : localNote.copy();
                edited.title = edited.title.endsWith(" (после удаления)")
                        ? edited.title : edited.title + " (после удаления)";
                edited.trashedAt = 0;
                // Both sides derive the same revision for this resolved conflict.
                edited.revision = conflictId(id, localNote.revision, serverNote.revision);
                out.put(id, edited);
                continue;
            }
            // Otherwise the greater revision string keeps the id, local winning ties. A
            // non-deleted loser becomes a separate note whose id and revision are both conflictId,
            // so every device produces the identical copy.
            boolean localWins = localNote.revision.compareTo(serverNote.revision) >= 0;
            Note winner = localWins ? localNote : serverNote;
            Note loser = localWins ? serverNote : localNote;
            if (!loser.deleted) { Note copy = loser.copy(); copy.id = conflictId(id, localNote.revision, serverNote.revision);
                copy.revision = copy.id; copy.title += " (конфликт)"; out.put(copy.id, copy); }
            out.put(id, winner.copy());
        }
        // Labels merge separately, then tombstoned labels are stripped from the merged notes.
        JSONObject labels = mergeLabels(registry(baseDoc), registry(localDoc), registry(serverDoc));
        cleanLabels(out, labels);
        return new Merge(document(out).put("labelRegistry", labels), conflicts);
    }

    /**
     * Follows the same ladder as note merging, comparing record revisions, except that a deletion
     * beats a kept label when both sides changed.
     */
    private static JSONObject mergeLabels(JSONObject baseRegistry, JSONObject localRegistry,
                                          JSONObject serverRegistry) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        localRegistry.keys().forEachRemaining(names::add);
        serverRegistry.keys().forEachRemaining(names::add);
        JSONObject output = new JSONObject();
        for (String name : names) {
            JSONObject base = baseRegistry.optJSONObject(name);
            JSONObject local = localRegistry.optJSONObject(name);
            JSONObject server = serverRegistry.optJSONObject(name);
            if (labelEquivalent(local, server)) {
                if (local != null) output.put(name, new JSONObject(local.toString()));
            } else if (labelEquivalent(local, base)) {
                if (server != null) output.put(name, new JSONObject(server.toString()));
            } else if (labelEquivalent(server, base)) {
                if (local != null) output.put(name, new JSONObject(local.toString()));
            } else if (local == null) {
                output.put(name, new JSONObject(server.toString()));
            } else if (server == null) {
                output.put(name, new JSONObject(local.toString()));
            } else if (local.optBoolean("deleted") != server.optBoolean("deleted")) {
                // A concurrent deletion wins over a kept label.
                JSONObject deletedRecord = local.optBoolean("deleted") ? local : server;
                output.put(name, new JSONObject(deletedRecord.toString()));
            } else if (local.optString("revision").compareTo(server.optString("revision")) >= 0) {
                output.put(name, new JSONObject(local.toString()));
            } else output.put(name, new JSONObject(server.toString()));
        }
        return output;
    }

    private static boolean labelEquivalent(JSONObject a, JSONObject b) {
        return a == null ? b == null : b != null && a.optString("revision").equals(b.optString("revision"));
    }

    static boolean sameLabels(JSONObject a, JSONObject b) throws Exception {
        // Equal when both registries hold the same number of names with matching revisions.
        JSONObject first = registry(a), second = registry(b);
        if (first.length() != second.length()) return false;
        for (Iterator<String> it = first.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!labelEquivalent(first.optJSONObject(name), second.optJSONObject(name))) return false;
        }
        return true;
    }

    /**
     * Removes tombstoned labels from each note in place and rederives its revision, so devices
     * applying the same removal get the same revision.
     */
    private static void cleanLabels(Map<String, Note> notes, JSONObject registry) {
        for (Note note : notes.values()) {
            List<String> deleted = new ArrayList<>();
            for (String label : note.labels) if (isDeletedLabel(registry, label)) deleted.add(label);
            if (!deleted.isEmpty()) {
                note.labels.removeAll(deleted);
                Collections.sort(deleted);
                // Derive the new revision deterministically from the old one and the
                // sorted removed labels.
                note.revision = UUID.nameUUIDFromBytes(("QKeeper/label-removal/" + note.revision
                        + "/" + String.join("/", deleted)).getBytes(
                        StandardCharsets.UTF_8)).toString();
            }
        }
    }

    /** A stable identity for one resolved (local,server) revision pair. */
    private static String conflictId(String noteId, String firstRevision, String secondRevision) {
        // Orders the pair so (x, y) and (y, x) yield the same UUID on both devices.
        String first = firstRevision.compareTo(secondRevision) <= 0 ? firstRevision : secondRevision;
        String second = first.equals(firstRevision) ? secondRevision : firstRevision;
        return UUID.nameUUIDFromBytes(("QKeeper/conflict/" + noteId + "/" + first + "/"
                + second).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Result of merge: the merged document and how many ids needed conflict resolution.
     */
    public static final class Merge {
        public final JSONObject document; public final int conflicts;
        Merge(JSONObject document, int conflicts) { this.document = document; this.conflicts = conflicts; }
    }
}
