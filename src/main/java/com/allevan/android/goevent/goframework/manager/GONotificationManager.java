package com.allevan.android.goevent.goframework.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.allevan.android.goevent.goframework.notification.ReminderNotificationBuilder;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * Posts the app's notifications, the reminders in their own channel.
 */
public class GONotificationManager {

    public static final String REMINDER_CHANNEL = "reminders";

    private final Context context;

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
        if (notification == null) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL,
                    GOTextManager.from(context).getString(51802), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(builder.getPayload().uniqueId, builder.getPayload().itemId, notification);
    }
}
