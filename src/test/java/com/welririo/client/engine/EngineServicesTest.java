package com.welririo.client.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.SysJobRunner;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.job.AppInstallTimeoutJob;
import com.welririo.client.ui.ConfirmationActivity;
import com.welririo.common.Constants;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine's services and its timeout jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        JobManager.create(app).cancelAll();
    }

    @Test
    public void deviceAdminServiceStartsWithTheAppAndRegistersItsReceivers() {
        ComponentName component = new ComponentName(app, ARMDeviceAdminService.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(component));
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !component.equals(started.getComponent())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        ServiceController<ARMDeviceAdminService> controller = Robolectric.buildService(ARMDeviceAdminService.class, started).create();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        String[] actions = {"android.intent.action.DOWNLOAD_COMPLETE", "com.welririo.client.OPERATION_CONFIRMED",
                "com.welririo.client.systemservices.location.TRACK_LOCATION", "com.welririo.client.SHORTCUT_CREATED"};
        for (String action : actions) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))));

        // the website shortcut receiver completes its policy and wakes the client
        ServiceLocator.getSettings().edit().putServerGuid("0123abcd-0000-0000-0000-000000000001").apply();
        JobManager.instance().cancelAll();
        DeploymentRecord policy = new DeploymentRecord();
        policy.setDeploymentId(12L);
        policy.setGuid("shortcut-guid");
        policy.setType(Constants.PolicyType.WEB_SHORTCUT_POLICY);
        policy.setDeploymentType(Constants.DeploymentAction.DEPLOYMENT);
        policy.setStatus(Constants.PolicyStatus.IN_PROGRESS);
        AppStore store = DatabaseFactory.createDeploymentDatabase(app);
        store.saveItem(policy);
        app.sendBroadcast(new Intent("com.welririo.client.SHORTCUT_CREATED").putExtra("type", "1").putExtra("identifier", "shortcut-guid"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.PolicyStatus.COMPLETED, store.getByGuid("shortcut-guid").getStatus());
        store.close();
        assertFalse(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());

        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.welririo.client.systemservices.location.TRACK_LOCATION")));
    }

    @Test
    public void alarmNotificationTimesOutAndRestoresTheVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ServiceLocator.getNotificationPublisher().initChannels();

        ServiceLocator.getNotificationHandler().showPlayAlarmSoundNotification();
        assertNotNull(shadowOf(notifications).getNotification(140));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        JobRequest timeout = JobManager.instance().getAllJobRequestsForTag("NotificationTimeoutJob").iterator().next();
        assertTrue(timeout.isExact());
        assertEquals(60000L, timeout.getStartMs());

        SysJobRunner.run(app, timeout.getJobId());
        assertNull(shadowOf(notifications).getNotification(140));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void appInstallTimeoutClosesTheOpenPrompt() {
        Intent prompt = new Intent(app, ConfirmationActivity.class)
                .putExtra("type", "app_install")
                .putExtra("identifier", "com.example.app")
                .putExtra("title", "Example")
                .putExtra("installation_method", Constants.AppSource.APK);
        ConfirmationActivity activity = Robolectric.buildActivity(ConfirmationActivity.class, prompt).setup().get();

        int jobId = AppInstallTimeoutJob.scheduleJob("com.example.app", Constants.DeploymentAction.DEPLOYMENT);
        assertEquals(900000L, JobManager.instance().getJobRequest(jobId).getStartMs());
        assertFalse(activity.isFinishing());
        SysJobRunner.run(app, jobId);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
