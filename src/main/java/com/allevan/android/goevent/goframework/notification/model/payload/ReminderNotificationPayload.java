/*
 * Holds two values that ReminderNotificationBuilder uses. uniqueId becomes the notification tag.
 * itemId is the query id, the notification id and the PendingIntent request code.
 */
package com.allevan.android.goevent.goframework.notification.model.payload;

/**
 * What a reminder notification is about: the show (its id in ShowsExtended), under a tag of its
 * own.
 */
public class ReminderNotificationPayload {

    public final String uniqueId;
    public final int itemId;

    public ReminderNotificationPayload(String uniqueId, int itemId) {
        this.uniqueId = uniqueId;
        this.itemId = itemId;
    }
}
