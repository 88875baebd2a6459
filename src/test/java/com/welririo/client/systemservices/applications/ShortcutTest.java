package com.welririo.client.systemservices.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Web shortcuts (web shortcut policy, completed through ShortcutListener) and app shortcuts are
 * pinned through the launcher's ShortcutManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void pinsWebAndAppShortcutsAndCompletesTheWebShortcutPolicy() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ARMDeviceAdminService.class).create();
        AppStore appStore = DatabaseFactory.createDeploymentDatabase(app);
        DeploymentRecord policy = new DeploymentRecord();
        policy.setGuid("guid-web");
        policy.setStatus(PolicyStatus.IN_PROGRESS);
        appStore.saveItem(policy);

        assertTrue(ServiceLocator.getShortcutCreator().createWebShortcut("guid-web", "Intranet", "https://intranet.example/", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PolicyStatus.COMPLETED, appStore.getByGuid("guid-web").getStatus());
        appStore.close();

        PackageInfo deployed = new PackageInfo();
        deployed.packageName = "com.example.deployed";
        deployed.applicationInfo = new ApplicationInfo();
        deployed.applicationInfo.packageName = deployed.packageName;
        deployed.applicationInfo.nonLocalizedLabel = "Deployed";
        shadowOf(app.getPackageManager()).installPackage(deployed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = deployed.packageName;
        launcher.activityInfo.name = "com.example.deployed.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(deployed.packageName), launcher);

        assertTrue(ServiceLocator.getShortcutCreator().createApplicationShortcut(deployed.packageName));

        Set<String> pinned = new HashSet<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.add(shortcut.getId());
        }
        assertEquals(Set.of("guid-web", deployed.packageName), pinned);
    }
}
