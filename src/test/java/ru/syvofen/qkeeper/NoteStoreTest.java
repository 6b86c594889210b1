/*
 * Tests NoteStore under Robolectric, with the in-memory keystore provider installed before each
 * test so notes can be sealed and opened. Each test saves notes through the shared store from
 * NoteStore.get. It then reads them back through that store, or through a new NoteStore on the
 * same context to check what reached disk. Other tests work on the JSON document form (exportJson,
 * parse, document, importJson and the static merge). The importFile helper turns
 * ImportExport.readDetailed results into a document and returns how many notes importJson took in.
 */
package ru.syvofen.qkeeper;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.syvofen.qkeeper.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class NoteStoreTest {
    private Context context;
    private NoteStore store;

    @Before public void setUp() throws Exception {
        // The provider must exist before the store seals or opens anything; install adds it only
        // once per JVM, so repeating it in every setUp is harmless.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
        store = NoteStore.get(context);
    }

    /**
     * Creates and saves a titled note and returns the same object, so a test can change fields on
     * it and save it again.
     */
    private Note saved(String title) throws Exception {
        Note note = Note.create();
        note.title = title;
        store.save(note);
        return note;
    }

    @Test public void notesPersistEncryptedAndListNewestFirst() throws Exception {
        Note first = saved("Купить хлеб");
        // Makes the two saves fall in different milliseconds; otherwise both could carry the same
        // time and the newest-first order checked below would not be fixed.
        Thread.sleep(2);
        Note second = saved("Позвонить маме");
        // A new store over the same context has only the files to go on, so these checks cover
        // what was written, not what the first store holds in memory.
        NoteStore reopened = new NoteStore(context);
        assertEquals(second.id, reopened.all().get(0).id);
        assertEquals("Купить хлеб", reopened.find(first.id).title);
        // Reads notes.enc straight from disk, past the store, so the check sees the stored bytes
        // and not the decoded notes.
        byte[] raw = Files.readAllBytes(new File(context.getFilesDir(), "notes.enc").toPath());
        assertFalse(new String(raw, StandardCharsets.UTF_8).contains("qkeeper-notes-v1"));
        // Bytes sealed for one purpose do not open for another.
        assertThrows(Exception.class, () -> ConnectionSecrets.open(raw, "QKeeper/other/1"));
    }

    @Test public void onlyFiveBackupsStay() throws Exception {
        for (int i = 0; i < 8; i++) saved("n" + i);
        // Eight saves are made, but the backups folder must end up holding only the five most
        // recent files.
        assertEquals(5, new File(context.getFilesDir(), "backups").list().length);
    }

    @Test public void checklistItemsRoundTrip() throws Exception {
        Note note = Note.create();
        note.kind = "checklist";
        Note.Item item = new Note.Item();
        item.text = "Молоко";
        item.checked = true;
        item.indent = 1;
        note.items.add(item);
        store.save(note);
        // Reading through a new store makes text, the checked flag and indent survive writing and
        // parsing, not just stay on the object in memory.
        Note.Item read = new NoteStore(context).find(note.id).items.get(0);
        assertEquals("Молоко", read.text);
        assertTrue(read.checked);
        assertEquals(1, read.indent);
    }

    @Test public void editorSaveKeepsConcurrentChangeAndMakesConflictCopy() throws Exception {
        Note stored = saved("Общая");
        Note original = stored.copy();
        Note other = stored.copy();
        other.body = "с другого экрана";
        store.save(other);
        Note draft = original.copy();
        draft.body = "из редактора";
        // saveEditor compares what the store holds now with original, the state the editor started
        // from; since other was saved in between, the draft goes to a new note with a new id and
        // the " (конфликт)" title, and the stored note keeps other's body.
        Note result = store.saveEditor(draft, original);
        assertNotEquals(stored.id, result.id);
        assertEquals("Общая (конфликт)", store.find(result.id).title);
        assertEquals("с другого экрана", store.find(stored.id).body);
        // Without a concurrent change the draft overwrites.
        Note again = store.find(stored.id);
        // The base passed here equals what the store holds, so nothing changed in between and
        // saveEditor returns the same id.
        Note edit = again.copy();
        edit.body = "итог";
        assertEquals(stored.id, store.saveEditor(edit, again).id);
    }

    @Test public void emptyDraftIsDroppedAndOneWithTextKept() throws Exception {
        Note empty = Note.create();
        store.save(empty);
        // A note with no content is deleted and true returned; the typed note below gets false and
        // stays.
        assertTrue(store.discardEmptyDraft(empty.id, empty.revision));
        assertNull(store.find(empty.id));
        Note typed = saved("текст");
        assertFalse(store.discardEmptyDraft(typed.id, typed.revision));
        assertNotNull(store.find(typed.id));
    }

    @Test public void trashRestoreAndRemove() throws Exception {
        Note note = saved("Старое");
        note.trashedAt = System.currentTimeMillis();
        store.save(note);
        assertTrue(store.find(note.id).trashedAt > 0);
        // restore clears the trash mark by setting trashedAt back to 0.
        store.restore(store.find(note.id));
        assertEquals(0, store.find(note.id).trashedAt);
        store.remove(note.id);
        assertNull(store.find(note.id));
        // The tombstone stays in the document, blanked, so sync carries the deletion.
        Note tomb = NoteStore.parse(store.exportJson()).get(note.id);
        assertTrue(tomb.deleted);
        assertEquals("", tomb.title);
    }

    @Test public void labelsCreateRenameDelete() throws Exception {
        // The name is given with spaces around it but is stored trimmed, since the note later
        // carries "Работа" and renaming "Работа" works; a blank name gives IOException.
        store.createLabel(" Работа ");
        Note note = saved("Отчёт");
        note.labels.add("Работа");
        store.save(note);
        // Renaming changes both the label registry and the labels on each note that carries the
        // label; deleting clears both.
        store.renameLabel("Работа", "Офис");
        assertEquals("[Офис]", store.labels().toString());
        assertEquals("[Офис]", store.find(note.id).labels.toString());
        store.deleteLabel("Офис");
        assertTrue(store.labels().isEmpty());
        assertTrue(store.find(note.id).labels.isEmpty());
        assertThrows(IOException.class, () -> store.createLabel("  "));
    }

    @Test public void keepTakeoutImportsOnce() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Builds a Takeout zip in memory: one Keep JSON entry with checklist content, a colour, a
        // pin, an attachment reference and a microsecond timestamp, plus the referenced file in
        // the same folder.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("Takeout/Keep/Список.json"));
            out.write(("{\"title\":\"Покупки\",\"color\":\"GREEN\",\"isPinned\":true,"
                    + "\"listContent\":[{\"text\":\"Сыр\",\"isChecked\":true}],"
                    + "\"attachments\":[{\"filePath\":\"фото.png\",\"mimetype\":\"image/png\"}],"
                    + "\"createdTimestampUsec\":1700000000000000}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Takeout/Keep/фото.png"));
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(1, importFile(zip.toByteArray(), "takeout.zip"));
        Note note = store.all().get(0);
        assertEquals("checklist", note.kind);
        // The imported colour "GREEN" is stored under the app's own name "sage".
        assertEquals("sage", note.color);
        assertTrue(note.items.get(0).checked);
        assertEquals("image/png", note.attachments.get(0).mimeType);
        // Importing the same zip a second time takes in no notes and leaves one note in the store.
        assertEquals(0, importFile(zip.toByteArray(), "takeout.zip"));
        assertEquals(1, store.all().size());
    }

    /**
     * The name is passed through to readDetailed with the bytes; the notes are keyed by id into a
     * document that also carries the parsed label registry.
     */
    private int importFile(byte[] data, String name) throws Exception {
        ImportExport.Result result = ImportExport.readDetailed(new ByteArrayInputStream(data), name);
        Map<String, Note> notes = new HashMap<>();
        for (Note note : result.notes) notes.put(note.id, note);
        // Without labelRegistry in the document, imported labels would sit on notes but be missing
        // from labels(), which exportImportsIntoEmptyStore checks.
        return store.importJson(NoteStore.document(notes).put("labelRegistry", result.labelRegistry));
    }

    @Test public void exportImportsIntoEmptyStore() throws Exception {
        store.createLabel("Дом");
        Note note = saved("Резерв");
        note.labels.add("Дом");
        store.save(note);
        byte[] backup = ImportExport.export(store.exportJson());
        // Deletes only the plain files at the top of the files folder, leaving subfolders such as
        // backups, so the new store below starts with no notes.
        for (File f : context.getFilesDir().listFiles()) if (f.isFile()) f.delete();
        store = new NoteStore(context);
        assertTrue(store.all().isEmpty());
        assertEquals(1, importFile(backup, "qkeeper-backup.json"));
        assertEquals("[Дом]", store.find(note.id).labels.toString());
        assertEquals("[Дом]", store.labels().toString());
    }

    /**
     * Three-way merge of base, local and server copies: both sides changed body, so local's body
     * stays under the original id, server's version becomes a second note and conflicts is 1; a
     * server deletion against a local edit keeps the edit under a " (после удаления)" title.
     */
    @Test public void mergeKeepsConflictCopyAndEditOverDeletion() throws Exception {
        Note base = Note.create();
        base.title = "Общая";
        JSONObject baseDoc = doc(base);
        Note local = base.copy(), server = base.copy();
        local.revision = "b-local";
        local.body = "здесь";
        server.revision = "a-server";
        server.body = "там";
        NoteStore.Merge merge = NoteStore.merge(baseDoc, doc(local), doc(server));
        assertEquals(1, merge.conflicts);
        Map<String, Note> out = NoteStore.parse(merge.document);
        assertEquals(2, out.size());
        assertEquals("здесь", out.get(base.id).body);
        // Merging the result again changes nothing.
        assertTrue(NoteStore.sameDocument(merge.document,
                NoteStore.merge(baseDoc, merge.document, doc(server)).document));

        server.deleted = true;
        Note kept = NoteStore.parse(NoteStore.merge(baseDoc, doc(local), doc(server)).document).get(base.id);
        assertFalse(kept.deleted);
        assertEquals("здесь", kept.body);
        assertEquals("Общая (после удаления)", kept.title);
    }

    /**
     * Wraps one note in a document keyed by its id, the form merge takes.
     */
    private static JSONObject doc(Note note) throws Exception {
        return NoteStore.document(Collections.singletonMap(note.id, note));
    }
}
