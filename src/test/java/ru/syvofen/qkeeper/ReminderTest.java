/*
 * Tests reminder alarms, notifications and the home-screen widget under Robolectric. setUp grants
 * the notification permission and allows exact alarms, so saving a note with a future reminderAt
 * is expected to schedule an alarm. Tests fire that alarm by sending its PendingIntent. They then
 * idle the main looper so the work started by the alarm or the save has run before they check
 * notifications, alarms and the widget.
 */
package ru.syvofen.qkeeper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import ru.syvofen.qkeeper.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;
    private NoteStore store;
    private ShadowAlarmManager alarms;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        store = NoteStore.get(app);
    }

    /**
     * The reminder is one minute ahead so it is in the future when saved; idling the main looper
     * lets work queued there by the save finish before the alarm is read.
     */
    private Note withReminder(String repeat) throws Exception {
        Note note = Note.create();
        note.title = "Полить цветы";
        note.reminderAt = System.currentTimeMillis() + 60_000;
        note.reminderRepeat = repeat;
        store.save(note);
        ShadowLooper.idleMainLooper();
        return note;
    }

    @Test public void savedReminderFiresNotificationThatOpensNote() throws Exception {
        Note note = withReminder("none");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(note.reminderAt, alarm.getTriggerAtMs());
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(note.id, 1);
        assertEquals("Полить цветы", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(note.id, open.getStringExtra("noteId"));
        // A one-off reminder leaves no alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void dailyReminderMovesOnOneDay() throws Exception {
        Note note = withReminder("daily");
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        long next = store.find(note.id).reminderAt;
        // One day is 86,400,000 ms; an hour of slack either way lets a local day of 23 or 25 hours
        // still pass.
        assertEquals(86_400_000L, next - note.reminderAt, 3_600_000L);
        // The moved reminder must also be the next alarm scheduled.
        assertEquals(next, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void clearingOrTrashingCancelsAlarmAndNotification() throws Exception {
        Note note = withReminder("none");
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        Note cleared = store.find(note.id);
        // reminderAt 0 means no reminder; saving it must also take down the notification already
        // shown.
        cleared.reminderAt = 0;
        store.save(cleared);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.getActiveNotifications().length);

        Note trashed = withReminder("weekly");
        assertNotNull(alarms.peekNextScheduledAlarm());
        // Trashing a note with a weekly reminder must cancel its pending alarm.
        trashed.trashedAt = System.currentTimeMillis();
        store.save(trashed);
        ShadowLooper.idleMainLooper();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void widgetListsLiveNotes() throws Exception {
        // Robolectric's shadow creates the widget and keeps its inflated view; the test reads that
        // view as one TextView listing the titles.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NotesWidget.class, R.layout.widget);
        Note note = withReminder("none");
        Note gone = Note.create();
        gone.title = "Удалённая";
        // Any nonzero trashedAt marks the note trashed, so the widget must leave it out.
        gone.trashedAt = 1;
        store.save(gone);
        ShadowLooper.idleMainLooper();
        TextView view = (TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertTrue(view.getText().toString().contains(note.title));
        assertFalse(view.getText().toString().contains("Удалённая"));
        // Clicking the widget view must start MainActivity.
        assertTrue(view.performClick());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
