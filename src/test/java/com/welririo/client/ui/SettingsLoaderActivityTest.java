package com.welririo.client.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A configuration file opened with VIEW. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderActivityTest {

    private static final String GUID = "0123abcd-0000-0000-0000-000000000001";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
    }

    /** Opens the file as a file manager does, with or without a MIME type. */
    private SettingsLoaderActivity view(Uri aFile, String aType) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(aFile, aType);
        ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SettingsLoaderActivity.class.getName(), handler.activityInfo.name);
        intent.setClassName(app, handler.activityInfo.name);
        return Robolectric.buildActivity(SettingsLoaderActivity.class, intent).setup().get();
    }

    @Test
    public void configurationFileIsAppliedOnOk() throws Exception {
        File file = new File(app.getFilesDir(), "appsettings.mdcfg");
        Files.write(file.toPath(), ("<Settings><SiteIdentifier>" + GUID + "</SiteIdentifier>"
                + "<QueryIntervalMins>30</QueryIntervalMins><CompanyName>Acme</CompanyName></Settings>").getBytes(UTF_8));
        SettingsLoaderActivity activity = view(Uri.fromFile(file), null);
        assertEquals(activity.getString(R.string.dialog_settings_loader_message_confirmation, GUID),
                ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());

        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(GUID, ServiceLocator.getSettings().getServerGuid());
        assertEquals(30, ServiceLocator.getSettings().getQueryInterval());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableFileShowsTheErrorAndAppliesNothing() {
        SettingsLoaderActivity activity = view(Uri.fromFile(new File(app.getFilesDir(), "missing.mdcfg")), "application/octet-stream");
        assertEquals(activity.getString(R.string.dialog_settings_loader_message_error),
                ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());

        activity.findViewById(R.id.btn_ok).performClick();
        assertNull(ServiceLocator.getSettings().getServerGuid());
        assertTrue(activity.isFinishing());
    }
}
