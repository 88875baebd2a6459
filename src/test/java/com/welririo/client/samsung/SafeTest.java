package com.welririo.client.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.Account;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.EditText;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.d.b.app.PolicyDataFactory;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.CoreTestSupport;
import com.welririo.client.ui.SecurityCodeDialogActivity;
import com.welririo.client.ui.SettingsActivity;
import com.welririo.client.ui.SettingsFragment;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SAFE jobs on a device that reports itself as a Samsung one and carries the Knox SDK stand-in
 * as its "enterprise_policy" service. Jobs behind the licence run on a device whose licence state
 * was set up by the test (the stand-in's licence manager refuses every key).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SafeTest {
    private static final String SELF = "com.welririo.client.v2";
    private static final String APP = "com.example.app";
    private static final String ADMIN = "com.example.admin";

    private Application app;
    private EnterpriseDeviceManager edm;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("samsung");
        edm = new EnterpriseDeviceManager(app);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("enterprise_policy", edm);
        // SafeManager keeps the context of the test that created it.
        Field instance = SafeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String pkg : new String[] {APP, ADMIN}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The state a server-side licence activation leaves on the device. */
    private void licenceActivated() throws Exception {
        Field active = EnterpriseDeviceManager.class.getDeclaredField("licenseActive");
        active.setAccessible(true);
        active.set(edm, true);
    }

    private static MessageNode policy(PolicyType aType, String aGuid) {
        MessageNode root = new MessageNode(null, "Policy");
        new MessageNode(root, "PolicyType", aType.getValue());
        new MessageNode(root, "DeploymentType", "1");
        new MessageNode(root, "DeploymentID", "1");
        new MessageNode(root, "GUID", aGuid);
        return root;
    }

    private static void fields(MessageNode aParent, String... aNameValues) {
        for (int i = 0; i < aNameValues.length; i += 2) {
            new MessageNode(aParent, aNameValues[i], aNameValues[i + 1]);
        }
    }

    private void apply(MessageNode aPolicy) throws Exception {
        // PolicyEnforcer applies it through the app's policy handler.
        ServiceLocator.getPolicyHandler().enforcePolicy(PolicyDataFactory.create(aPolicy));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void remove(String aGuid, PolicyType aType) throws Exception {
        // PolicyRemoverImpl removes it through the app's policy handler.
        ServiceLocator.getPolicyHandler().removePolicy(aType, aGuid);
    }

    @Test
    public void safeIsSupportedOnSamsungDevicesOnly() {
        assertTrue(SafeManager.isSafeSupported());
        ShadowBuild.setManufacturer("Google");
        assertFalse(SafeManager.isSafeSupported());
    }

    @Test
    public void licenceActivationIsRequestedAndRefused() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, "com.welririo.client.admin.AdminReceiver"));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[32], "AES"));
        String stored = Base64.encodeToString(cipher.doFinal("not-a-licence".getBytes()), Base64.DEFAULT);
        ServiceLocator.getSettings().edit().putEnterpriseKey(stored).apply();

        SafeManager.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("edm.intent.action.license.status", status.getAction());
        assertEquals(1, status.getIntExtra("result", 0));
        assertTrue(shadowOf(app).getReceiversForIntent(status).stream().anyMatch(r -> r instanceof SAFEBroadcastReceiver));
        assertFalse(SafeManager.isSafeFeatureEnabled());
    }

    @Test
    public void licenceResultDeniesRemovalOfTheClientAdmin() throws Exception {
        licenceActivated();
        assertTrue(SafeManager.isSafeFeatureEnabled());

        app.sendBroadcast(new Intent("edm.intent.action.license.status").setPackage(SELF).putExtra("result", 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(edm.getAdminRemovable(SELF));
    }

    @Test
    public void restrictionsAreSetReadBackAndReset() throws Exception {
        licenceActivated();
        MessageNode root = policy(PolicyType.RESTRICTIONS_POLICY, "r1");
        MessageNode list = new MessageNode(root, "Restrictions");
        fields(new MessageNode(list, "Restriction"), "Type", DeviceFeature.CAMERA.getValue(), "Value", PolicyState.DENY.getValue());
        fields(new MessageNode(list, "Restriction"), "Type", DeviceFeature.NATIVE_BROWSER.getValue(), "Value", PolicyState.DENY.getValue());
        apply(root);

        SettingsManager settings = SafeManager.restrictionPolicy();
        assertFalse(edm.getRestrictionPolicy().isCameraEnabled(false));
        assertEquals(PolicyState.DENY, settings.getSetting(DeviceFeature.CAMERA));
        // The built-in apps are switched but never read back.
        assertEquals(PolicyState.UNKNOWN, settings.getSetting(DeviceFeature.NATIVE_BROWSER));
        assertTrue(settings.isSettingsSupported());

        remove("r1", PolicyType.RESTRICTIONS_POLICY);
        assertTrue(edm.getRestrictionPolicy().isCameraEnabled(false));
        assertFalse(settings.isSettingsSupported());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownRestrictionIsRejected() throws Exception {
        licenceActivated();
        SafeManager.restrictionPolicy().setSetting(DeviceFeature.UNKNOWN, PolicyState.DENY);
    }

    @Test
    public void blacklistThenWhitelist() throws Exception {
        licenceActivated();
        ApplicationPolicy policy = edm.getApplicationPolicy();
        MessageNode black = policy(PolicyType.APPLICATION_BLACKLIST_POLICY, "b1");
        new MessageNode(new MessageNode(black, "BlackListedPackages"), "PackageName", APP);
        apply(black);
        assertEquals(List.of(APP), policy.getAppPackageNamesAllBlackLists().get(0).entries);
        assertTrue(policy.isApplicationDisabled(APP));
        assertEquals(1, policy.getApplicationInstallationMode());

        MessageNode white = policy(PolicyType.APPLICATION_WHITELIST_POLICY, "w1");
        new MessageNode(new MessageNode(white, "WhiteListedPackages"), "PackageName", APP);
        apply(white);
        assertTrue(policy.getAppPackageNamesAllBlackLists().isEmpty());
        assertTrue(policy.getAppPackageNamesAllWhiteLists().get(0).entries.contains(APP));
        assertFalse(policy.isApplicationDisabled(APP));
        assertEquals(0, policy.getApplicationInstallationMode());

        remove("w1", PolicyType.APPLICATION_WHITELIST_POLICY);
        assertFalse(policy.getAppPackageNamesAllWhiteLists().stream().anyMatch(i -> i.entries.contains(APP)));
        assertEquals(1, policy.getApplicationInstallationMode());
    }

    @Test
    public void forceStopAndAdminRemovalAreDeniedAndLifted() throws Exception {
        licenceActivated();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(ADMIN, ADMIN + ".Receiver"));
        apply(packageRestriction("r2", DeviceFeature.DENY_FORCE_STOP, APP));
        apply(packageRestriction("r3", DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS, ADMIN));

        assertTrue(edm.getApplicationPolicy().getPackagesFromForceStopBlackList().contains(APP));
        assertFalse(edm.getAdminRemovable(ADMIN));

        remove("r2", PolicyType.RESTRICTIONS_POLICY);
        remove("r3", PolicyType.RESTRICTIONS_POLICY);
        assertFalse(edm.getApplicationPolicy().getPackagesFromForceStopBlackList().contains(APP));
        assertTrue(edm.getAdminRemovable(ADMIN));
    }

    private static MessageNode packageRestriction(String aGuid, DeviceFeature aFeature, String aPackage) {
        MessageNode root = policy(PolicyType.RESTRICTIONS_POLICY, aGuid);
        MessageNode restriction = new MessageNode(new MessageNode(root, "Restrictions"), "Restriction");
        fields(restriction, "Type", aFeature.getValue(), "Value", PolicyState.XMLDATA.getValue());
        new MessageNode(new MessageNode(restriction, "ValueData"), "PackageName", aPackage);
        return root;
    }

    @Test
    public void silentInstallAndUninstall() throws Exception {
        licenceActivated();
        File apk = new File(app.getCacheDir(), "new.apk");
        assertTrue(apk.createNewFile());
        EmailAccountManager applications = SafeManager.applicationPolicy();

        assertTrue(applications.installApplication(apk.getPath(), "com.example.newapp", false));
        assertTrue(edm.getApplicationPolicy().getInstalledApks().contains(apk.getAbsolutePath()));
        assertTrue(applications.uninstallApplication(APP));
        assertTrue(edm.getApplicationPolicy().isApplicationUninstalled(APP));
        assertFalse(applications.uninstallApplication("com.example.missing"));
    }

    @Test
    public void kioskModeOnAndOff() throws Exception {
        licenceActivated();
        MessageNode root = policy(PolicyType.KIOSK_MODE_SAFE_POLICY, "k1");
        fields(root, "Enabled", "true", "ApplicationPackage", APP, "StatusBarVisible", "false",
                "NavigationBarVisible", "true", "TaskManagerAllowed", "false", "MultiWindowModeAllowed", "false");
        MessageNode key = new MessageNode(new MessageNode(root, "HardwareKeys"), "HardwareKey", "1");
        new MessageNode.AttributeNode(key, "Disabled", "true");
        apply(root);

        KioskMode kiosk = KioskMode.getInstance(app);
        assertEquals(APP, kiosk.getKioskHomePackage());
        assertEquals(List.of(KeyEvent.KEYCODE_HOME), kiosk.getAllBlockedHardwareKeys());
        assertTrue(kiosk.isStatusBarHidden());
        assertFalse(kiosk.isTaskManagerAllowed());
        assertTrue(ServiceLocator.getSettings().isMultiWindowModeBlocked());
        assertTrue(SafeManager.kioskMode().isKioskModeEnabled());

        remove("k1", PolicyType.KIOSK_MODE_SAFE_POLICY);
        assertNull(kiosk.getKioskHomePackage());
        assertTrue(kiosk.getAllBlockedHardwareKeys().isEmpty());
        assertFalse(SafeManager.kioskMode().isKioskModeEnabled());
    }

    @Test
    public void kioskModeOffFromSettingsWithTheSecurityCode() throws Exception {
        licenceActivated();
        ServiceLocator.getSettings().edit().putClientGuid("0f1e2d3c-guid").apply();
        SafeManager.kioskMode().enableKioskMode(APP);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        Preference kioskItem = fragment.findPreference("disable_kiosk_mode");
        assertTrue(kioskItem.isEnabled());

        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), kioskItem);
        Intent codeRequest = shadowOf(settings).getNextStartedActivity();
        SecurityCodeDialogActivity dialog = Robolectric.buildActivity(SecurityCodeDialogActivity.class, codeRequest).setup().get();
        ((EditText) dialog.findViewById(R.id.et_passcode)).setText(Utils.generateSecurityCode("0f1e2d3c-guid", 6));
        dialog.onButtonClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        fragment.onActivityResult(10, Activity.RESULT_OK, null);

        assertFalse(KioskMode.getInstance(app).isKioskModeEnabled());
        assertFalse(kioskItem.isEnabled());
    }

    private void exchangeAccount(String aGuid) throws Exception {
        MessageNode root = policy(PolicyType.EXCHANGE_ACCOUNT_SAFE_POLICY, aGuid);
        fields(root, "Email", "anna@example.com", "UserName", "anna", "Domain", "EXAMPLE", "Server", "mail.example.com",
                "AccountName", "Work", "DaysToSync", "3", "UseSSL", "true", "DefaultAccount", "true",
                "SyncCalendar", "true", "SyncContacts", "false", "SyncTasks", "true", "SyncNotes", "false",
                "PeakSchedule", "15", "OffPeakSchedule", "60", "RoamingSetting", "0",
                "PeakStart", "480", "PeakEnd", "1020", "PeakDays", "62", "Password", "secret");
        apply(root);
    }

    private void emailAccount(String aGuid) throws Exception {
        MessageNode root = policy(PolicyType.EMAIL_ACCOUNT_SAFE_POLICY, aGuid);
        fields(root, "EmailAddress", "anna@example.com", "AccountName", "Personal", "UserDisplayName", "Anna",
                "IncomingUserName", "anna", "IncomingServer", "imap.example.com", "IncomingPort", "993",
                "IncomingPassword", "secret", "IncomingProtocol", "1", "IncomingSecurity", "2",
                "OutgoingServer", "smtp.example.com", "OutgoingPort", "587", "OutgoingUserName", "anna",
                "OutgoingPassword", "secret", "OutgoingSecurity", "3", "DefaultAccount", "true");
        apply(root);
    }

    @Test
    public void exchangeAccountIsCreatedFinalizedAndDeleted() throws Exception {
        licenceActivated();
        exchangeAccount("x1");

        Account[] accounts = edm.getExchangeAccountPolicy().getAllEASAccounts();
        assertEquals(1, accounts.length);
        assertEquals("Work", accounts[0].mDisplayName);
        assertTrue(accounts[0].mSyncCalendar);
        assertFalse(accounts[0].mSyncContacts);
        assertEquals(480, accounts[0].mPeakStartMinute);
        assertEquals("anna@example.com", SafeManager.exchangeAccounts().getMailboxes().get(0).getEmail());

        remove("x1", PolicyType.EXCHANGE_ACCOUNT_SAFE_POLICY);
        assertEquals(0, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
    }

    @Test
    public void emailAccountIsCreatedFinalizedAndDeleted() throws Exception {
        licenceActivated();
        emailAccount("e1");

        EmailAccountPolicy policy = edm.getEmailAccountPolicy();
        long id = policy.getAccountId("anna", "imap.example.com", "imap");
        EmailAccountPolicy.EmailAccount account = policy.getAccountDetails(id);
        assertEquals("Personal", account.accountName);
        assertEquals("Anna", account.senderName);

        remove("e1", PolicyType.EMAIL_ACCOUNT_SAFE_POLICY);
        assertEquals(-1, policy.getAccountId("anna", "imap.example.com", "imap"));
    }

    @Test
    public void unenrolRemovesTheExchangeAndEmailAccountsOfThePolicies() throws Exception {
        licenceActivated();
        exchangeAccount("x2");
        emailAccount("e2");
        assertEquals(1, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(AdminReceiver.getAdminComponent(app));

        MessageNode unenrol = new MessageNode(null, "SecurityAction");
        unenrol.addSubNode("SecurityActionID", "31");
        unenrol.addSubNode("SecurityActionType", SecurityAction.UNENROLL.getValue());
        ServiceLocator.getPolicyListener().execute(new SecurityActionMessage(unenrol));

        assertEquals(0, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
        assertEquals(-1, edm.getEmailAccountPolicy().getAccountId("anna", "imap.example.com", "imap"));
    }

    @Test
    public void accountRemovalStopsAtAnAccountAlreadyRemovedOnTheDevice() throws Exception {
        licenceActivated();
        exchangeAccount("x3");
        emailAccount("e3");
        ExchangeAccountPolicy exchange = edm.getExchangeAccountPolicy();
        assertTrue(exchange.deleteAccount(exchange.getAccountId("EXAMPLE", "anna", "mail.example.com")));
        EmailAccountPolicy email = edm.getEmailAccountPolicy();
        assertTrue(email.deleteAccount(email.getAccountId("anna", "imap.example.com", "imap")));

        ExecutorService removal = Executors.newSingleThreadExecutor();
        assertFalse(removal.submit(() -> SafeManager.exchangeAccounts().removeAccounts()).get(10, TimeUnit.SECONDS));
        assertFalse(removal.submit(() -> SafeManager.emailAccounts().removeAccounts()).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void deviceSerialComesFromKnoxInventory() throws Exception {
        licenceActivated();
        ShadowBuild.setSerial("R58N1234567");
        assertEquals("R58N1234567", SafeManager.inventory().getSerialNumber());
    }
}
