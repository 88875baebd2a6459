/*
 * Posts, cancels and builds notifications through the system NotificationManager, and on Oreo and
 * later creates the four channels that the handler methods name. On those versions initChannels
 * should run before showNotification, so that the channel ids passed in already exist. The alarm
 * channel is handled specially in both places. Its channel carries an alarm-usage sound that
 * bypasses Do Not Disturb, while the posting path raises alarm volume, sets the sound itself where
 * channels don't exist, marks the notification insistent and schedules a timeout job.
 */
package com.welririo.client.systemservices.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.welririo.client.ui.MainActivity;
import com.welririo.client.v2.R;
import com.welririo.client.engine.job.NotificationTimeoutJob;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.ApiLevelUtils.ApiLevel;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

class ArmNotificationManager implements NotificationPublisher {

    private final Context context;
    private final NotificationManager notificationManager;
    
    /**
     * Fetches the system NotificationManager once and reuses it for every call.
     */
    public ArmNotificationManager(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void showNotification(int notificationId, String notificationText, Intent intent, boolean autoCancel, String channelId) {
        ArmLogger.verbose("ARMNotificationManager", "notify()"
                + ", aNotificationId=" + notificationId
                + ", aNotificationText=\"" + notificationText + "\""
                + ", aAutoCancel=" + autoCancel);

        // The notification id doubles as the request code. FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with the same code and intent, so a tap delivers the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Every notification is ongoing, so the user cannot swipe it away; autoCancel only decides
        // whether a tap removes it. The channel id has no effect below Oreo.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(notificationText)
                .setTicker(context.getString(R.string.notification_announcement))
                .setSmallIcon(R.drawable.notification_icon)
                .setLights(Color.BLUE, 1500, 1500)
                .setOngoing(true)
                .setAutoCancel(autoCancel)
                .setChannelId(channelId);

        if ("channel_alarm".equalsIgnoreCase(channelId)) {
            ServiceLocator.getSoundController().maximizeAlarmVolume();

            // Up to Nougat MR1 there are no channels, so the alarm sound and stream are set on the
            // notification itself; from Oreo on they come from the channel built in initChannels.
            if (ApiLevelUtils.isAtMost(ApiLevel.NOUGAT_MR1)) {
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), AudioManager.STREAM_ALARM);
            }
        }

        Notification notification = notificationBuilder.build();

        if ("channel_alarm".equalsIgnoreCase(channelId)) {
            // Keep playing the alarm sound until the notification is cancelled
            notification.flags |= Notification.FLAG_INSISTENT;

            // The timeout job gets the same id that is used to post, which ties it to this
            // notification.
            NotificationTimeoutJob.scheduleNotificationTimeout(notificationId);
        }

        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    @Override
    public void initChannels() {
        ArmLogger.verbose("ARMNotificationManager", "initNotificationChannels()");

        // Below Oreo nothing is created, because notification channels do not exist there.
        if (ApiLevelUtils.isAtLeast(ApiLevel.OREO)) {
            NotificationChannel alarmChannel = createChannel("channel_alarm",
                    context.getString(R.string.notification_channel_description_alarm),
                    NotificationManager.IMPORTANCE_MAX);

            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

            // Alarm usage, the alarm stream and enforced audibility make the channel sound play as
            // an alarm.
            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);
            audioAttributesBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
            audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_ALARM);
            audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

            AudioAttributes audioAttributes = audioAttributesBuilder.build();

            alarmChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), audioAttributes);
            // Lets the alarm channel sound through Do Not Disturb.
            alarmChannel.setBypassDnd(true);

            notificationManager.createNotificationChannel(alarmChannel);

            notificationManager.createNotificationChannel(createChannel("channel_normal_priority",
                    context.getString(R.string.notification_channel_description_normal_priority),
                    NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(createChannel("channel_high_priority",
                    context.getString(R.string.notification_channel_description_high_priority),
                    NotificationManager.IMPORTANCE_HIGH));
            // IMPORTANCE_MIN keeps this channel unobtrusive, and createChannel gives it no light.
            notificationManager.createNotificationChannel(createChannel("channel_foreground",
                    context.getString(R.string.notification_channel_description_foreground),
                    NotificationManager.IMPORTANCE_MIN));
        }
    }

    private NotificationChannel createChannel(String id, String description, int importance) {
        ArmLogger.verbose("ARMNotificationManager", "createChannel()"
                + ", aId=" + id
                + ", aDescription=" + description
                + ", aImportance=" + importance);

        String name = context.getString(R.string.notification_channel_name);

        NotificationChannel channel = new NotificationChannel(id, name, importance);

        channel.setDescription(description);
        // Every channel hides notification content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Any importance strictly above MIN gets a blue light.
        if (importance > NotificationManager.IMPORTANCE_MIN) {
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
        }

        return channel;
    }

    @Override
    public Notification buildForegroundNotification() {
        // Uses its own request code, 600, which none of the fixed notification ids uses; with
        // flags 0, an existing matching PendingIntent is returned unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 600,
                new Intent(context, MainActivity.class), 0);

        // Only built here on channel_foreground, never posted by this class.
        return new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setChannelId("channel_foreground")
                .setOngoing(true)
                .setContentText(context.getString(R.string.notification_body_foreground_service))
                .setSmallIcon(R.drawable.notification_icon)
                .build();
    }
    
}
