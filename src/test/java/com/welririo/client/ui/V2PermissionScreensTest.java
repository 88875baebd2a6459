package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The all files access and location permission screens of the newer build. */
@RunWith(RobolectricTestRunner.class)
public class V2PermissionScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        // Environment.isExternalStorageManager() checks the first external storage volume
        ShadowEnvironment.addExternalDir("sdcard");
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
    }

    private void setAllFilesAccess(int aMode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), aMode);
    }

    @Test
    public void filePermissionOkOpensAllFilesAccessAndCancelCloses() {
        ConfirmFilePermissionActivity activity = Robolectric.buildActivity(ConfirmFilePermissionActivity.class).setup().get();
        activity.findViewById(R.id.btn_ok).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), started.getData());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());

        // back from the settings with access granted: the screen closes
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(Robolectric.buildActivity(ConfirmFilePermissionActivity.class).setup().get().isFinishing());
    }

    @Test
    public void configFilePermissionCancelStoresTheRefusal() {
        ConfirmConfigFilePermissionActivity activity = Robolectric.buildActivity(ConfirmConfigFilePermissionActivity.class).setup().get();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("config_file_access_denied", false));
    }

    @Test
    public void refusedLocationIsRememberedSoTheScreenClosesNextTime() {
        LocationPermissionActivity activity = Robolectric.buildActivity(LocationPermissionActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));

        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)), ServiceLocator.getSettings().getLocationPermissions());

        assertTrue(Robolectric.buildActivity(LocationPermissionActivity.class).setup().get().isFinishing());
    }
}
