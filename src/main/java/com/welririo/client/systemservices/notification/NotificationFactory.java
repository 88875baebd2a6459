/*
 * Creates notification objects for a context; each call builds new instances, and a handler always
 * gets a new ArmNotificationManager publisher.
 */
package com.welririo.client.systemservices.notification;

import android.content.Context;

public final class NotificationFactory {

    public static NotificationHandler createNotificationHandler(Context aContext) {
        return new AndroidNotificationHandler(aContext, createNotificationPublisher(aContext));
    }

    public static NotificationPublisher createNotificationPublisher(Context aContext) {
        return new ArmNotificationManager(aContext);
    }
}
