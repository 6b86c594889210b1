/*
 * Fills home-screen widgets with a bulleted list of up to ten note previews and makes a tap on
 * that list launch MainActivity. The system calls onUpdate with widget ids, while refresh looks up
 * every widget of this provider itself. Both paths go through update, which builds one RemoteViews
 * and applies it to all the ids at once.
 */
package ru.syvofen.qkeeper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Виджет рабочего стола: заголовки свежих заметок, нажатие открывает приложение. */
public final class NotesWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids);
    }

    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Returns quietly when there is no manager or no widget of this provider is placed, so
        // callers may refresh at any time.
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, NotesWidget.class));
        if (ids != null && ids.length > 0) update(context, manager, ids);
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids) {
        StringBuilder text = new StringBuilder();
        try {
            int shown = 0;
            for (Note note : MainActivity.visible(NoteStore.get(context).all(), "notes")) {
                // The post-increment compares before adding, so counts 0 to 9 pass and the
                // eleventh note breaks out: at most ten lines.
                if (shown++ == 10) break;
                if (text.length() > 0) text.append('\n');
                text.append("• ").append(MainActivity.preview(note));
            }
            if (text.length() == 0) text.append("Заметок пока нет");
        } catch (Exception e) {
            // Any failure while reading or formatting lands here; the message is appended after
            // any lines already built, not in their place.
            text.append("Не удалось прочитать заметки");
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_notes, text);
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every widget, and
        // FLAG_IMMUTABLE stops the launcher from altering the intent.
        views.setOnClickPendingIntent(R.id.widget_notes, PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
