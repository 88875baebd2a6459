package com.welririo.client.settings;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String GUID = "0123abcd-0000-0000-0000-000000000001";

    private static final String SETTINGS = "<Settings><SiteIdentifier>" + GUID + "</SiteIdentifier>"
            + "<QueryIntervalMins>30</QueryIntervalMins><InventoryIntervalMins>120</InventoryIntervalMins>"
            + "<LoggingLevel>2</LoggingLevel><RoamingAllowed>1</RoamingAllowed>"
            + "<EnrollmentKey>0123abcd-0000-0000-0000-000000000002</EnrollmentKey>"
            + "<RegistrationKey>AQID</RegistrationKey><CompanyName>Acme</CompanyName></Settings>";

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        JobManager.create(context).cancelAll();
    }

    private static SettingsMessage message(String aXml) {
        return new SettingsMessage(ServiceLocator.getMessageParser().parse(new ByteArrayInputStream(aXml.getBytes(UTF_8))));
    }

    @Test
    public void serverSettingsAreSavedUnderTheirKeysAndBadValuesRefused() {
        SettingsStore settings = ServiceLocator.getSettings();
        settings.saveSettings(message(SETTINGS));

        assertTrue(settings.hasSettings());
        assertEquals(GUID, settings.getServerGuid());
        assertEquals(30, settings.getQueryInterval());
        assertEquals(120, settings.getInventoryInterval());
        assertEquals(2, settings.getLogSeverity());
        assertTrue(settings.isRoamingAllowed());
        assertEquals("0123abcd-0000-0000-0000-000000000002", settings.getEnrollmentKey());
        assertArrayEquals(new byte[] {1, 2, 3}, settings.getRegistrationKey());
        assertEquals("Acme", settings.getCompanyName());

        // below the 15 minute minimum and not a GUID: the stored values stay
        settings.saveSettings(message("<Settings><SiteIdentifier>not-a-guid</SiteIdentifier>"
                + "<QueryIntervalMins>10</QueryIntervalMins><InventoryIntervalMins>0</InventoryIntervalMins></Settings>"));
        assertEquals(GUID, settings.getServerGuid());
        assertEquals(30, settings.getQueryInterval());
        assertEquals(120, settings.getInventoryInterval());
    }

    @Test
    public void configurationFileIsLoadedOnRefreshThenRemoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(ServiceLocator.getFileStore().getBaseDirectory(), "download/appsettings.mdcfg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SETTINGS.getBytes(UTF_8));

        SettingsStore settings = ServiceLocator.getSettings();
        settings.reloadSettings();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(GUID, settings.getServerGuid());
        assertEquals(30, settings.getQueryInterval());
        // the refresh task syncs the newly configured client
        assertFalse(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());

        assertTrue(ServiceLocator.getSettingsFileHandler().removeSettings());
        assertFalse(file.exists());
    }

    @Test
    public void embeddedSettingsAreLoadedFromTheAssets() throws Exception {
        File apk = new File(context.getCacheDir(), "embedded.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/appsettings.mdcfg"));
            zip.write(SETTINGS.getBytes(UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context withAssets = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        assertFalse(ServiceLocator.getEmbeddedSettingsHandler().loadSettings());
        assertTrue(SettingsFactory.createEmbeddedHandler(withAssets).loadSettings());
        assertEquals(GUID, ServiceLocator.getSettings().getServerGuid());
    }
}
