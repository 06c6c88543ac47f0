/*
 * When alerts are enabled in GOAlertManager, turns an incoming broadcast whose data URI ends in a
 * numeric id into a reminder notification posted through GONotificationManager. A broadcast that
 * arrives while alerts are disabled, or that carries no data, posts nothing.
 */
package com.allevan.android.goevent.goframework.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.notification.ReminderNotificationBuilder;
import com.allevan.android.goevent.goframework.notification.model.payload.ReminderNotificationPayload;

import java.util.UUID;

public class AlertReceiver extends BroadcastReceiver {

    private static final long[] vibrationPattern = new long[] { 0, 600, 400, 600, 400, 600, 400, 600 };

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.allevan.android.hamburgcruisedays.schedule", "performances/*", 2048);
        uriMatcher.addURI("com.allevan.android.hamburgcruisedays.schedule", "shows/*", 2304);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (GOAlertManager.from(context).areAlertsEnabled()) {
            Uri data = intent.getData();
            if (data != null) {
                // parseId reads the URI's last path segment, so a URI ending in /42 gives 42. The
                // long is narrowed to int, and a non-numeric segment makes parseId throw.
                int id = (int)ContentUris.parseId(data);
                // The payload's string argument comes from the hash of a fresh random UUID, so
                // repeated broadcasts for the same id still carry different strings.
                GONotificationManager.from(context).notify(new ReminderNotificationBuilder(
                        new ReminderNotificationPayload(String.valueOf(UUID.randomUUID().hashCode()), id)));
            }
        }
    }
}
