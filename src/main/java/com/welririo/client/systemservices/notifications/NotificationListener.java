/*
 * Handles notification timeout broadcasts: when the action is the timed-out action and a
 * notification id is present, the notification manager is told that this id timed out.
 */
package com.welririo.client.systemservices.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welririo.common.ServiceRegistry;
import com.welririo.common.logging.Logger;

public class NotificationListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("NotificationListener", "onReceive(), action=" + intent.getAction());

        // Check if the notification timed out, and take appropriate actions
        if (intent.getAction().equals("com.welririo.client.systemservices.notifications.NOTIFICATION_TIMED_OUT")
                && intent.hasExtra("notification_id")) {
            // getIntExtra yields the default -1 when no usable int is present, and such broadcasts
            // are dropped.
            int notificationId = intent.getIntExtra("notification_id", -1);
            if (notificationId != -1) {
                ServiceRegistry.getNotificationManager().onTimeout(notificationId);

                // Only id 140 also triggers the timeout handler, after the general onTimeout call.
                if (notificationId == 140) {
                    ServiceRegistry.getNotificationTimeoutHandler().handleTimeout();
                }
            }
        }
    }
}
