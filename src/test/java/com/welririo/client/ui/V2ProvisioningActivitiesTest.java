package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** The Android 10+ provisioning hooks and the work profile screen of the newer build. */
@RunWith(RobolectricTestRunner.class)
public class V2ProvisioningActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
    }

    private static Intent modeRequest(String mode, Integer... allowed) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ProvisioningMode", mode);
        return new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, new ArrayList<>(Arrays.asList(allowed)));
    }

    @Test
    public void provisioningModeComesFromTheAdminExtrasUnlessNotAllowed() {
        Activity activity = Robolectric.buildActivity(NewProvisioningMethodActivity.class,
                modeRequest("2", DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                shadowOf(activity).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("managed_mode", false));

        activity = Robolectric.buildActivity(NewProvisioningMethodActivity.class,
                modeRequest("2", DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyComplianceAndProvisioningSuccessOpenTheEnrolmentScreen() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(AdminReceiver.getAdminComponent(app));

        Activity activity = Robolectric.buildActivity(NewProvisioningMethodActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity = Robolectric.buildActivity(ProvisioningCompletedActivity.class,
                new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createProfileStartsManagedProfileProvisioning() {
        WorkProfileProvisioningActivity activity = Robolectric.buildActivity(WorkProfileProvisioningActivity.class).setup().get();
        activity.findViewById(R.id.btn_create_profile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.intent.getAction());
        assertEquals(AdminReceiver.getAdminComponent(activity),
                started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
    }
}
