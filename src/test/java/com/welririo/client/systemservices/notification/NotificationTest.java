package com.welririo.client.systemservices.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import com.evernote.android.job.SysJobRunner;
import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.NotificationMessageStore;
import com.welririo.client.ui.GenericDialogActivity;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.NotificationMessageStatus;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification channels at app start, the foreground service notification, a server message shown
 * and acknowledged, and the alarm sound with its volume raised and restored by the timeout job.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Application app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    private static NotificationMessageStatus messageStatus(long aMessageId) {
        NotificationMessageStore store = DatabaseFactory.createNotificationMessageDatabase(RuntimeEnvironment.getApplication());
        try {
            return store.getById(aMessageId).getStatus();
        } finally {
            store.close();
        }
    }

    @Test
    public void channelsAreCreatedAtStartAndTheServiceRunsInTheForeground() {
        List<String> channels = new ArrayList<>();
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            channels.add(channel.getId());
        }
        assertTrue(channels.containsAll(List.of("channel_alarm", "channel_normal_priority", "channel_high_priority", "channel_foreground")));

        ARMDeviceAdminService service = Robolectric.buildService(ARMDeviceAdminService.class).create().get();
        assertEquals(600, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("channel_foreground", shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void serverMessageIsShownAndAcknowledged() {
        ServiceLocator.getNotificationHandler().showCustomNotification(7L, "Hello");
        assertEquals(NotificationMessageStatus.NOTIFICATION_CREATED, messageStatus(7L));

        Notification notification = shadowOf(notificationManager).getNotification("Hello".hashCode());
        Intent dialog = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<GenericDialogActivity> controller = Robolectric.buildActivity(GenericDialogActivity.class, dialog).setup();
        controller.get().findViewById(R.id.btn_close).performClick();
        controller.pause().stop().destroy();

        assertEquals(NotificationMessageStatus.ACKNOWLEDGED, messageStatus(7L));
    }

    @Test
    public void alarmSoundRaisesTheVolumeUntilTheTimeout() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        ServiceLocator.getNotificationHandler().showPlayAlarmSoundNotification();

        Notification alarm = shadowOf(notificationManager).getNotification(140);
        assertEquals("channel_alarm", alarm.getChannelId());
        assertNotEquals(0, alarm.flags & Notification.FLAG_INSISTENT);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), audioManager.getStreamVolume(AudioManager.STREAM_RING));

        SysJobRunner.runLatest(app, "NotificationTimeoutJob");

        assertNull(shadowOf(notificationManager).getNotification(140));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
