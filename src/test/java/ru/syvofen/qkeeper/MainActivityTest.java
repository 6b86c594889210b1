/*
 * Drives MainActivity under Robolectric the way a user would, finding views by their visible text
 * or content description and clicking them. A typical test seeds NoteStore, starts the activity,
 * acts, closes the editor with back, and then checks what NoteStore holds. The key store stub is
 * installed before every test. Dialogs are read through ShadowAlertDialog after the main looper is
 * idled, so work the activity posted has already run.
 */
package ru.syvofen.qkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.syvofen.qkeeper.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;

    @Before public void setUp() {
        // Runs before every test, so NoteStore can use the stubbed key store from its first
        // access.
        AndroidKeyStoreStub.install();
    }

    private static NoteStore store() throws Exception {
        return NoteStore.get(RuntimeEnvironment.getApplication());
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent is a plain
        // launch.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the first view whose text or content description contains the string, asserting that
     * one exists. The cast is unchecked, so a wrong expected type fails only at the caller.
     */
    private <T extends View> T find(String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view " + description, found.isEmpty());
        View view = found.get(0);
        // findViewsWithText matches parts too ("Метки" in "Заметки"): a whole match comes first.
        for (View candidate : found)
            if (description.equals(String.valueOf(candidate.getContentDescription()))) { view = candidate; break; }
        @SuppressWarnings("unchecked") T typed = (T) view;
        return typed;
    }

    private void click(String description) {
        View view = find(description);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling runs everything the click posted, so assertions see its effects.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes straight to the store, bypassing the UI, so a test can seed notes before or after the
     * activity starts.
     */
    private Note saved(String title, String label) throws Exception {
        Note note = Note.create();
        note.title = title;
        if (label != null) note.labels.add(label);
        store().save(note);
        return note;
    }

    private AlertDialog dialog() {
        // Idles first because dialogs are often shown by posted work.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void typedNoteIsStoredOnClose() throws Exception {
        start(null);
        click("Новая заметка");
        ((EditText) find("Заголовок")).setText("Список дел");
        ((EditText) find("Заметка")).setText("позвонить");
        // Back closes the editor, which must store the note; its title then appears in the list.
        activity.onBackPressed();
        assertEquals("позвонить", store().all().get(0).body);
        find("Список дел");
    }

    @Test public void checklistItemsAreCheckedAndIndented() throws Exception {
        start(null);
        click("Новый список");
        ((EditText) find("Пункт")).setText("Молоко");
        ((CheckBox) find("Выполнено")).setChecked(true);
        // Shifts and ticks the first item before a second one is added, so only item 0 must carry
        // checked and indent 1.
        click("Сдвинуть вправо");
        click("Добавить пункт");
        activity.onBackPressed();
        Note note = store().all().get(0);
        assertEquals("checklist", note.kind);
        assertEquals(2, note.items.size());
        assertTrue(note.items.get(0).checked);
        assertEquals(1, note.items.get(0).indent);
    }

    @Test public void pinColourAndArchive() throws Exception {
        Note note = saved("Идеи", null);
        start(null);
        click("Идеи");
        click("Закрепить");
        click("Цвет");
        // Picks the second colour in the list, which the store must hold as "coral".
        shadowOf(dialog()).clickOnItem(1);
        click("В архив");
        activity.onBackPressed();
        Note stored = store().find(note.id);
        assertTrue(stored.pinned && stored.archived);
        assertEquals("coral", stored.color);
        // An archived note leaves the main list empty; in the archive view, the pinned title
        // carries the pin prefix.
        find("Здесь пока пусто");
        click("Архив");
        find("📌 Идеи");
    }

    @Test public void dailyReminderIsSetFromPickers() throws Exception {
        Note note = saved("Таблетки", null);
        start(null);
        click("Таблетки");
        click("Напоминание");
        // The first choice picks the repeat, item 1 being "daily"; the two positive buttons then
        // accept the next two dialogs.
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        Note stored = store().find(note.id);
        // Only requires a future time, since the chosen hour depends on the picker defaults.
        assertTrue(stored.reminderAt > System.currentTimeMillis());
        assertEquals("daily", stored.reminderRepeat);
    }

    @Test public void newNoteClosedEmptyIsGone() throws Exception {
        start(null);
        click("Новая заметка");
        activity.onBackPressed();
        // A new note closed with nothing typed must not be stored.
        assertTrue(store().all().isEmpty());
    }

    @Test public void trashThenRestoreFromTrashView() throws Exception {
        Note note = saved("Черновик", null);
        start(null);
        click("Черновик");
        click("В корзину");
        // Trashing marks the note with a nonzero trashedAt rather than removing it.
        assertTrue(store().find(note.id).trashedAt > 0);
        click("Корзина");
        click("Черновик");
        // Tapping a note in the trash opens a dialog whose positive button restores it, setting
        // trashedAt back to 0.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, store().find(note.id).trashedAt);
    }

    @Test public void renamedLabelShowsOnItsNotesAndEmptyNameIsRefused() throws Exception {
        saved("Отчёт", "Работа");
        start(null);
        // The blank name goes first and must be refused with the length message; "Офис" then
        // renames "Работа".
        for (String name : new String[]{" ", "Офис"}) {
            click("Метки");
            shadowOf(dialog()).clickOnItem(0);
            shadowOf(dialog()).clickOnItem(1);
            AlertDialog ask = dialog();
            ((EditText) shadowOf(ask).getView()).setText(name);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (name.isBlank()) assertEquals("Метка должна содержать от 1 до 50 символов",
                    shadowOf(dialog()).getMessage());
        }
        find("Метки: Офис");
        // Only "Офис" remains, so the rename replaces the old label instead of adding one.
        assertEquals("[Офис]", store().labels().toString());
    }

    @Test public void newLabelPutOnNoteShowsInItsView() throws Exception {
        Note note = saved("Рецепт", null);
        saved("Другая", null);
        start(null);
        click("Рецепт");
        click("Метки заметки");
        // The neutral button of the note's label dialog creates a new label and puts it on the
        // open note.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText("Кухня");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        assertEquals("[Кухня]", store().find(note.id).labels.toString());
        click("Метки");
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        find("Метка «Кухня»");
        find("Рецепт");
        // The view filtered by the new label must show only the note carrying it.
        ArrayList<View> other = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(other, "Другая", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(other.isEmpty());
    }

    @Test public void unreadableNotesAreShown() throws Exception {
        // Overwrites the store file with bytes that are not a valid store, so opening it must fail
        // and show the error text instead of crashing.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.enc").toPath(), new byte[64]);
        start(null);
        find("Не удалось открыть заметки");
    }

    @Test public void listReloadsWhenNotesChange() throws Exception {
        start(null);
        // Saved after start, so the list can show it only by reloading on a store change.
        saved("Пришла с синхронизацией", null);
        ShadowLooper.idleMainLooper();
        find("Пришла с синхронизацией");
    }

    @Test public void noteIdExtraOpensThatNote() throws Exception {
        Note note = saved("Из напоминания", null);
        // A "noteId" extra in the launch intent must open that note's editor directly.
        start(new Intent().putExtra("noteId", note.id));
        assertEquals("Из напоминания", ((EditText) find("Заголовок")).getText().toString());
    }

    @Test public void pickedKeepJsonIsImported() throws Exception {
        File keep = File.createTempFile("keep", ".json");
        // A Keep-style export whose attachment file is absent: the note is still imported, and the
        // missing file is reported in a dialog.
        Files.writeString(keep.toPath(), "{\"title\":\"Из Keep\",\"textContent\":\"текст\","
                + "\"attachments\":[{\"filePath\":\"нет.png\"}]}");
        start(null);
        click("Импорт");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Feeds the temp file back as the document picker's result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(keep)));
        ShadowLooper.idleMainLooper();
        assertEquals("Из Keep", store().all().get(0).title);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Не найдено вложение: нет.png"));
    }

    @Test public void exportedFileImportsIntoEmptyStore() throws Exception {
        Note note = saved("В резерв", null);
        File target = File.createTempFile("backup", ".json");
        start(null);
        click("Экспорт");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        ImportExport.Result result = ImportExport.readDetailed(Files.newInputStream(target.toPath()), target.getName());
        // Deleting the app's files empties storage, so the fresh NoteStore starts with no notes.
        for (File f : activity.getFilesDir().listFiles()) if (f.isFile()) f.delete();
        NoteStore empty = new NoteStore(activity);
        // importJson must count exactly one imported note from the exported copy.
        assertEquals(1, empty.importJson(NoteStore.document(Map.of(note.id, result.notes.get(0)))));
        assertEquals("В резерв", empty.find(note.id).title);
    }

    @Test public void cameraResultBecomesAttachment() throws Exception {
        saved("Фото", null);
        start(null);
        click("Фото");
        click("Сделать фото");
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // These bytes begin like a JPEG, which the saved attachment must report as image/jpeg.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        activity.onBackPressed();
        Note.Attachment photo = store().all().get(0).attachments.get(0);
        assertEquals("image/jpeg", photo.mimeType);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}, Base64.getDecoder().decode(photo.data));
        // The temporary capture must be deleted after it becomes an attachment.
        assertEquals(0, new File(activity.getCacheDir(), "captures").list().length);
    }

    @Test public void drawingIsSavedOpenedAgainAndShared() throws Exception {
        saved("Схема", null);
        start(null);
        click("Схема");
        click("Рисунок");
        DrawingView canvas = find("Холст для рисования");
        long t = 0;
        // Down, move and up form a single stroke on the canvas.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 150, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 300, 0));
        String strokes = canvas.serialize();
        assertTrue(strokes.contains("points"));
        click("Сохранить рисунок");
        activity.onBackPressed();
        Note.Attachment drawing = store().all().get(0).attachments.get(0);
        assertEquals(MainActivity.DRAWING, drawing.mimeType);
        click("Схема");
        click("Открыть рисунок");
        // Reopening the saved drawing must restore exactly the strokes serialized before saving.
        assertEquals(strokes, ((DrawingView) find("Холст для рисования")).serialize());
        activity.onBackPressed();
        click("Поделиться");
        // Sharing starts a chooser; the real send intent is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // 0x89 is the first byte of the PNG signature, so the shared stream is a PNG image.
            assertEquals((byte) 0x89, in.readAllBytes()[0]);
        }
    }

    @Test public void savedSyncSettingsLoadBackWithPassword() throws Exception {
        start(null);
        click("Синхронизация");
        ((EditText) find("Имя домашней сети Wi-Fi")).setText("Дом");
        ((EditText) find("Адрес файла на сервере WebDAV")).setText("http://localhost/dav/notes.json");
        ((EditText) find("Пользователь")).setText("мама");
        ((EditText) find("Пароль")).setText("секрет");
        click("Сохранить");
        ConnectionSettings settings = ConnectionSettings.load(activity);
        assertEquals("Дом", settings.ssid);
        assertEquals("секрет", settings.password);
        // The password must load back through ConnectionSettings, yet must not appear in plain
        // text in the "connection" preferences.
        assertFalse(activity.getSharedPreferences("connection", 0).getAll().toString().contains("секрет"));
    }
}
