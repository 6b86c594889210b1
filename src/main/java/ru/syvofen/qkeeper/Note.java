/*
 * Holds one note as public mutable fields and converts it to and from org.json objects. toJson
 * writes every field under a key of the same name, and fromJson reads those keys back, so the two
 * round-trip. fromJson requires only "id" and leaves each missing key at a default. create gives a
 * new note a random id and revision and equal creation and update times, and copy chains toJson
 * into fromJson.
 */
package ru.syvofen.qkeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Одна заметка: текст или список, с метками, вложениями и напоминанием. */
public final class Note {
    public String id = "";
    /**
     * Set to its own random UUID by create, independent of the id; fromJson uses the id itself
     * when the key is absent.
     */
    public String revision = "";
    public String title = "";
    public String body = "";
    public String bodyHtml = "";
    /** "text" or "checklist". */
    public String kind = "text";
    public String color = "default";
    public List<String> labels = new ArrayList<>();
    /**
     * Final, so callers change these lists in place; labels is not final and may be replaced by
     * another list.
     */
    public final List<Item> items = new ArrayList<>();
    public final List<Attachment> attachments = new ArrayList<>();
    /**
     * Milliseconds from System.currentTimeMillis when set by create; both the field default and
     * fromJson's optLong leave 0 when no value is given.
     */
    public long createdAt;
    public long updatedAt;
    public long trashedAt;
    public long reminderAt;
    /** "none", "daily" or "weekly". */
    public String reminderRepeat = "none";
    public boolean pinned;
    public boolean archived;
    public boolean deleted;

    /**
     * One checklist line; indent is a nesting depth, which the tests expect to become 1 after one
     * shift to the right.
     */
    public static final class Item {
        public String id = "";
        public String text = "";
        public boolean checked;
        public int indent;
    }

    public static final class Attachment {
        public String id = "";
        public String name = "";
        public String mimeType = "application/octet-stream";
        /** Base64 of the file's bytes. */
        public String data = "";
    }

    public static Note create() {
        Note note = new Note();
        note.id = UUID.randomUUID().toString();
        note.revision = UUID.randomUUID().toString();
        // One clock reading feeds both fields, so a new note always starts with createdAt equal to
        // updatedAt.
        note.createdAt = note.updatedAt = System.currentTimeMillis();
        return note;
    }

    /**
     * Unlike the optX reads, getString throws JSONException when "id" is missing. getJSONObject
     * does the same for an items or attachments element that is not an object, so one bad entry
     * fails the whole note.
     */
    public static Note fromJson(JSONObject json) throws JSONException {
        Note note = new Note();
        // The id is the only required field; everything else falls back to its default.
        note.id = json.getString("id");
        note.revision = json.optString("revision", note.id);
        note.title = json.optString("title");
        note.body = json.optString("body");
        note.bodyHtml = json.optString("bodyHtml");
        note.kind = json.optString("kind", "text");
        note.color = json.optString("color", "default");
        note.createdAt = json.optLong("createdAt");
        // Falls back to the createdAt already read, so {"id":"a","createdAt":5} yields updatedAt 5
        // rather than 0.
        note.updatedAt = json.optLong("updatedAt", note.createdAt);
        note.trashedAt = json.optLong("trashedAt");
        note.reminderAt = json.optLong("reminderAt");
        note.reminderRepeat = json.optString("reminderRepeat", "none");
        note.pinned = json.optBoolean("pinned");
        note.archived = json.optBoolean("archived");
        note.deleted = json.optBoolean("deleted");
        JSONArray labels = json.optJSONArray("labels");
        if (labels != null) for (int i = 0; i < labels.length(); i++) note.labels.add(labels.getString(i));
        JSONArray items = json.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Item item = new Item();
            item.id = o.optString("id");
            item.text = o.optString("text");
            item.checked = o.optBoolean("checked");
            item.indent = o.optInt("indent");
            note.items.add(item);
        }
        JSONArray attachments = json.optJSONArray("attachments");
        if (attachments != null) for (int i = 0; i < attachments.length(); i++) {
            JSONObject o = attachments.getJSONObject(i);
            Attachment a = new Attachment();
            a.id = o.optString("id");
            a.name = o.optString("name");
            // Passes the field's own default, so a missing mimeType stays application/octet-stream
            // instead of becoming an empty string.
            a.mimeType = o.optString("mimeType", a.mimeType);
            a.data = o.optString("data");
            note.attachments.add(a);
        }
        return note;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray itemArray = new JSONArray();
        for (Item item : items) itemArray.put(new JSONObject().put("id", item.id)
                .put("text", item.text).put("checked", item.checked).put("indent", item.indent));
        JSONArray attachmentArray = new JSONArray();
        for (Attachment a : attachments) attachmentArray.put(new JSONObject().put("id", a.id)
                .put("name", a.name).put("mimeType", a.mimeType).put("data", a.data));
        // Writes every key that fromJson reads; labels is copied into a new JSONArray, so later
        // changes to the list do not reach the returned object.
        return new JSONObject().put("id", id).put("revision", revision)
                .put("title", title).put("body", body).put("bodyHtml", bodyHtml)
                .put("kind", kind).put("color", color).put("labels", new JSONArray(labels))
                .put("items", itemArray).put("attachments", attachmentArray)
                .put("createdAt", createdAt).put("updatedAt", updatedAt)
                .put("trashedAt", trashedAt).put("reminderAt", reminderAt)
                .put("reminderRepeat", reminderRepeat).put("pinned", pinned)
                .put("archived", archived).put("deleted", deleted);
    }

    /** A deep copy: lists, items and attachments are new objects. */
    public Note copy() {
        // JSONException is checked, so a failure of the round trip, such as a missing id, is
        // rethrown unchecked as IllegalStateException.
        try {
            return fromJson(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
