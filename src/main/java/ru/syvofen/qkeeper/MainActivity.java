package ru.syvofen.qkeeper;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Главный экран: списки заметок, редактор, рисунок и настройки синхронизации. */
public final class MainActivity extends Activity {
    static final String DRAWING = "application/vnd.qkeeper.drawing+json";
    static final String[] COLORS = {"default", "coral", "rose", "peach", "sand", "sage", "mint",
            "blue", "lavender", "gray"};
    private static final String[] COLOR_NAMES = {"Без цвета", "Коралловый", "Розовый",
            "Персиковый", "Песочный", "Шалфей", "Мятный", "Голубой", "Лавандовый", "Серый"};
    private static final int[] COLOR_VALUES = {0xFFFFFFFF, 0xFFFAAFA8, 0xFFF6CEE0, 0xFFFFE0B2,
            0xFFFFF8B8, 0xFFE2F0D9, 0xFFCDEDE3, 0xFFD3E4F5, 0xFFE4D7F0, 0xFFE8EAED};
    private static final int INK = 0xFF202124;
    private static final int IMPORT = 1, EXPORT = 2, CAPTURE = 3, PERMISSIONS = 4;
    private NoteStore store;
    /** "notes", "archive", "trash" or "label:" plus a label name. */
    private String mode = "notes";
    /** "list", "editor", "drawing" or "settings". */
    private String screen = "list";
    private Note editing, original;
    private boolean isNew;
    private EditText titleField, bodyField;
    private final List<EditText> itemFields = new ArrayList<>();
    private File capture;
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if ("list".equals(screen)) showList();
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        HomeWifiSync.install(this);
        ReminderScheduler.reschedule(this);
        try {
            store = NoteStore.get(this);
        } catch (Exception e) {
            // An unreadable notes file is shown, never replaced by an empty list.
            TextView error = text("Не удалось открыть заметки: " + e.getMessage(), 18);
            error.setPadding(dp(16), dp(16), dp(16), dp(16));
            setContentView(error);
            return;
        }
        showList();
        openRequested(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (store == null) return;
        if ("editor".equals(screen) && !closeEditor()) return;
        openRequested(intent);
    }

    private void openRequested(Intent intent) {
        String id = intent == null ? null : intent.getStringExtra("noteId");
        if (id == null) return;
        try {
            Note note = store.find(id);
            if (note == null) toast("Заметка не найдена");
            else openEditor(note, false);
        } catch (Exception e) { fail(e); }
    }

