/*
 * Handles the app's reminder alarm and the system events that can make scheduled alarms stale.
 * Each accepted broadcast other than the reminder action only asks ReminderScheduler to rebuild
 * all alarms. A reminder broadcast is first checked against the stored note. If it is still
 * current, it is shown as a notification, marked delivered, moved to its next occurrence when it
 * repeats, and followed by a full reschedule. Failures are not thrown back to the system; they are
 * recorded as an "error" entry in the "reminders" preferences.
 */
package ru.syvofen.qkeeper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!ReminderScheduler.ACTION.equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_TIME_CHANGED.equals(action)
                && !Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                && !AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)
                && !NoteStore.DATA_CHANGED.equals(action)) return;
        // Catching here keeps a storage or system failure from crashing the receiver; the message
        // stays in preferences until a successful reschedule removes it.
        try { receive(context, intent); }
        catch (Exception e) {
            context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
                    .edit().putString("error", "Не удалось обработать напоминание").apply();
        }
    }

    private void receive(Context context, Intent intent) throws Exception {
        if (!ReminderScheduler.ACTION.equals(intent.getAction())) {
            ReminderScheduler.reschedule(context);
            return;
        }
        String id = intent.getStringExtra("noteId");
        if (id == null) return;
        Note note = NoteStore.get(context).find(id);
        long at = intent.getLongExtra("at", 0);
        // The alarm carries the reminderAt it was set for. If the note's time has since changed,
        // or the note is gone, trashed or has no reminder, the alarm is stale and is dropped.
        if (note == null || note.deleted || note.trashedAt > 0
                || note.reminderAt <= 0 || note.reminderAt != at) return;
        SharedPreferences reminders = context.getSharedPreferences(
                "reminders", Context.MODE_PRIVATE);
        // A reminder already delivered for this exact time is not shown twice, for example when a
        // later reschedule fires it again.
        if (reminders.getLong("delivered:" + id, 0) == at) return;
        String title = note.title.isEmpty() ? "Напоминание QKeeper" : note.title;
        if (title.length() > 200) title = title.substring(0, 200);
        String body = note.body;
        // Checklists show only unchecked items, one per line with a box prefix. The loop stops
        // once the text passes 4000 characters, and the cut below trims the rest.
        if ("checklist".equals(note.kind)) {
            StringBuilder lines = new StringBuilder();
            for (Note.Item item : note.items) {
                if (item.checked) continue;
                if (lines.length() > 0) lines.append('\n');
                lines.append("☐ ").append(item.text);
                if (lines.length() > 4000) break;
            }
            body = lines.toString();
        }
        if (body.isEmpty()) body = "Открыть заметку";
        if (body.length() > 4000) body = body.substring(0, 4000) + "…";
        Intent openIntent = new Intent().setClassName(context, "ru.syvofen.qkeeper.MainActivity")
                .setData(Uri.parse("qkeeper://note/" + Uri.encode(id)))
                .putExtra("noteId", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (ReminderScheduler.notificationsAllowed(context)) {
            Notification notification = new Notification.Builder(context,
                    ReminderScheduler.CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setShowWhen(true).setWhen(at).build();
            // The tag is the note id and the id is 1, the same pair that ReminderScheduler.cancel
            // and reschedule use to remove the notification.
            context.getSystemService(NotificationManager.class)
                    .notify(id, 1, notification);
        }
        // The reminder is marked delivered even when notifications are blocked, so it is not
        // scheduled again for the same time.
        ReminderScheduler.delivered(context, note);
        // Only whether this value is non-zero is used; the actual step is counted in calendar days
        // below.
        long repeat = "daily".equals(note.reminderRepeat) ? 86_400_000L
                : "weekly".equals(note.reminderRepeat) ? 604_800_000L : 0L;
        if (repeat > 0) {
            Calendar next = Calendar.getInstance(); next.setTimeInMillis(at);
            // Adding calendar days keeps the wall-clock time across daylight-saving shifts, and
            // the loop skips every missed occurrence: a weekly reminder for Monday 09:00 handled
            // on Wednesday moves to the next Monday 09:00.
            do { next.add(Calendar.DAY_OF_YEAR,
                    "daily".equals(note.reminderRepeat) ? 1 : 7); }
            while (next.getTimeInMillis() <= System.currentTimeMillis());
            note.reminderAt = next.getTimeInMillis();
            NoteStore.get(context).save(note);
        }
        // The saved new reminderAt no longer matches the delivered marker, so this pass sets the
        // next alarm.
        ReminderScheduler.reschedule(context);
    }
}
