package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.ActivationStatus;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The message dialog in its uses from notifications: location tracking, the alarm sound and the
 * reset-password token (the administrator's own message is covered by NotificationTest).
 */
@RunWith(RobolectricTestRunner.class)
public class GenericDialogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    private GenericDialogActivity openNotification(int aId) {
        Intent intent = shadowOf(shadowOf(notificationManager).getNotification(aId).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(GenericDialogActivity.class, intent).setup().get();
    }

    private static String text(Activity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    @Test
    public void locationTrackingMessageIsShownAndClosed() {
        ServiceLocator.getNotificationHandler().showLocationTrackingNotification();
        GenericDialogActivity activity = openNotification(100);

        assertEquals(activity.getString(R.string.dialog_generic_location_tracking_enabled_title), text(activity, R.id.message_title));
        assertEquals(activity.getString(R.string.dialog_generic_location_tracking_enabled_body), text(activity, R.id.message_body));
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmMessageRestoresTheAlarmVolume() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        ServiceLocator.getNotificationHandler().showPlayAlarmSoundNotification();
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), audioManager.getStreamVolume(AudioManager.STREAM_RING));

        GenericDialogActivity activity = openNotification(140);
        assertEquals(activity.getString(R.string.dialog_generic_play_alarm_sound_title), text(activity, R.id.message_title));
        assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void resetPasswordTokenIsConfirmedWithTheDeviceCredential() {
        ComponentName admin = AdminReceiver.getAdminComponent(app);
        DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
        devicePolicyManager.setResetPasswordToken(admin, new byte[32]);
        shadowOf(devicePolicyManager).activateResetToken(admin);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ServiceLocator.getNotificationHandler().showPasswordResetTokenNotification();

        GenericDialogActivity activity = openNotification(160);
        activity.findViewById(R.id.btn_close).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());

        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals(ActivationStatus.ACTIVE_WAITING_FOR_ACK, ServiceLocator.getSettings().getResetPasswordTokenStatus());
        assertNull(shadowOf(notificationManager).getNotification(160));
        assertTrue(activity.isFinishing());
    }
}
