package com.welririo.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.welririo.client.ui.AuthenticationActivity;
import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    private Context context;
    private AdminReceiver receiver;
    private ShadowDevicePolicyManager devicePolicyManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        receiver = new AdminReceiver();
        devicePolicyManager = shadowOf(context.getSystemService(DevicePolicyManager.class));
        devicePolicyManager.setActiveAdmin(AdminReceiver.getAdminComponent(context));
        notificationManager = context.getSystemService(NotificationManager.class);
        ServiceLocator.getNotificationPublisher().initChannels();
    }

    @Test
    public void passwordChangeShowsOrCancelsThePasswordNotification() {
        devicePolicyManager.setActivePasswordSufficient(false);
        receiver.onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertTrue(shadowOf(notificationManager).size() > 0);

        devicePolicyManager.setActivePasswordSufficient(true);
        receiver.onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void disablingWarnsAndCancelsThePasswordNotification() {
        ServiceLocator.getNotificationPublisher().showNotification(80, "password", new Intent(), false, "channel_normal_priority");
        assertEquals(context.getText(R.string.description_disable_device_admin), receiver.onDisableRequested(context, new Intent()));

        receiver.onReceive(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void deviceOwnerProvisioningAppliesAdminExtrasAndStartsEnrolment() {
        devicePolicyManager.setDeviceOwner(AdminReceiver.getAdminComponent(context));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("SiteIdentifier", "0123abcd-0000-0000-0000-000000000001");
        extras.putString("QueryIntervalMins", "45");

        receiver.onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        assertEquals("0123abcd-0000-0000-0000-000000000001", ServiceLocator.getSettings().getServerGuid());
        assertEquals(45, ServiceLocator.getSettings().getQueryInterval());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
    }
}