    @Override protected void onStart() {
        super.onStart();
        registerReceiver(changes, new IntentFilter(NoteStore.DATA_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        if (store != null && "list".equals(screen)) showList();
    }

    @Override protected void onStop() {
        unregisterReceiver(changes);
        super.onStop();
    }

    @Override public void onBackPressed() {
        if ("editor".equals(screen)) closeEditor();
        else if ("drawing".equals(screen)) showEditor();
        else if ("settings".equals(screen)) showList();
        else if (!"notes".equals(mode)) { mode = "notes"; showList(); }
        else super.onBackPressed();
    }

    // ---- list ----

    /** Notes of one view: live ones pinned first, then newest, as all() orders them. */
    static List<Note> visible(List<Note> all, String mode) {
        List<Note> out = new ArrayList<>();
        for (Note note : all) {
            boolean trashed = note.trashedAt > 0;
            if ("trash".equals(mode) ? trashed : !trashed && ("archive".equals(mode) ? note.archived
                    : mode.startsWith("label:") ? note.labels.contains(mode.substring(6))
                    : !note.archived)) out.add(note);
        }
        // The sort is stable, so each group stays newest first.
        if (!"trash".equals(mode)) out.sort((a, b) -> Boolean.compare(b.pinned, a.pinned));
        return out;
    }

    /** The title, or else the start of the body or of the items. */
    static String preview(Note note) {
        String text = note.title.trim();
        if (text.isEmpty()) text = note.body.trim();
        if (text.isEmpty()) for (Note.Item item : note.items) {
            if (!item.text.trim().isEmpty()) { text = item.text.trim(); break; }
        }
        if (text.isEmpty()) return "Без названия";
        text = text.split("\n", 2)[0];
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    private void showList() {
        screen = "list";
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(toolbar(
                icon("note", "Новая заметка", v -> newNote(false)),
                icon("check", "Новый список", v -> newNote(true)),
                icon("grid", "Заметки", v -> { mode = "notes"; showList(); }),
                icon("archive", "Архив", v -> { mode = "archive"; showList(); }),
                icon("trash", "Корзина", v -> { mode = "trash"; showList(); }),
                icon("label", "Метки", v -> labelsDialog()),
                icon("download", "Импорт", v -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)),
                icon("upload", "Экспорт", v -> pick(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "qkeeper-backup.json"), EXPORT)),
                icon("settings", "Синхронизация", v -> showSettings())));
        String heading = "trash".equals(mode) ? "Корзина" : "archive".equals(mode) ? "Архив"
                : mode.startsWith("label:") ? "Метка «" + mode.substring(6) + "»" : "Заметки";
        TextView title = text(heading, 22);
        title.setPadding(dp(16), dp(8), dp(16), dp(8));
        page.addView(title);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        try {
            List<Note> notes = visible(store.all(), mode);
            if (notes.isEmpty()) list.addView(text("Здесь пока пусто", 16));
            for (Note note : notes) list.addView(card(note));
        } catch (Exception e) {
            list.addView(text("Не удалось прочитать заметки: " + e.getMessage(), 16));
        }
        page.addView(scroll(list), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private View card(Note note) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(colorOf(note.color));
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView title = text((note.pinned ? "📌 " : "") + preview(note), 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        if (!note.labels.isEmpty()) card.addView(text("Метки: " + String.join(", ", note.labels), 13));
        if (note.reminderAt > 0) card.addView(text("🔔 " + reminderText(note), 13));
        card.setOnClickListener(v -> {
            if ("trash".equals(mode)) trashDialog(note);
            else openEditor(note, false);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(12), dp(4), dp(12), dp(4));
        card.setLayoutParams(params);
        return card;
    }

    private void trashDialog(Note note) {
        new AlertDialog.Builder(this).setTitle(preview(note))
                .setPositiveButton("Восстановить", (d, w) -> run(() -> store.restore(note)))
                .setNegativeButton("Удалить навсегда", (d, w) -> run(() -> store.remove(note.id)))
                .show();
    }

    private void labelsDialog() {
        try {
            List<String> labels = store.labels();
            if (labels.isEmpty()) { toast("Меток пока нет: добавьте их в заметке"); return; }
            new AlertDialog.Builder(this).setTitle("Метки")
                    .setItems(labels.toArray(new String[0]), (d, i) -> labelDialog(labels.get(i)))
                    .show();
        } catch (Exception e) { fail(e); }
    }

    private void labelDialog(String label) {
        new AlertDialog.Builder(this).setTitle(label)
                .setItems(new String[]{"Показать заметки", "Переименовать", "Удалить"}, (d, which) -> {
                    if (which == 0) { mode = "label:" + label; showList(); }
                    else if (which == 1) ask("Новое имя метки", label, name -> {
                        store.renameLabel(label, name);
                        if (mode.equals("label:" + label)) mode = "label:" + name.trim();
                    });
                    else run(() -> {
                        store.deleteLabel(label);
                        if (mode.equals("label:" + label)) mode = "notes";
                    });
                }).show();
    }

    // ---- editor ----

    private void newNote(boolean checklist) {
        Note note = Note.create();
        if (checklist) {
            note.kind = "checklist";
            note.items.add(newItem());
        }
        try {
            store.save(note);
        } catch (Exception e) { fail(e); return; }
        openEditor(note, true);
    }

    private static Note.Item newItem() {
        Note.Item item = new Note.Item();
        item.id = UUID.randomUUID().toString();
        return item;
    }

    private void openEditor(Note note, boolean created) {
        editing = note.copy();
        original = note.copy();
        isNew = created;
        showEditor();
    }

    /** Copies what the editor's fields hold into the note being edited. */
    private void readEditor() {
        if (!"editor".equals(screen) || editing == null) return;
        editing.title = titleField.getText().toString();
        if (bodyField != null) editing.body = bodyField.getText().toString();
        for (int i = 0; i < itemFields.size(); i++)
            editing.items.get(i).text = itemFields.get(i).getText().toString();
    }

    /** Saves and returns to the list; false when the save failed and the editor stays. */
    private boolean closeEditor() {
        readEditor();
        try {
            if (editing.toJson().toString().equals(original.toJson().toString())) {
                // An untouched new note is dropped rather than left as an empty note.
                if (isNew) store.discardEmptyDraft(editing.id, original.revision);
            } else if (!store.saveEditor(editing, original).id.equals(editing.id)) {
                toast("Заметка изменилась, пока была открыта: ваша версия сохранена копией «(конфликт)»");
            }
        } catch (Exception e) { fail(e); return false; }
        editing = original = null;
        showList();
        return true;
    }

    private void showEditor() {
        screen = "editor";
        itemFields.clear();
        bodyField = null;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(colorOf(editing.color));
        page.addView(toolbar(
                icon("back", "Закрыть", v -> closeEditor()),
                icon("pin", editing.pinned ? "Открепить" : "Закрепить", v -> {
                    readEditor(); editing.pinned = !editing.pinned; showEditor(); }),
                icon("archive", editing.archived ? "Вернуть из архива" : "В архив", v -> {
                    readEditor(); editing.archived = !editing.archived; showEditor(); }),
                icon("palette", "Цвет", v -> colorDialog()),
                icon("label", "Метки заметки", v -> noteLabelsDialog()),
                icon("bell", "Напоминание", v -> reminderDialog()),
                icon("image", "Сделать фото", v -> takePhoto()),
                icon("brush", "Рисунок", v -> { readEditor(); showDrawing(null); }),
                icon("trash", "В корзину", v -> {
                    readEditor(); editing.trashedAt = System.currentTimeMillis(); closeEditor(); })));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), 0, dp(12), dp(12));
        titleField = field("Заголовок", editing.title);
        titleField.setTextSize(20);
        content.addView(titleField);
        if (editing.reminderAt > 0) content.addView(text("🔔 " + reminderText(editing), 14));
        if (!editing.labels.isEmpty()) content.addView(text("Метки: " + String.join(", ", editing.labels), 14));
        if ("checklist".equals(editing.kind)) {
            for (Note.Item item : editing.items) content.addView(itemRow(item));
            content.addView(action("plus", "Добавить пункт", v -> {
                readEditor(); editing.items.add(newItem()); showEditor(); }));
        } else {
            bodyField = field("Заметка", editing.body);
            bodyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            bodyField.setMinLines(4);
            content.addView(bodyField);
        }
        for (Note.Attachment attachment : editing.attachments) content.addView(attachmentRow(attachment));
        page.addView(scroll(content), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private View itemRow(Note.Item item) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(24) * item.indent, 0, 0, 0);
        CheckBox box = new CheckBox(this);
        box.setChecked(item.checked);
        box.setContentDescription("Выполнено");
        box.setOnCheckedChangeListener((b, checked) -> item.checked = checked);
        row.addView(box);
        EditText text = field("Пункт", item.text);
        itemFields.add(text);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(item.indent > 0
                ? icon("back", "Сдвинуть влево", v -> { readEditor(); item.indent = 0; showEditor(); })
                : icon("play", "Сдвинуть вправо", v -> { readEditor(); item.indent = 1; showEditor(); }));
        return row;
    }

    private View attachmentRow(Note.Attachment attachment) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(6), 0, dp(6));
        Bitmap picture = null;
        try {
            if (DRAWING.equals(attachment.mimeType)) picture = drawing(attachment).renderBitmap();
            else if (attachment.mimeType.startsWith("image/")) {
                byte[] data = Base64.getDecoder().decode(attachment.data);
                picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception ignored) {
            // An attachment that cannot be shown as a picture is listed by its name.
        }
        if (picture != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(picture);
            image.setAdjustViewBounds(true);
            image.setContentDescription(DRAWING.equals(attachment.mimeType) ? "Открыть рисунок" : attachment.name);
            if (DRAWING.equals(attachment.mimeType)) image.setOnClickListener(v -> {
                readEditor(); showDrawing(attachment); });
            row.addView(image, new LinearLayout.LayoutParams(0, dp(160), 1));
        } else row.addView(text("📎 " + attachment.name, 15), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(icon("share", "Поделиться", v -> share(attachment)));
        return row;
    }

    private void colorDialog() {
        readEditor();
        new AlertDialog.Builder(this).setTitle("Цвет").setItems(COLOR_NAMES, (d, i) -> {
            editing.color = COLORS[i];
            showEditor();
        }).show();
    }

    private void noteLabelsDialog() {
        readEditor();
        List<String> names;
        try {
            names = store.labels();
        } catch (Exception e) { fail(e); return; }
        for (String label : editing.labels) if (!names.contains(label)) names.add(label);
        boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < checked.length; i++) checked[i] = editing.labels.contains(names.get(i));
        new AlertDialog.Builder(this).setTitle("Метки заметки")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, i, on) -> {
                    editing.labels.remove(names.get(i));
                    if (on) editing.labels.add(names.get(i));
                })
                .setPositiveButton("Готово", (d, w) -> showEditor())
                .setNeutralButton("Новая метка", (d, w) -> ask("Новая метка", "", name -> {
                    store.createLabel(name);
                    if (!editing.labels.contains(name.trim())) editing.labels.add(name.trim());
                }))
                .show();
    }

    private void reminderDialog() {
        readEditor();
        if (!ReminderScheduler.notificationsAllowed(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS);
        String[] repeats = {"none", "daily", "weekly"};
        new AlertDialog.Builder(this).setTitle("Напоминание")
                .setItems(new String[]{"Один раз", "Каждый день", "Каждую неделю", "Убрать напоминание"}, (d, which) -> {
                    if (which == 3) {
                        editing.reminderAt = 0;
                        editing.reminderRepeat = "none";
                        showEditor();
                        return;
                    }
                    Calendar at = Calendar.getInstance();
                    if (editing.reminderAt > 0) at.setTimeInMillis(editing.reminderAt);
                    else at.add(Calendar.HOUR_OF_DAY, 1);
                    new DatePickerDialog(this, (p, year, month, day) -> {
                        at.set(year, month, day);
                        new TimePickerDialog(this, (t, hour, minute) -> {
                            at.set(Calendar.HOUR_OF_DAY, hour);
                            at.set(Calendar.MINUTE, minute);
                            at.set(Calendar.SECOND, 0);
                            at.set(Calendar.MILLISECOND, 0);
                            editing.reminderAt = at.getTimeInMillis();
                            editing.reminderRepeat = repeats[which];
                            showEditor();
                        }, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), true).show();
                    }, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)).show();
                }).show();
    }

    private static String reminderText(Note note) {
        String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(note.reminderAt));
        return "daily".equals(note.reminderRepeat) ? when + ", каждый день"
                : "weekly".equals(note.reminderRepeat) ? when + ", каждую неделю" : when;
    }

    // ---- attachments, camera and drawing ----

    private DrawingView drawing(Note.Attachment attachment) throws Exception {
        DrawingView view = new DrawingView(this);
        view.load(new String(Base64.getDecoder().decode(attachment.data), StandardCharsets.UTF_8));
        return view;
    }

    private void share(Note.Attachment attachment) {
        try {
            byte[] data;
            String name = attachment.name, mime = attachment.mimeType;
            if (DRAWING.equals(mime)) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                drawing(attachment).renderBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
                data = png.toByteArray();
                name = "Рисунок.png";
                mime = "image/png";
            } else data = Base64.getDecoder().decode(attachment.data);
            File dir = new File(getCacheDir(), "outgoing");
            dir.mkdirs();
            File file = new File(dir, name.isEmpty() ? "attachment" : name.replace('/', '_'));
            Files.write(file.toPath(), data);
            Uri uri = ShareProvider.share(this, file, mime);
            file.delete();
            Intent send = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Поделиться"));
        } catch (Exception e) { fail(e); }
    }

    private void takePhoto() {
        readEditor();
        try {
            capture = new File(new File(getCacheDir(), "captures"), "capture-" + UUID.randomUUID() + ".jpg");
            Uri uri = ShareProvider.shareForCapture(this, capture, "image/jpeg");
            pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAPTURE);
        } catch (Exception e) { fail(e); }
    }

    private void showDrawing(Note.Attachment attachment) {
        screen = "drawing";
        DrawingView canvas = new DrawingView(this);
        if (attachment != null) try {
            canvas.load(new String(Base64.getDecoder().decode(attachment.data), StandardCharsets.UTF_8));
        } catch (Exception e) { fail(e); }
        float[] width = {4f};
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(toolbar(
                icon("back", "Назад без сохранения", v -> showEditor()),
                icon("brush", "Чёрные чернила", INK, v -> canvas.setInk(INK)),
                icon("brush", "Красные чернила", 0xFFD93025, v -> canvas.setInk(0xFFD93025)),
                icon("brush", "Синие чернила", 0xFF1A73E8, v -> canvas.setInk(0xFF1A73E8)),
                icon("menu", "Толщина линии", v -> {
                    width[0] = width[0] >= 16f ? 2f : width[0] * 2;
                    canvas.setInkWidth(width[0]);
                    toast("Толщина: " + (int) width[0]);
                }),
                icon("close", "Ластик", v -> canvas.setEraser(true)),
                icon("undo", "Отменить", v -> canvas.undo()),
                icon("trash", "Очистить", v -> canvas.clear()),
                icon("check", "Сохранить рисунок", v -> {
                    try {
                        Note.Attachment target = attachment;
                        if (target == null) {
                            target = new Note.Attachment();
                            target.id = UUID.randomUUID().toString();
                            target.name = "Рисунок";
                            target.mimeType = DRAWING;
                            editing.attachments.add(target);
                        }
                        target.data = Base64.getEncoder().encodeToString(
                                canvas.serialize().getBytes(StandardCharsets.UTF_8));
                        showEditor();
                    } catch (Exception e) { fail(e); }
                })));
        page.addView(canvas, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    // ---- import, export and results ----

    private void pick(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (Exception e) { fail(e); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        try {
            if (request == CAPTURE && capture != null) {
                File photo = capture;
                capture = null;
                if (result == RESULT_OK && editing != null && photo.length() > 0) {
                    Note.Attachment attachment = new Note.Attachment();
                    attachment.id = UUID.randomUUID().toString();
                    attachment.name = photo.getName();
                    attachment.mimeType = "image/jpeg";
                    attachment.data = Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath()));
                    editing.attachments.add(attachment);
                    showEditor();
                }
                photo.delete();
            }
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            if (request == IMPORT) importFrom(data.getData());
            else if (request == EXPORT) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    out.write(ImportExport.export(store.exportJson()));
                }
                toast("Резервная копия сохранена");
            }
        } catch (Exception e) { fail(e); }
    }

    private void importFrom(Uri uri) throws Exception {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        ImportExport.Result result;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            result = ImportExport.readDetailed(in, name);
        }
        Map<String, Note> notes = new HashMap<>();
        for (Note note : result.notes) notes.put(note.id, note);
        int added = store.importJson(NoteStore.document(notes).put("labelRegistry", result.labelRegistry));
        StringBuilder report = new StringBuilder("Добавлено заметок: " + added);
        for (String warning : result.warnings) report.append("\n\n").append(warning);
        showList();
        say("Импорт", report.toString());
    }

    // ---- sync settings ----

    private void showSettings() {
        screen = "settings";
        ConnectionSettings settings;
        try {
            settings = ConnectionSettings.load(this);
        } catch (Exception e) {
            fail(e);
            settings = new ConnectionSettings("", "", "", "");
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), 0, dp(12), dp(12));
        page.addView(toolbar(icon("back", "Назад", v -> showList())));
        page.addView(text("Синхронизация по домашнему Wi-Fi", 20));
        EditText ssid = field("Имя домашней сети Wi-Fi", settings.ssid);
        page.addView(ssid);
        page.addView(action("wifi", "Подставить текущую сеть", v -> {
            String current = HomeWifiSync.currentSsid(this);
            if (current.isEmpty()) toast("Имя сети недоступно");
            else ssid.setText(current);
        }));
        EditText url = field("Адрес файла на сервере WebDAV", settings.url);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field("Пользователь", settings.user);
        EditText password = field("Пароль", settings.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(url);
        page.addView(user);
        page.addView(password);
        Switch enabled = new Switch(this);
        enabled.setText("Синхронизация включена");
        enabled.setChecked(HomeWifiSync.enabled(this));
        enabled.setOnCheckedChangeListener((b, on) -> HomeWifiSync.setEnabled(this, on));
        page.addView(enabled);
        String problem = HomeWifiSync.permissionProblem(this, true);
        if (!problem.isEmpty()) {
            page.addView(text(problem, 14));
            page.addView(action("settings", "Разрешить доступ к местоположению", v -> requestPermissions(
                    new String[]{HomeWifiSync.locationAllowed(this) ? Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            : Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS)));
        }
        SharedPreferences state = getSharedPreferences("sync-state", MODE_PRIVATE);
        long last = state.getLong("lastSuccess", 0);
        page.addView(text("Последняя синхронизация: " + (last > 0 ? DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(last)) : "ещё не было"), 14));
        String error = state.getString("error", "");
        if (!error.isEmpty()) page.addView(text("Последняя ошибка: " + error, 14));
        Runnable save = () -> run(() -> new ConnectionSettings(ssid.getText().toString(), url.getText().toString(),
                user.getText().toString(), password.getText().toString()).save(this));
        page.addView(action("check", "Сохранить", v -> { save.run(); toast("Настройки сохранены"); }));
        page.addView(action("sync", "Синхронизировать сейчас", v -> {
            save.run();
            Context app = getApplicationContext();
            SyncEngine.IO.execute(() -> {
                String message;
                try {
                    int conflicts = SyncEngine.sync(app, false, () -> false);
                    message = "Синхронизация завершена" + (conflicts > 0 ? ", конфликтов: " + conflicts : "");
                } catch (Exception e) {
                    message = "Синхронизация не удалась: " + e.getMessage();
                }
                String shown = message;
                runOnUiThread(() -> {
                    toast(shown);
                    if ("settings".equals(screen)) showSettings();
                });
            });
        }));
        setContentView(scroll(page));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if ("settings".equals(screen)) showSettings();
    }

    // ---- small helpers ----

    private interface Step { void run() throws Exception; }
    private interface Answer { void run(String value) throws Exception; }

    /** Runs a store call; a failure is shown, and the current screen is drawn again. */
    private void run(Step step) {
        try {
            step.run();
        } catch (Exception e) { fail(e); }
        if ("list".equals(screen)) showList();
        else if ("editor".equals(screen)) showEditor();
    }

    private void ask(String title, String value, Answer answer) {
        EditText input = field(title, value);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton("Готово", (d, w) -> run(() -> answer.run(input.getText().toString())))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void fail(Exception e) {
        say("Ошибка", e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private void say(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static int colorOf(String name) {
        for (int i = 0; i < COLORS.length; i++) if (COLORS[i].equals(name)) return COLOR_VALUES[i];
        return COLOR_VALUES[0];
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        return view;
    }

    private EditText field(String hint, String value) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setContentDescription(hint);
        return field;
    }

    private ImageButton icon(String glyph, String description, View.OnClickListener listener) {
        return icon(glyph, description, INK, listener);
    }

    private ImageButton icon(String glyph, String description, int color, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new Glyph(glyph, color));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        button.setOnClickListener(listener);
        return button;
    }

    private Button action(String glyph, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        Glyph icon = new Glyph(glyph, INK);
        icon.setBounds(0, 0, dp(24), dp(24));
        button.setCompoundDrawables(icon, null, null, null);
        button.setText(label);
        button.setContentDescription(label);
        button.setOnClickListener(listener);
        return button;
    }

    private View toolbar(View... buttons) {
        LinearLayout row = new LinearLayout(this);
        for (View button : buttons) row.addView(button);
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.addView(row);
        return bar;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return scroll;
    }
}
