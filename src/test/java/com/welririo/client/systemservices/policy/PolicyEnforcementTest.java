package com.welririo.client.systemservices.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.UserManager;
import android.provider.ContactsContract;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.d.b.app.PolicyDataFactory;
import com.welririo.client.engine.d.b.app.UndeploymentPolicy;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.CertificateStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.ui.ConfirmStorageEncryptionActivity;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.FeatureState;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.Arrays;

/**
 * Policies from the server applied by PolicyEnforcer and removed by PolicyRemoverImpl, through
 * ServiceLocator.getPolicyHandler() (DefaultPolicyHandler), with Robolectric's DevicePolicyManager
 * as the host. The app is made device or profile owner as provisioning would.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcementTest {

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
        // the settings app handles the set-password actions that stay usable while apps are hidden
        for (String action : new String[] {"android.app.action.SET_NEW_PASSWORD", "android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "com.android.settings.ChooseLockGeneric";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    private static MessageNode policy(PolicyType aType, String aGuid, String... aValues) {
        MessageNode node = new MessageNode(null, "Policy");
        node.addSubNode("GUID", aGuid);
        node.addSubNode("DeploymentID", "7");
        node.addSubNode("PolicyType", aType.getValue());
        node.addSubNode("DeploymentType", DeploymentAction.DEPLOYMENT.getValue());
        for (int i = 0; i < aValues.length; i += 2) {
            node.addSubNode(aValues[i], aValues[i + 1]);
        }
        return node;
    }

    private static void enforce(MessageNode aPolicy) {
        ServiceLocator.getPolicyHandler().enforcePolicy(PolicyDataFactory.create(aPolicy));
    }

    private static void remove(PolicyType aType, String aGuid) {
        MessageNode node = policy(aType, aGuid);
        node.getNode("DeploymentType").setValue(DeploymentAction.UNDEPLOYMENT.getValue());
        ServiceLocator.getPolicyHandler().removePolicy((UndeploymentPolicy) PolicyDataFactory.create(node));
    }

    private DeploymentRecord record(String aGuid) {
        AppStore store = DatabaseFactory.createDeploymentDatabase(app);
        try {
            return store.getByGuid(aGuid);
        } finally {
            store.close();
        }
    }

    private Notification notification(int aId) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(aId);
    }

    @Test
    public void devicePasswordPolicyNotifiesUntilPasswordSufficientAndIsRemoved() {
        shadowDpm.setDeviceOwner(admin);
        enforce(policy(PolicyType.PASSWORD_POLICY, "pw-1", "PasswordQualityRequirement", "4",
                "PasswordMinLength", "6", "MinDigits", "2", "MaximumScreenLockTimeout", "30"));

        assertEquals(PolicyStatus.COMPLETED, record("pw-1").getStatus());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(2, dpm.getPasswordMinimumNumeric(admin));
        assertEquals(30000L, dpm.getMaximumTimeToLock(admin));
        assertNotNull("password-insufficient notification", notification(80));

        shadowDpm.setActivePasswordSufficient(true);
        remove(PolicyType.PASSWORD_POLICY, "pw-1");

        assertNull(record("pw-1"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertEquals(0, dpm.getPasswordMinimumLength(admin));
        assertNull(notification(80));
    }

    @Test
    public void workProfilePasswordPolicyNeedsProfileOwner() {
        shadowDpm.setDeviceOwner(admin);
        enforce(policy(PolicyType.PROFILE_PASSWORD_POLICY, "ppw-0", "PasswordQualityRequirement", "2"));
        DeploymentRecord refused = record("ppw-0");
        assertEquals(PolicyStatus.FAILED, refused.getStatus());
        assertEquals(PolicyException.ErrorType.FEATURE_NOT_SUPPORTED.getCode(), (int) refused.getErrorCode());

        shadowDpm.setProfileOwner(admin);
        enforce(policy(PolicyType.PROFILE_PASSWORD_POLICY, "ppw-1", "PasswordQualityRequirement", "2",
                "PasswordMinLength", "4"));

        assertEquals(PolicyStatus.COMPLETED, record("ppw-1").getStatus());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(4, dpm.getPasswordMinimumLength(admin));
        assertNotNull("work profile password notification", notification(130));

        shadowDpm.setActivePasswordSufficient(true);
        remove(PolicyType.PROFILE_PASSWORD_POLICY, "ppw-1");

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertNull(notification(130));
    }

    @Test
    public void afwRestrictionsAppliedAndCleared() {
        shadowDpm.setDeviceOwner(admin);
        PackageInfo hidden = new PackageInfo();
        hidden.packageName = "com.example.hidden";
        shadowOf(app.getPackageManager()).installPackage(hidden);
        MessageNode node = policy(PolicyType.AFW_RESTRICTIONS_POLICY, "afw-1",
                "DefaultRuntimePermissionPolicy", "2",
                "DeniedAccountManagementTypes/AccountType", "com.example.account",
                "AllowedSystemApplications/PackageName", "com.example.system",
                "BlacklistedSystemApplications/PackageName", "com.example.hidden");
        MessageNode restriction = node.addSubNode("Restrictions/Restriction");
        restriction.addSubNode("Type", "111");
        restriction.addSubNode("Value", "2");

        enforce(node);

        UserManager userManager = app.getSystemService(UserManager.class);
        assertEquals(PolicyStatus.COMPLETED, record("afw-1").getStatus());
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS));
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));
        assertEquals(Arrays.asList("com.example.account"), Arrays.asList(dpm.getAccountTypesWithManagementDisabled()));
        assertTrue(shadowDpm.wasSystemAppEnabled("com.example.system"));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.hidden"));

        remove(PolicyType.AFW_RESTRICTIONS_POLICY, "afw-1");

        assertNull(record("afw-1"));
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS));
        // cleared restrictions fall back to their defaults, some of which deny
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void storageEncryptionAsksUserAndCannotBeRemoved() {
        shadowDpm.setDeviceOwner(admin);
        shadowDpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
        enforce(policy(PolicyType.STORAGE_ENCRYPTION, "enc-0", "Enabled", "true"));
        assertEquals(PolicyException.ErrorType.FEATURE_NOT_SUPPORTED.getCode(), (int) record("enc-0").getErrorCode());

        shadowDpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        enforce(policy(PolicyType.STORAGE_ENCRYPTION, "enc-1", "Enabled", "true"));

        assertEquals(PolicyStatus.IN_PROGRESS, record("enc-1").getStatus());
        assertTrue(dpm.getStorageEncryption(admin));
        Intent prompt = shadowOf(notification(110).contentIntent).getSavedIntent();
        assertEquals(ConfirmStorageEncryptionActivity.class.getName(), prompt.getComponent().getClassName());

        remove(PolicyType.STORAGE_ENCRYPTION, "enc-1");
        assertNotNull("a failed removal keeps the deployment", record("enc-1"));
    }

    @Test
    public void locationTrackingNeedsPermissionAndIsDisabledOnRemoval() {
        String provider = String.valueOf(LocationProvider.GPS.getCode());
        enforce(policy(PolicyType.LOCATION_TRACKING_POLICY, "loc-0", "LocationProvider", provider,
                "MinTime", "60", "MinDistance", "10", "EndUserNotification", "true"));
        assertEquals(PolicyException.ErrorType.OTHER.getCode(), (int) record("loc-0").getErrorCode());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        enforce(policy(PolicyType.LOCATION_TRACKING_POLICY, "loc-1", "LocationProvider", provider,
                "MinTime", "60", "MinDistance", "10", "EndUserNotification", "true"));

        assertEquals(PolicyStatus.COMPLETED, record("loc-1").getStatus());
        assertEquals(provider, record("loc-1").getIdentifier());
        assertEquals(FeatureState.ENABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.GPS));
        assertNotNull(notification(100));

        // redeploying the same policy with another provider turns the old provider off
        enforce(policy(PolicyType.LOCATION_TRACKING_POLICY, "loc-1", "LocationProvider",
                String.valueOf(LocationProvider.NETWORK.getCode()), "MinTime", "60", "MinDistance", "10"));
        assertEquals(FeatureState.DISABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.GPS));
        assertEquals(FeatureState.ENABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.NETWORK));

        remove(PolicyType.LOCATION_TRACKING_POLICY, "loc-1");
        assertEquals(FeatureState.DISABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.NETWORK));
    }

    @Test
    public void contactsDeployedInBackgroundAndRemoved() throws Exception {
        MessageNode node = policy(PolicyType.CONTACTS_POLICY, "con-1");
        MessageNode contact = node.addSubNode("Contacts/Contact");
        contact.addSubNode("FirstName", "Ada");
        contact.addSubNode("LastName", "Lovelace");
        contact.addSubNode("PhoneNumber", "+4930123456");
        contact.addSubNode("Email", "ada@example.com");

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // enrolment stored the company name, which names the contacts account
        ServiceLocator.getSettings().edit().putCompanyName("Example Corp").apply();
        enforce(node);
        CoreTestSupport.await(() -> record("con-1").getStatus() != PolicyStatus.IN_PROGRESS);

        assertEquals(PolicyStatus.COMPLETED, record("con-1").getStatus());
        assertEquals(1, deployedContacts("con-1"));
        assertFalse(shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());

        remove(PolicyType.CONTACTS_POLICY, "con-1");
        assertNull(record("con-1"));
        assertEquals(0, deployedContacts("con-1"));
    }

    private int deployedContacts(String aGuid) {
        CertificateStore store = DatabaseFactory.createContactDatabase(app);
        try {
            return store.loadByGuid(aGuid).size();
        } finally {
            store.close();
        }
    }

    @Test
    public void wpaAccessPointSavedAndRemoved() {
        enforce(policy(PolicyType.WPA_ACCESS_POINT_POLICY, "wifi-1", "SSID", "Office", "PresharedKey", "secret-key"));

        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        assertEquals(PolicyStatus.COMPLETED, record("wifi-1").getStatus());
        assertEquals("Office", record("wifi-1").getIdentifier());
        assertTrue(hasNetwork(wifiManager, "\"Office\""));

        remove(PolicyType.WPA_ACCESS_POINT_POLICY, "wifi-1");
        assertFalse(hasNetwork(wifiManager, "\"Office\""));
    }

    @Test
    public void eachUndeploymentKeepsItsOwnStatus() {
        remove(PolicyType.PASSWORD_POLICY, "password-2");
        remove(PolicyType.WPA_ACCESS_POINT_POLICY, "wifi-2");

        AppStore store = DatabaseFactory.createDeploymentDatabase(app);
        try {
            assertEquals(2, store.queryByType(DeploymentAction.UNDEPLOYMENT).size());
        } finally {
            store.close();
        }
    }

    private static boolean hasNetwork(WifiManager aWifiManager, String aSsid) {
        for (WifiConfiguration config : aWifiManager.getConfiguredNetworks()) {
            if (aSsid.equals(config.SSID)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void webShortcutPinnedWithTitleAndUrl() {
        enforce(policy(PolicyType.WEB_SHORTCUT_POLICY, "web-0", "URL", "https://intranet.example/",
                "Title", "Intranet", "PackageName", "com.example.browser"));
        assertEquals("browser not installed", PolicyStatus.FAILED, record("web-0").getStatus());

        enforce(policy(PolicyType.WEB_SHORTCUT_POLICY, "web-1", "URL", "https://intranet.example/", "Title", "Intranet"));

        assertEquals(PolicyStatus.COMPLETED, record("web-1").getStatus());
        assertEquals("Intranet", record("web-1").getIdentifier());
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("web-1", shortcut.getId());
        assertEquals("Intranet", shortcut.getShortLabel().toString());
        assertEquals("https://intranet.example/", shortcut.getIntent().getDataString());

        remove(PolicyType.WEB_SHORTCUT_POLICY, "web-1");
        assertNull(record("web-1"));
    }
}
