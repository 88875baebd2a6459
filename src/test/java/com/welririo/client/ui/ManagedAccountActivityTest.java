package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer$ContinuousEnforcer;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

/** Android for Work: the managed Google Play account screen and the dpcsupport jobs behind it. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAccountActivityTest {

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager devicePolicyManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        admin = AdminReceiver.getAdminComponent(context);
        devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
        shadowOf(devicePolicyManager).setProfileOwner(admin);
        Settings.Global.putInt(context.getContentResolver(), "device_provisioned", 1);
    }

    private void installPackage(String aPackageName, int aVersionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = aPackageName;
        info.versionCode = aVersionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private ManagedAccountActivity openAndAwait(String aExpectedStatus) throws Exception {
        ActivityController<ManagedAccountActivity> controller = Robolectric.buildActivity(ManagedAccountActivity.class).setup();
        ManagedAccountActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status_text);
        CoreTestSupport.await(() -> aExpectedStatus.equals(status.getText().toString()));
        return activity;
    }

    @Test
    public void missingOrOutdatedPlayStoreStopsTheWorkingEnvironment() throws Exception {
        ManagedAccountActivity activity = openAndAwait(context.getString(R.string.afw_status_setup_environment));
        CoreTestSupport.await(() -> activity.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE);
        assertFalse(ServiceLocator.getSettings().isAfwEnvironmentWorking());

        installPackage("com.android.vending", 1);
        activity.findViewById(R.id.btn_retry).performClick();
        openAndAwait(context.getString(R.string.error_afw_playstore_outdated));
        assertFalse(ServiceLocator.getSettings().isAfwEnvironmentWorking());
    }

    @Test
    public void outdatedPlayServicesAreUpdatedThroughThePlayStoreOrFail() throws Exception {
        installPackage("com.android.vending", 80711100);
        installPackage("com.google.android.gms", 1);
        ManagedAccountActivity activity = openAndAwait(context.getString(R.string.afw_status_setup_environment));
        // No Play Store update service on this device: the update attempt fails and retry is offered.
        CoreTestSupport.await(() -> activity.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE);
        assertFalse(ServiceLocator.getSettings().isAfwEnvironmentWorking());
    }

    /** Up-to-date Play Store and Play services, the work authenticator and a token from the server. */
    private void prepareWorkingEnvironment() {
        installPackage("com.android.vending", 80711100);
        installPackage("com.google.android.gms", Integer.MAX_VALUE);
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google.work");
        ServiceLocator.getSettings().edit().putAfwAuthenticationToken("afw-token").apply();
    }

    @Test
    public void workingEnvironmentThenAccountAddedThroughTheWorkAccountApiOrFailureShown() throws Exception {
        prepareWorkingEnvironment();

        ManagedAccountActivity activity = openAndAwait(context.getString(R.string.error_afw_add_account));
        assertTrue(ServiceLocator.getSettings().isAfwEnvironmentWorking());
        // The WorkAccount API of Play services is not reachable here: the token is dropped for a new one.
        assertNull(ServiceLocator.getSettings().getAfwAuthenticationToken());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void anExistingWorkAccountIsReportedAsAFailure() throws Exception {
        prepareWorkingEnvironment();
        shadowOf(AccountManager.get(context)).addAccount(new Account("work@example.com", "com.google.work"));

        ManagedAccountActivity activity = openAndAwait(context.getString(R.string.error_afw_add_account));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retry).getVisibility());
    }

    @Test
    public void accountManagementIsLimitedToWhitelistedAuthenticatorsAsPackagesArrive() throws Exception {
        Utils.grantPermissions(context, Collections.singletonList("com.example.allowed"));
        shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription("com.example.blocked.account", "com.example.blocked", 0, 0, 0, 0));
        shadowOf(AccountManager.get(context)).addAuthenticator(new AuthenticatorDescription("com.example.allowed.account", "com.example.allowed", 0, 0, 0, 0));

        new AccountManagementWhitelistEnforcer$ContinuousEnforcer().onReceive(context,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.blocked")));
        CoreTestSupport.await(() -> Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
                .contains("com.example.blocked.account"));
        assertFalse(Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled()).contains("com.example.allowed.account"));
    }
}
