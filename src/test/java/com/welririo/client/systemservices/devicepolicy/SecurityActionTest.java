package com.welririo.client.systemservices.devicepolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.UserManager;
import android.util.Base64;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.client.systemservices.SysTestHost;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The server's security actions run by SecurityActionExecutor (ServiceLocator.getPolicyListener())
 * with Robolectric's DevicePolicyManager as the host: each one's recorded status and the device state
 * it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityActionTest {

    private Application app;
    private DevicePolicyManager dpm;
    private ShadowDevicePolicyManager shadowDpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        dpm = app.getSystemService(DevicePolicyManager.class);
        shadowDpm = shadowOf(dpm);
        admin = AdminReceiver.getAdminComponent(app);
    }

    private static void execute(SecurityAction aType, long aId, String... aValues) {
        MessageNode node = new MessageNode(null, "SecurityAction");
        node.addSubNode("SecurityActionID", String.valueOf(aId));
        node.addSubNode("SecurityActionType", aType.getValue());
        for (int i = 0; i < aValues.length; i += 2) {
            node.addSubNode(aValues[i], aValues[i + 1]);
        }
        ServiceLocator.getPolicyListener().execute(new SecurityActionMessage(node));
    }

    private SecurityActionRecord record(long aId) {
        EventStore store = DatabaseFactory.createSecurityActionDatabase(app);
        try {
            return store.getById(aId);
        } finally {
            store.close();
        }
    }

    private void assertStatus(long aId, SecurityActionStatus aStatus, Integer aErrorCode) {
        SecurityActionRecord record = record(aId);
        assertEquals(aStatus, record.getStatus());
        assertEquals(aErrorCode, record.getErrorCode());
    }

    private boolean notified(int aId) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(aId) != null;
    }

    @Test
    public void lockAndRebootAsDeviceOwner() {
        shadowDpm.setDeviceOwner(admin);

        execute(SecurityAction.LOCK, 1);
        assertStatus(1, SecurityActionStatus.COMPLETED, null);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        // a reboot stays in progress until the client starts again
        execute(SecurityAction.REBOOT, 2);
        assertStatus(2, SecurityActionStatus.IN_PROGRESS, null);
    }

    @Test
    public void wipeRunsOnlyWhenFinalizedAfterAcknowledgement() throws Exception {
        shadowDpm.setDeviceOwner(admin);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
        execute(SecurityAction.WIPE, 3);
        assertStatus(3, SecurityActionStatus.ACCEPTED_BY_DEVICE, null);
        assertEquals(0, shadowDpm.getWipeCalledTimes());

        ServiceLocator.getPolicyListener().finalizeWipe(3);
        assertEquals(1, shadowDpm.getWipeCalledTimes());
        assertFalse(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
    }

    @Test
    public void resetPasscodeWithActivatedToken() throws Exception {
        shadowDpm.setDeviceOwner(admin);
        byte[] token = "0123456789abcdef0123456789abcdef".getBytes("UTF-8");

        // with a screen lock set, the token is stored but only active after the user confirms it
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        DevicePolicy devicePolicy = ServiceLocator.getDevicePolicy();
        assertFalse(devicePolicy.activateResetToken(token));
        shadowDpm.activateResetToken(admin);
        assertTrue(devicePolicy.isResetPasswordTokenActive());

        execute(SecurityAction.RESET_PASSCODE, 5, "ResetPasswordToken", Base64.encodeToString(token, Base64.NO_WRAP));

        assertStatus(5, SecurityActionStatus.COMPLETED, null);
        assertNotNull(record(5).getNewPasscode());
        assertEquals(shadowDpm.getLastSetPassword(), record(5).getNewPasscode());
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        // only a profile owner resets the profile passcode
        execute(SecurityAction.RESET_PROFILE_PASSCODE, 6, "ResetPasswordToken", Base64.encodeToString(token, Base64.NO_WRAP));
        assertStatus(6, SecurityActionStatus.FAILED, 2);
    }

    @Test
    public void playAlarmSoundShowsAlarmNotification() {
        execute(SecurityAction.PLAY_ALARM_SOUND, 8);

        assertStatus(8, SecurityActionStatus.COMPLETED, null);
        assertTrue(notified(140));
    }

    @Test
    public void unenrolRemovesAdminButNotDeviceOwner() {
        shadowDpm.setActiveAdmin(admin);
        execute(SecurityAction.UNENROLL, 9);
        assertStatus(9, SecurityActionStatus.COMPLETED, null);

        ServiceLocator.getPolicyListener().finalizeUnenrollment(SecurityAction.UNENROLL);
        assertFalse(dpm.isAdminActive(admin));
        assertTrue(notified(70));

        shadowDpm.setDeviceOwner(admin);
        execute(SecurityAction.UNENROLL, 10);
        assertStatus(10, SecurityActionStatus.FAILED, UnenrollmentException.FailureReason.DEVICE_OWNER.getCode());
    }

    @Test
    public void unenrolMainProfileAsProfileOwner() {
        shadowDpm.setProfileOwner(admin);

        execute(SecurityAction.UNENROLL_MAIN_PROFILE, 11);

        assertStatus(11, SecurityActionStatus.COMPLETED, null);
        assertEquals(SecurityAction.UNENROLL_MAIN_PROFILE, record(11).getType());
    }

    @Test
    public void requestLogsUploadsToGateway() throws Exception {
        String url = SysTestHost.serve("/DiscoveryService/android.ashx", new byte[0]);
        System.setProperty("com.welririo.gateway", url.substring(0, url.indexOf("/DiscoveryService")));
        try {
            execute(SecurityAction.REQUEST_LOGS, 12, "ContactEmail", "admin@example.com", "Description", "logs");
            CoreTestSupport.await(() -> record(12).getStatus() != SecurityActionStatus.IN_PROGRESS);
            assertStatus(12, SecurityActionStatus.COMPLETED, null);
        } finally {
            System.clearProperty("com.welririo.gateway");
        }
    }

    @Test
    public void updateClientCompletesWhenClientRestarts() {
        execute(SecurityAction.UPDATE_CLIENT, 13, "DownloadURL", "http://127.0.0.1:9/client.apk", "Checksum", "00");
        assertStatus(13, SecurityActionStatus.IN_PROGRESS, null);

        assertTrue(ServiceLocator.getPolicyListener().finalizeClientUpdate());
        assertStatus(13, SecurityActionStatus.COMPLETED, null);
        assertFalse(ServiceLocator.getPolicyListener().finalizeClientUpdate());
    }

    @Test
    public void afwEnrolmentAsksDeviceOwnerToAddAccount() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.managed_users", true);
        execute(SecurityAction.AFW_ENROLL, 14);
        assertStatus(14, SecurityActionStatus.FAILED, 4);

        shadowDpm.setDeviceOwner(admin);
        execute(SecurityAction.AFW_ENROLL, 15);
        assertStatus(15, SecurityActionStatus.IN_PROGRESS, null);
        assertTrue(notified(150));
    }

    @Test
    public void removeManagedAccountNeedsOwnerAndPlayServices() throws Exception {
        execute(SecurityAction.REMOVE_MANAGED_ACCOUNT, 16);
        assertStatus(16, SecurityActionStatus.FAILED, 7);

        shadowDpm.setDeviceOwner(admin);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("work@example.com", "com.google.work"));
        execute(SecurityAction.REMOVE_MANAGED_ACCOUNT, 17);
        CoreTestSupport.await(() -> record(17).getStatus() != SecurityActionStatus.IN_PROGRESS);
        // without Google Play services the removal fails its precondition
        assertStatus(17, SecurityActionStatus.FAILED, 8);
    }
}
