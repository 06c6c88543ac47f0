/*
 * Turns a ReminderNotificationPayload into a notification by reading the show's row with
 * REMINDER_REQUEST. build() reads the title, start, object type and id from the row and gets the
 * channel id from GONotificationManager.createReminderChannel(). It then attaches a PendingIntent
 * that opens the object's detail screen. GONotificationManager.notify() posts the result under the
 * payload's tag and id.
 */
package com.allevan.android.goevent.goframework.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.notification.model.payload.ReminderNotificationPayload;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Builds the reminder of a show: its title and its start; a tap opens the detail of its object.
 * Sound and vibration follow the user's notification settings: in its channel on API 26+, in its
 * defaults below.
 */
public class ReminderNotificationBuilder {

    private final ReminderNotificationPayload payload;

    public ReminderNotificationBuilder(ReminderNotificationPayload payload) {
        this.payload = payload;
    }

    public ReminderNotificationPayload getPayload() {
        return payload;
    }

    /**
     * @return the notification, or null when the show is no longer in the schedule
     */
    public Notification build(Context context) {
        final Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(),
                String.format(Locale.US, Requests.REMINDER_REQUEST, payload.itemId));
        // A failed query gives no notification, the same as a show that is no longer there.
        if (cursor == null) {
            return null;
        }
        // The finally block closes the cursor on every exit, including the early return when the
        // query found no row.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // When the date or time cannot be read, start is null and the notification has no
            // content text.
            final Date start = GCCursor.getDatetime(cursor, "DateStart", "TimeStart");
            final SharedPreferences prefs = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
            // createReminderChannel() runs on every build, so on API 26+ the channel exists before
            // the notification refers to it.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, GONotificationManager.from(context).createReminderChannel())
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(GCCursor.getString(cursor, "Title"))
                    .setContentText(start != null ? GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, start) : null)
                    .setAutoCancel(true)
                    .setDefaults((prefs.getBoolean(GOUtils.getNotificationSound(), true) ? Notification.DEFAULT_SOUND : 0)
                            | (prefs.getBoolean(GOUtils.getNotificationVibration(), true) ? Notification.DEFAULT_VIBRATE : 0));
            // The row's own ObjectType and Id choose the screen that opens, not the payload's
            // itemId.
            final Intent detail = GODetailsIntent.createIntent(context, GCCursor.getInt(cursor, "ObjectType"), GCCursor.getInt(cursor, "Id"));
            // When there is no detail intent for that object type, the notification is posted
            // without a tap action.
            if (detail != null) {
                // Using itemId as the request code keeps one PendingIntent per show.
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same code, and FLAG_IMMUTABLE keeps its intent from being changed by whoever
                // sends it.
                builder.setContentIntent(PendingIntent.getActivity(context, payload.itemId, detail,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return builder.build();
        } finally {
            cursor.close();
        }
    }
}
