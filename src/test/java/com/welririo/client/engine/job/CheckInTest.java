package com.welririo.client.engine.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.SysJobRunner;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.welririo.client.engine.FirebaseListenerService;
import com.welririo.client.engine.WakeLockHolder;
import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.NotificationMessageStore;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.NotificationMessageStatus;
import com.welririo.common.Constants.ResultCode;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The check-in cycle run through android-job against the management server stand-in: pending
 * statuses, Query, responses, next window, follow-up jobs, retries, inventory and push.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private Application app;
    private ManagementServerStandIn server;
    private int wakeLocksAtStart;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        JobManager.create(app).cancelAll();
        wakeLocksAtStart = wakeLockCount();
        server = new ManagementServerStandIn("user", "secret").start();
        ResultCode[] result = new ResultCode[1];
        ServiceLocator.getAuthenticator().authenticate(aResult -> result[0] = aResult, "user", "secret");
        CoreTestSupport.await(() -> result[0] != null);
        assertEquals(ResultCode.OK, result[0]);
        // inventory was just collected, so check-ins only query
        ServiceLocator.getSettings().edit().putInventoryInterval(60)
                .putLastInventoryCollection(System.currentTimeMillis()).apply();
    }

    @After
    public void tearDown() throws Exception {
        // every ConnectionTask of the test finishes and releases the shared wake lock before the next test
        CoreTestSupport.await(() -> wakeLockCount() == wakeLocksAtStart);
        server.stop();
    }

    private int wakeLockCount() {
        try {
            Field count = WakeLockHolder.class.getDeclaredField("wakeLockCount");
            count.setAccessible(true);
            return count.getInt(WakeLockHolder.getInstance(app));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> requestTypes() {
        List<String> types = new ArrayList<>();
        for (ManagementServerStandIn.Request request : server.getRequests()) {
            types.add(request.messageType);
        }
        return types;
    }

    private static List<MessageStatusRecord> pendingMessageStatuses() {
        NotificationMessageStore store = DatabaseFactory.createNotificationMessageDatabase(RuntimeEnvironment.getApplication());
        try {
            return store.getAll();
        } finally {
            store.close();
        }
    }

    private static JobRequest latest(String aTag) {
        JobRequest latest = null;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(aTag)) {
            if (latest == null || request.getJobId() > latest.getJobId()) {
                latest = request;
            }
        }
        return latest;
    }

    @Test
    public void checkInSendsStatusesQueriesAndHandlesResponses() throws Exception {
        MessageStatusRecord pending = new MessageStatusRecord();
        pending.setMessageId(7L);
        pending.setStatus(NotificationMessageStatus.ACKNOWLEDGED);
        pending.setCurrentStatusReported(false);
        NotificationMessageStore store = DatabaseFactory.createNotificationMessageDatabase(app);
        store.saveItem(pending);
        store.close();
        server.enqueue("NotificationMessage", "<Message><NotificationMessageID>8</NotificationMessageID><Message>Hello</Message></Message>");

        InitialQueryJob.scheduleJob(true, false);
        SysJobRunner.runLatest(app, "InitialQueryJob");

        // the status of message 7 is acknowledged; message 8 arrives and waits to be reported
        CoreTestSupport.await(() -> pendingMessageStatuses().size() == 1 && pendingMessageStatuses().get(0).getMessageId() == 8L);
        assertEquals("Register", requestTypes().get(0));
        assertTrue(requestTypes().indexOf("NotificationMessageStatus") < requestTypes().indexOf("Query"));
        for (ManagementServerStandIn.Request request : server.getRequests()) {
            if ("NotificationMessageStatus".equals(request.messageType)) {
                assertEquals("7", request.get("NotificationMessageID"));
            }
        }

        SettingsStore settings = ServiceLocator.getSettings();
        long interval = Math.max(settings.getQueryInterval() * 60000L, 900000L);
        assertTrue(Math.abs(settings.getNextConnectionEnd() - System.currentTimeMillis() - interval) < 60000L);
        assertTrue(Math.abs(settings.getNextConnectionEnd() - settings.getNextConnection() - interval / 2) < 1000L);
        assertEquals(interval, latest("PeriodicQueryJob").getIntervalMs());
        assertEquals(interval / 2, latest("PeriodicQueryJob").getFlexMs());
    }

    @Test
    public void failedQueriesRetryWithBackOffThenGiveUp() throws Exception {
        String tag = "InitialQueryJob";
        InitialQueryJob.scheduleJob(true, false);
        long[] delays = {5, 10, 30, 60, 300, 600};
        for (int i = 0; i < delays.length; i++) {
            server.enqueueError(2, 102);
            SysJobRunner.runLatest(app, tag);
            int retry = i + 1;
            CoreTestSupport.await(() -> ServiceLocator.getSettings().getRetryCount() == retry);
            CoreTestSupport.await(() -> {
                JobRequest retryJob = latest("RetryQueryJob");
                return retryJob != null && retryJob.getStartMs() == delays[retry - 1] * 1000L;
            });
            assertEquals(delays[i] * 1000L + 5000L, latest("RetryQueryJob").getEndMs());
            tag = "RetryQueryJob";
        }

        int lastRetry = latest("RetryQueryJob").getJobId();
        server.enqueueError(2, 102);
        SysJobRunner.run(app, lastRetry);
        CoreTestSupport.await(() -> ServiceLocator.getSettings().getRetryCount() == 0);
        Set<JobRequest> retries = JobManager.instance().getAllJobRequestsForTag("RetryQueryJob");
        assertEquals(1, retries.size());
        assertEquals(lastRetry, retries.iterator().next().getJobId());
    }

    @Test
    public void inventoryIsSentWhenDueAndNotAgainBeforeTheInterval() throws Exception {
        SettingsStore settings = ServiceLocator.getSettings();
        settings.edit().putLastInventoryCollection(System.currentTimeMillis() - 59 * 60000L).apply();
        InitialQueryJob.scheduleJob(true, false);
        SysJobRunner.runLatest(app, "InitialQueryJob");
        CoreTestSupport.await(() -> requestTypes().contains("Query"));

        settings.edit().putLastInventoryCollection(System.currentTimeMillis() - 61 * 60000L).apply();
        SysJobRunner.runLatest(app, "InitialQueryJob");
        SysJobRunner.runLatest(app, "InitialQueryJob");
        CoreTestSupport.await(() -> requestTypes().stream().filter("Query"::equals).count() == 3);
        assertEquals(1, requestTypes().stream().filter("Inventory"::equals).count());
        assertTrue(ServiceLocator.getSettings().isCameraInventoryDelivered());
    }

    @Test
    public void pushWakesTheClientAndACheckInFollows() throws Exception {
        // the app started FirebaseApp from its own resources, without a Firebase project
        assertEquals(app.getString(R.string.gcm_defaultSenderId), FirebaseApp.getInstance().getOptions().getGcmSenderId());
        JobManager.instance().cancelAll();
        FirebaseListenerService service = Robolectric.buildService(FirebaseListenerService.class).create().get();

        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").setCollapseKey("Unknown").build());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());

        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").setCollapseKey("WakeUp").build());
        JobRequest wakeUp = latest("InitialQueryJob");
        assertEquals(false, wakeUp.getExtras().getBoolean("force_inventory_sending", true));
        SysJobRunner.run(app, wakeUp.getJobId());
        CoreTestSupport.await(() -> requestTypes().contains("Query"));

        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com").setCollapseKey("SyncNow")
                .addData("action", "SyncNow").build());
        assertEquals(true, latest("InitialQueryJob").getExtras().getBoolean("force_inventory_sending", false));
    }
}
