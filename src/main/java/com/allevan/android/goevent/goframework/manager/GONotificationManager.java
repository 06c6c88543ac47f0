/*
 * Posts reminder notifications and chooses the channel they go to. notify() asks the builder for a
 * notification, and the builder itself calls createReminderChannel(). The result is then handed to
 * the system under the payload's tag and id. The channel id is derived from the sound and
 * vibration preferences, so each of the four combinations has a channel of its own. Instances come
 * from GoeventApplication.getManager through from().
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.allevan.android.goevent.goframework.notification.ReminderNotificationBuilder;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * Posts the app's notifications, the reminders in their own channels.
 */
public class GONotificationManager {

    /**
     * Base of every reminder channel id; suffixes are appended to it for the user's settings.
     */
    public static final String REMINDER_CHANNEL = "reminders";

    private final Context context;

    /**
     * Private, so instances are made through from(), which passes this constructor to
     * GoeventApplication.getManager.
     */
    private GONotificationManager(Context context) {
        this.context = context;
    }

    public static GONotificationManager from(Context context) {
        return GoeventApplication.getManager(context, GONotificationManager.class, GONotificationManager::new);
    }

    /**
     * Posts the builder's notification under its payload's unique id; nothing when it builds none.
     */
    public void notify(ReminderNotificationBuilder builder) {
        final Notification notification = builder.build(context);
        // A null notification means the builder found no show, so nothing is posted and any
        // earlier notification is left alone.
        if (notification == null) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system keys a notification by tag and id together, so posting again for the same
        // uniqueId and itemId replaces the earlier one instead of adding a second.
        manager.notify(builder.getPayload().uniqueId, builder.getPayload().itemId, notification);
    }

    /**
     * @return the reminders' channel for the user's sound and vibration settings, created on API
     * 26+; a channel cannot be changed once created, so each combination has its own.
     */
    public String createReminderChannel() {
        final SharedPreferences prefs = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
        // Both settings default to true when never set, the same defaults
        // ReminderNotificationBuilder reads for its own defaults.
        final boolean sound = prefs.getBoolean(GOUtils.getNotificationSound(), true);
        final boolean vibration = prefs.getBoolean(GOUtils.getNotificationVibration(), true);
        // E.g. sound on and vibration on gives "reminders_vibrating", sound on and vibration off
        // gives "reminders", sound off and vibration off gives "reminders_silent", and sound off
        // with vibration on gives "reminders_silent_vibrating".
        final String id = REMINDER_CHANNEL + (sound ? "" : "_silent") + (vibration ? "_vibrating" : "");
        // Channels exist only from API 26; below that the id is still returned, and the builder
        // applies the settings through its defaults instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(id,
                    GOTextManager.from(context).getString(51802), NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                // A null sound is what makes the channel silent; without this call it would keep
                // the default notification sound.
                channel.setSound(null, null);
            }
            channel.enableVibration(vibration);
            // This runs for every reminder; when the id was already created, the system keeps the
            // existing channel.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return id;
    }
}
