package com.welririo.client.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The settings screen: its preferences, the log viewer, sending logs and the two security-code actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String CLIENT_GUID = "0123abcd-0000-0000-0000-0000000000c1";
    private static final String SERVER_GUID = "0123abcd-0000-0000-0000-0000000000a1";

    private Application app;
    private SettingsActivity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CoreTestSupport.resetSettingsStore();
        CoreTestSupport.resetLogger();
        ArmLogger.init(app);
        ServiceLocator.getSettings().edit().putServerGuid(SERVER_GUID).putClientGuid(CLIENT_GUID).apply();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
            System.clearProperty("com.welririo.gateway");
        }
    }

    private SettingsFragment open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static void click(SettingsFragment aFragment, String aKey) {
        aFragment.onPreferenceTreeClick(aFragment.getPreferenceScreen(), aFragment.findPreference(aKey));
    }

    /** Opens the security code dialog as the settings screen asked for it and enters the code. */
    private int enterSecurityCode(String aTitle, String aCode) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecurityCodeDialogActivity.class.getName(), request.getComponent().getClassName());
        SecurityCodeDialogActivity dialog = Robolectric.buildActivity(SecurityCodeDialogActivity.class, request).setup().get();
        assertEquals(aTitle, ((TextView) dialog.findViewById(R.id.tv_security_code_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_passcode)).setText(aCode);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
        return shadowOf(dialog).getResultCode();
    }

    /** The first six hex digits of the SHA1 of the client GUID. */
    private static String securityCode() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA1").digest(CLIENT_GUID.getBytes(UTF_8));
        return String.format("%02x%02x%02x", digest[0], digest[1], digest[2]);
    }

    @Test
    public void intervalsAndLogLevelAreSavedAndTheGuidsShown() {
        SettingsFragment fragment = open();
        EditTextPreference query = (EditTextPreference) fragment.findPreference("query_interval_minutes");
        assertFalse(query.getOnPreferenceChangeListener().onPreferenceChange(query, "10"));
        assertTrue(query.getOnPreferenceChangeListener().onPreferenceChange(query, "30"));
        query.setText("30");
        EditTextPreference inventory = (EditTextPreference) fragment.findPreference("inventory_interval_minutes");
        assertFalse(inventory.getOnPreferenceChangeListener().onPreferenceChange(inventory, "0"));
        inventory.setText("120");
        ListPreference level = (ListPreference) fragment.findPreference("log_severity");
        level.setValue("3");
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStore settings = ServiceLocator.getSettings();
        assertEquals(30, settings.getQueryInterval());
        assertEquals(120, settings.getInventoryInterval());
        assertEquals(3, settings.getLogSeverity());
        assertEquals("30", query.getSummary().toString());
        assertEquals(level.getEntries()[3], level.getSummary());
        assertEquals(CLIENT_GUID, fragment.findPreference("client_guid").getSummary());
        assertEquals(SERVER_GUID, fragment.findPreference("server_guid").getSummary());
    }

    @Test
    public void viewLogsShowsTheLogFileUpToItsEnd() throws Exception {
        ArmLogger.info("SettingsActivityTest", "a line for the log viewer");
        click(open(), "view_logs");

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        LogViewerActivity logViewer = Robolectric.buildActivity(LogViewerActivity.class, viewer).setup().get();
        CoreTestSupport.await(() -> logViewer.getListAdapter() != null);
        ListAdapter lines = logViewer.getListAdapter();
        boolean found = false;
        for (int i = 0; i < lines.getCount(); i++) {
            found |= ((String) lines.getItem(i)).contains("a line for the log viewer");
        }
        assertTrue(found);
        assertEquals(lines.getCount() - 1, logViewer.getSelectedItemPosition());
    }

    @Test
    public void sendLogsSendsTheDescriptionAndEmail() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DiscoveryService/android.ashx", exchange -> {
            received.put("description", exchange.getRequestHeaders().getFirst("Description"));
            received.put("email", exchange.getRequestHeaders().getFirst("Contact-Email"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("com.welririo.gateway", "http://127.0.0.1:" + server.getAddress().getPort());

        click(open(), "send_logs");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.et_message)).setText("screen froze");
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.et_email)).setText("alice@example.org");
        assertTrue(send.isEnabled());
        send.performClick();

        CoreTestSupport.await(() -> received.containsKey("email"));
        assertEquals("screen froze", new String(Base64.getDecoder().decode(received.get("description")), UTF_8));
        assertEquals("alice@example.org", received.get("email"));
    }

    @Test
    public void restrictionsAreClearedOnlyWithTheRightSecurityCode() throws Exception {
        ComponentName admin = AdminReceiver.getAdminComponent(app);
        DevicePolicyManager devicePolicyManager = app.getSystemService(DevicePolicyManager.class);
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
        devicePolicyManager.setCameraDisabled(admin, true);
        SettingsFragment fragment = open();
        Preference restrictions = fragment.findPreference("disable_restrictions");
        assertTrue(restrictions.isEnabled());
        String title = activity.getString(R.string.dialog_security_code_restrictions_policy_title);

        click(fragment, "disable_restrictions");
        int refused = enterSecurityCode(title, "zzzzzz");
        assertEquals(-2, refused);
        fragment.onActivityResult(20, refused, null);
        assertEquals(activity.getString(R.string.toast_invalid_security_code), ShadowToast.getTextOfLatestToast());
        assertTrue(devicePolicyManager.getCameraDisabled(admin));

        click(fragment, "disable_restrictions");
        int accepted = enterSecurityCode(title, securityCode());
        assertEquals(Activity.RESULT_OK, accepted);
        fragment.onActivityResult(20, accepted, null);
        assertEquals(activity.getString(R.string.toast_restrictions_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(devicePolicyManager.getCameraDisabled(admin));
        assertFalse(restrictions.isEnabled());
    }

    @Test
    public void kioskModeIsLiftedAfterTheSecurityCode() throws Exception {
        // a Samsung device whose Knox licence the server had activated, in kiosk mode
        ShadowBuild.setManufacturer("samsung");
        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("enterprise_policy", edm);
        Field licence = EnterpriseDeviceManager.class.getDeclaredField("licenseActive");
        licence.setAccessible(true);
        licence.set(edm, true);
        Field instance = SafeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        KioskMode.getInstance(app).enableKioskMode("com.example.kiosk");

        SettingsFragment fragment = open();
        assertTrue(fragment.findPreference("disable_kiosk_mode").isEnabled());
        click(fragment, "disable_kiosk_mode");
        int accepted = enterSecurityCode(activity.getString(R.string.dialog_security_code_kiosk_mode_policy_title), securityCode());
        fragment.onActivityResult(10, accepted, null);

        assertFalse(KioskMode.getInstance(app).isKioskModeEnabled());
        assertEquals(activity.getString(R.string.toast_kiosk_mode_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.findPreference("disable_kiosk_mode").isEnabled());
    }
}
