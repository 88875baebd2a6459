package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.PersistableBundle;
import android.widget.TextView;

import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The work profile request of an AFW_ENROLL security action, opened from its notification. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmProfileProvisionActivityTest {

    private static final String SERVER_GUID = "0123abcd-0000-0000-0000-0000000000a1";

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        ServiceLocator.getSettings().edit().putServerGuid(SERVER_GUID).putClientGuid("0123abcd-0000-0000-0000-0000000000c1")
                .putRegistrationKey(new byte[] {1}).putRsaPrivateKey(new byte[] {2}).putRsaPublicKey(new byte[] {3}).putSymmetricKey(new byte[] {4})
                .putCompanyName("Acme").apply();
        SecurityActionRecord action = new SecurityActionRecord();
        action.setSecurityActionId(31L);
        action.setType(SecurityAction.AFW_ENROLL);
        action.setStatus(SecurityActionStatus.IN_PROGRESS);
        action.setCurrentStatusReported(true);
        EventStore store = DatabaseFactory.createSecurityActionDatabase(app);
        store.saveItem(action);
        store.close();
        notificationManager = app.getSystemService(NotificationManager.class);
        ServiceLocator.getNotificationHandler().showProvisionManagedProfileNotification(31L);
    }

    private ConfirmProfileProvisionActivity open() {
        Intent intent = shadowOf(shadowOf(notificationManager).getNotification(120).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ConfirmProfileProvisionActivity.class, intent).setup().get();
    }

    private static SecurityActionRecord stored() {
        EventStore store = DatabaseFactory.createSecurityActionDatabase(RuntimeEnvironment.getApplication());
        try {
            return store.getById(31);
        } finally {
            store.close();
        }
    }

    @Test
    public void withoutPlayStoreOnlyCancelRemainsAndFailsTheAction() {
        ConfirmProfileProvisionActivity activity = open();
        assertEquals(activity.getString(R.string.error_afw_playstore_notfound),
                ((TextView) activity.findViewById(R.id.confirmation_content)).getText().toString());
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());

        activity.findViewById(R.id.btn_cancel).performClick();
        SecurityActionRecord action = stored();
        assertEquals(SecurityActionStatus.FAILED, action.getStatus());
        assertEquals(activity.getString(R.string.app_deployment_error_no_play_store), action.getErrorDescription());
        assertNull(shadowOf(notificationManager).getNotification(120));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okStartsProfileProvisioningWithTheEnrolmentData() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80681800;
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        provisioning.activityInfo.name = "ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);

        ConfirmProfileProvisionActivity activity = open();
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.intent.getAction());
        PersistableBundle adminExtras = started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(SERVER_GUID, adminExtras.getString("site_identifier"));
        assertEquals("Acme", adminExtras.getString("company_name"));
        assertEquals(31L, adminExtras.getLong("deployment_id"));

        // the user backs out of the system's provisioning
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(SecurityActionStatus.FAILED, stored().getStatus());
        assertEquals(activity.getString(R.string.error_user_cancelled), stored().getErrorDescription());
    }
}
