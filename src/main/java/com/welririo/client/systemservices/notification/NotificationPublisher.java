/*
 * Contract for posting, cancelling, channel setup and foreground notification building that
 * AndroidNotificationHandler relies on, which ArmNotificationManager implements.
 */
package com.welririo.client.systemservices.notification;

import android.app.Notification;
import android.content.Intent;

public interface NotificationPublisher {

    void showNotification(int notificationId, String notificationText, Intent intent, boolean autoCancel, String channelId);

    void cancelNotification(int notificationId);

    void initChannels();

    Notification buildForegroundNotification();

}
