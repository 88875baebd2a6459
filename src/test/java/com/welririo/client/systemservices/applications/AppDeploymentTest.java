package com.welririo.client.systemservices.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.evernote.android.job.SysJobRunner;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.client.engine.database.AppDeploymentDatabase2;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.client.systemservices.SysTestHost;
import com.welririo.common.CoreTestSupport;
import com.welririo.client.ui.ConfirmationActivity;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.InstallStatus;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * App deployment from the server: prompt notification, ConfirmationActivity, download, install
 * session, package broadcasts (receivers registered by ARMDeviceAdminService), timeout job and AfW
 * runtime permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDeploymentTest {

    private static final String PKG = "com.example.deployed";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ARMDeviceAdminService.class).create();
    }

    private static DeploymentStatusRecord record(DeploymentAction aType) {
        AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(RuntimeEnvironment.getApplication());
        try {
            return db.getByGuidAndType(PKG, aType);
        } finally {
            db.close();
        }
    }

    private ConfirmationActivity openPrompt() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PKG.hashCode());
        assertNotNull(notification);
        Intent prompt = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ConfirmationActivity.class, prompt).setup().get();
    }

    /** The prompt's status thread saves DIALOG_SHOWN, then its timeout job: both before the user answers. */
    private static void dialogShown(DeploymentAction aType) throws InterruptedException {
        CoreTestSupport.await(() -> record(aType).getStatus() == InstallStatus.DIALOG_SHOWN && record(aType).getInstallTimerId() != null);
    }

    private static PackageInfo installedPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        return info;
    }

    private void deployApk(byte[] aApk, String aChecksum) throws Exception {
        String url = SysTestHost.serve("/deployed.apk", aApk);
        ServiceLocator.getApplicationManager().suggestApplicationInstallation(PKG, "Deployed", "An app", 5L, AppSource.APK, url, false, null, aChecksum);
        assertEquals(InstallStatus.NOTIFICATION_SHOWN, record(DeploymentAction.DEPLOYMENT).getStatus());
    }

    private static byte[] apk() throws Exception {
        try (InputStream in = AppDeploymentTest.class.getResourceAsStream("/sys/deployed.apk")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void installsAppFromServerAfterConfirmation() throws Exception {
        byte[] apk = apk();
        deployApk(apk, SysTestHost.sha1(apk));

        ConfirmationActivity prompt = openPrompt();
        dialogShown(DeploymentAction.DEPLOYMENT);
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        prompt.findViewById(R.id.btn_ok).performClick();
        CoreTestSupport.await(() -> record(DeploymentAction.DEPLOYMENT).getDownloadId() != null);

        SysTestHost.completeDownload(record(DeploymentAction.DEPLOYMENT).getDownloadId());
        CoreTestSupport.await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        shadowOf(app.getPackageManager()).installPackage(installedPackage());
        SysTestHost.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        CoreTestSupport.await(() -> record(DeploymentAction.DEPLOYMENT).getStatus() == InstallStatus.COMPLETED);
    }

    @Test
    public void wrongChecksumFailsTheInstall() throws Exception {
        deployApk(apk(), "0000000000000000000000000000000000000000");
        ServiceLocator.getApplicationManager().updateStatus(InstallStatus.DIALOG_ACCEPTED, DeploymentAction.DEPLOYMENT, PKG, 0, null);

        SysTestHost.completeDownload(record(DeploymentAction.DEPLOYMENT).getDownloadId());
        CoreTestSupport.await(() -> record(DeploymentAction.DEPLOYMENT).getStatus() == InstallStatus.FAILED);
        assertEquals(Integer.valueOf(8), record(DeploymentAction.DEPLOYMENT).getErrorCode());
    }

    @Test
    public void declinedOrUnansweredPromptFails() throws Exception {
        deployApk(apk(), null);
        ConfirmationActivity prompt = openPrompt();
        dialogShown(DeploymentAction.DEPLOYMENT);

        // The install timeout job scheduled with the dialog marks the prompt failed (code 3).
        SysJobRunner.run(app, record(DeploymentAction.DEPLOYMENT).getInstallTimerId());
        assertEquals(Integer.valueOf(3), record(DeploymentAction.DEPLOYMENT).getErrorCode());

        prompt.findViewById(R.id.btn_cancel).performClick();
        CoreTestSupport.await(() -> Integer.valueOf(1).equals(record(DeploymentAction.DEPLOYMENT).getErrorCode()));
        assertEquals(InstallStatus.FAILED, record(DeploymentAction.DEPLOYMENT).getStatus());
    }

    @Test
    public void uninstallsAfterConfirmation() throws Exception {
        shadowOf(app.getPackageManager()).installPackage(installedPackage());
        ServiceLocator.getApplicationManager().suggestApplicationUninstallation(PKG, "Deployed", 6L);

        ConfirmationActivity prompt = openPrompt();
        dialogShown(DeploymentAction.UNDEPLOYMENT);
        prompt.findViewById(R.id.btn_ok).performClick();
        CoreTestSupport.await(() -> record(DeploymentAction.UNDEPLOYMENT).getStatus() == InstallStatus.DIALOG_ACCEPTED);
        Intent delete = shadowOf(app).getNextStartedActivity();
        while (delete != null && !Intent.ACTION_DELETE.equals(delete.getAction())) {
            delete = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("package:" + PKG, delete.getDataString());

        shadowOf(app.getPackageManager()).deletePackage(PKG);
        SysTestHost.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        CoreTestSupport.await(() -> record(DeploymentAction.UNDEPLOYMENT).getStatus() == InstallStatus.COMPLETED);
    }

    @Test
    public void uninstallOfAPackageNotInstalledCompletesWithoutPrompt() {
        ServiceLocator.getApplicationManager().suggestApplicationUninstallation(PKG, "Deployed", 7L);

        assertEquals(InstallStatus.COMPLETED, record(DeploymentAction.UNDEPLOYMENT).getStatus());
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PKG.hashCode()));
    }

    @Test
    public void afwAppConfigSetsRuntimePermissions() {
        ComponentName admin = AdminReceiver.getAdminComponent(app);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(app.getPackageManager()).installPackage(installedPackage());

        MessageNode root = new MessageNode(null, "AfwAppConfig");
        MessageNode application = new MessageNode(root, "Application");
        new MessageNode(application, "PackageName", PKG);
        MessageNode permission = new MessageNode(new MessageNode(application, "RuntimePermissions"), "Permission", Manifest.permission.CAMERA);
        new MessageNode.AttributeNode(permission, "Value", String.valueOf(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED));

        ServiceLocator.getApplicationManager().processDeployments(new AfwAppConfig(root).getApplications());

        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, PKG, Manifest.permission.CAMERA));
    }
}
