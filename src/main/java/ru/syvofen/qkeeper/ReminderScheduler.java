/*
 * Keeps the system's alarms and this app's reminder notifications in line with the stored notes.
 * reschedule is the central pass: it rebuilds every alarm from the note list, cancels leftover
 * notifications and obsolete alarms, and records the scheduled note ids in the "reminders"
 * preferences so the next pass knows what to cancel. The same preferences hold per-note
 * "delivered:" markers written by delivered. Both the receiver and reschedule use these markers to
 * skip a reminder time that has already fired.
 */
package ru.syvofen.qkeeper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReminderScheduler {
    public static final String ACTION = "ru.syvofen.qkeeper.REMIND";
    public static final String CHANNEL = "note_reminders";

    private ReminderScheduler() {}

    /**
     * Intent matching ignores extras but compares the data URI, so each note gets a single
     * PendingIntent slot. Cancelling with at 0 therefore hits the alarm set for any time, and
     * FLAG_UPDATE_CURRENT replaces the old at extra.
     */
    private static PendingIntent pending(Context context, String id, long at) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReminderReceiver.class).setAction(ACTION)
                        .setData(Uri.parse("qkeeper://reminder/" + Uri.encode(id)))
                        .putExtra("noteId", id).putExtra("at", at),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean exactAlarmsAvailable(Context context) {
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before Android 12, exact alarms need no special access, so they count as available.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    public static boolean notificationsAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel that does not exist yet counts as allowed; reschedule creates it with high
        // importance.
        return channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Synchronized so that overlapping broadcasts cannot interleave their reads and writes of the
     * scheduled set.
     */
    public static synchronized void reschedule(Context context) {
        Context app = context.getApplicationContext();
        NotificationManager manager =
                app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Напоминания о заметках", NotificationManager.IMPORTANCE_HIGH));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = app.getSharedPreferences(
                "reminders", Context.MODE_PRIVATE);
        // Copied because the set returned by SharedPreferences must not be modified.
        Set<String> previous = new HashSet<>(
                prefs.getStringSet("scheduled", new HashSet<>()));
        Set<String> active = new HashSet<>();
        long now = System.currentTimeMillis();
        List<Note> notes;
        try { notes = NoteStore.get(app).all(); }
        catch (Exception e) {
            prefs.edit().putString("error",
                    "Не удалось прочитать заметки для напоминаний").apply();
            // Returning here leaves the existing alarms and the scheduled set untouched when the
            // notes cannot be read.
            return;
        }
        prefs.edit().remove("error").apply();
        Map<String, Note> current = new HashMap<>();
        for (Note candidate : notes) current.put(candidate.id, candidate);
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            if (!CHANNEL.equals(status.getNotification().getChannelId())
                    || status.getTag() == null) continue;
            // Only touch notifications whose tag belongs to a known reminder
            boolean known = current.containsKey(status.getTag())
                    || previous.contains(status.getTag())
                    || prefs.contains("delivered:" + status.getTag());
            if (!known) continue;
            Note visible = current.get(status.getTag());
            // A notification is cancelled only when its note is gone, deleted, trashed or has its
            // reminder cleared. One whose note simply moved to a new time stays visible.
            if (visible == null || visible.deleted
                    || visible.trashedAt > 0 || visible.reminderAt <= 0) {
                manager.cancel(status.getTag(), status.getId());
            }
        }
        for (Note note : notes) {
            if (note.deleted || note.trashedAt > 0 || note.reminderAt <= 0
                    || prefs.getLong("delivered:" + note.id, 0) == note.reminderAt) continue;
            active.add(note.id);
            // A reminder whose time has passed fires about 1.2 s from now instead: a reminder set
            // for one hour ago is due at now plus 1200 ms.
            long due = Math.max(now + 1_200, note.reminderAt);
            PendingIntent pending = pending(app, note.id, note.reminderAt);
            try {
                if (exactAlarmsAvailable(app))
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
                else
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
            } catch (SecurityException e) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
            }
        }
        // Notes that were scheduled last time but are not active now lose their alarm.
        for (String oldId : previous) if (!active.contains(oldId))
            alarms.cancel(pending(app, oldId, 0));
        prefs.edit().putStringSet("scheduled", active).apply();
        NotesWidget.refresh(app);
    }

    public static void cancel(Context context, String id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(pending(context, id, 0));
        // Tag id with notification id 1 matches the notification that ReminderReceiver posts.
        context.getSystemService(NotificationManager.class).cancel(id, 1);
    }

    static void delivered(Context context, Note note) {
        // Storing the reminder time rather than a flag means a later reminderAt no longer counts
        // as delivered.
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
                .putLong("delivered:" + note.id, note.reminderAt).apply();
    }
}
