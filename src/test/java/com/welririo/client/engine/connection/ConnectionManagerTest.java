package com.welririo.client.engine.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.welririo.client.engine.action.ActionReport;
import com.welririo.client.engine.action.AfwApplicationDeployment;
import com.welririo.client.engine.action.ApplicationDeployment;
import com.welririo.client.engine.action.FileDeployment;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.engine.action.NotificationMessage;
import com.welririo.client.engine.action.PolicyDeployment;
import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.engine.messages.AcknowledgeResponse;
import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.client.engine.messages.AppDeploymentMessage;
import com.welririo.client.engine.messages.FileDeploymentMessage;
import com.welririo.client.engine.messages.PolicyDeploymentMessage;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;
import com.welririo.stubs.server.ManagementServerStandIn.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The sender (ServiceLocator.getConnectionManager()) against the server stand-in: registration, key, errors, messages. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private ManagementServerStandIn server;
    private SettingsStore settings;
    private final List<Message> responses = new CopyOnWriteArrayList<>();
    private final ResponseHandler handler = responses::add;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        server = new ManagementServerStandIn("alice", "secret").start();
        settings = ServiceLocator.getSettings();
        // what enrolment stores (EnrollmentTest)
        settings.edit().putEnrollmentKey(server.enrollmentKey).putServerGuid(server.instanceGuid).putRegistrationKey(server.registrationKey).apply();
    }

    @After
    public void tearDown() throws Exception {
        // let the last task finish and release its wake lock (WakeLockHolder outlives the test)
        AtomicBoolean drained = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        CoreTestSupport.await(drained::get);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private Message query() throws Exception {
        int count = responses.size();
        ServiceLocator.getConnectionManager().query(handler);
        CoreTestSupport.await(() -> responses.size() > count);
        return responses.get(count);
    }

    private List<String> requestTypes() {
        List<String> result = new ArrayList<>();
        for (Request request : server.getRequests()) {
            result.add(request.messageType);
        }
        return result;
    }

    @Test
    public void firstQueryRegistersTheClient() throws Exception {
        Message response = query();

        assertTrue(response instanceof AcknowledgeResponse);
        assertEquals(Constants.MessageType.QUERY, response.getRequest().getType());
        assertEquals(Arrays.asList("Register", "Query"), requestTypes());
        Request register = server.getRequests().get(0);
        Request query = server.getRequests().get(1);
        assertEquals(server.enrollmentKey, register.get("EnrollmentKey"));
        assertTrue(register.signatureValid);
        assertTrue(query.signatureValid);
        assertEquals(server.getClientGuid(), query.headers.get("android-clientguid"));
        assertEquals(server.getClientGuid(), settings.getClientGuid());
        assertArrayEquals(server.getSymmetricKey(), settings.getSymmetricKey());
        assertTrue(settings.isLastConnectionOk());
    }

    @Test
    public void expiredKeyIsRenewedAndTheMessageRetried() throws Exception {
        query();
        byte[] firstKey = server.getSymmetricKey();
        server.enqueueError(1, 2);

        Message response = query();

        assertTrue(response instanceof AcknowledgeResponse);
        assertEquals(Arrays.asList("Register", "Query", "Query", "RenewKey", "Query"), requestTypes());
        assertTrue(server.getRequests().get(3).signatureValid);
        assertTrue(server.getRequests().get(4).signatureValid);
        assertFalse(Arrays.equals(firstKey, server.getSymmetricKey()));
        assertArrayEquals(server.getSymmetricKey(), settings.getSymmetricKey());
    }

    @Test
    public void errorResponsesScheduleRetryOrStopOrReset() throws Exception {
        query();

        // retryable: counted, retry job scheduled, failure saved
        server.enqueueError(2, 101);
        ServiceLocator.getConnectionManager().query(handler);
        CoreTestSupport.await(() -> !settings.isLastConnectionOk());
        assertEquals(1, settings.getRetryCount());
        assertTrue(settings.isAutoGenerationIncomplete());
        assertFalse(JobManager.instance().getAllJobRequestsForTag("RetryQueryJob").isEmpty());

        // missing identifiers: no further queries
        server.enqueueError(3, 105);
        ServiceLocator.getConnectionManager().query(handler);
        CoreTestSupport.await(settings::isMissingIdentifiers);
        assertEquals(0, settings.getNextConnection());

        // clear settings
        server.enqueueError(3, 104);
        ServiceLocator.getConnectionManager().query(handler);
        CoreTestSupport.await(() -> !settings.hasSettings());
        assertNull(settings.getClientGuid());
        assertEquals(1, responses.size());
    }

    @Test
    public void statusMessagesAndInventoryAreSentAndAcknowledged() throws Exception {
        query();
        MessageListener sender = ServiceLocator.getConnectionManager();
        ActionReport actionReport = new ActionReport("a1");
        actionReport.setActionId(7L);
        actionReport.setType(Constants.SecurityAction.LOCK);
        actionReport.setStatus(Constants.SecurityActionStatus.COMPLETED);
        PolicyDeployment policyDeployment = new PolicyDeployment("p1");
        policyDeployment.createRecord(8L, Constants.PolicyType.STORAGE_ENCRYPTION).setStatus(Constants.PolicyStatus.COMPLETED);
        ApplicationDeployment appDeployment = new ApplicationDeployment("d1");
        appDeployment.createRecord(9L).setStatus(Constants.InstallStatus.COMPLETED);
        AfwApplicationDeployment afwDeployment = new AfwApplicationDeployment("w1");
        afwDeployment.createPackageDeployment("com.example.app").setStatus(Constants.InstallStatus.COMPLETED);
        FileDeployment fileDeployment = new FileDeployment("f1");
        fileDeployment.createRecord(10L).setStatus(Constants.OperationStatus.COMPLETED);
        NotificationMessage notification = new NotificationMessage("n1");
        notification.setNotificationMessageId(11L);
        notification.setStatus(Constants.NotificationMessageStatus.ACKNOWLEDGED);
        Inventory inventory = new Inventory();
        inventory.setImei("350000000000001");

        sender.reportSecurityActionStatus(handler, actionReport);
        sender.reportPolicyDeploymentStatus(handler, policyDeployment);
        sender.reportAppDeploymentStatus(handler, appDeployment);
        sender.reportAppDeploymentStatus(handler, afwDeployment);
        sender.reportFileDeploymentStatus(handler, fileDeployment);
        sender.reportNotificationMessageStatus(handler, notification);
        sender.sendInventory(inventory);
        CoreTestSupport.await(() -> server.getRequests().size() == 9 && responses.size() >= 7);

        assertEquals(Arrays.asList("Register", "Query", "SecurityActionStatus", "PolicyDeploymentStatus",
                "AppDeploymentStatus", "AFWAppDeploymentStatus", "FileDeploymentStatus", "NotificationMessageStatus",
                "Inventory"), requestTypes());
        List<Request> requests = server.getRequests();
        String[][] expected = {{"a1", "ActionID", "7"}, {"p1", "DeploymentID", "8"}, {"d1", "DeploymentID", "9"},
                {"w1", "PackageName", "com.example.app"}, {"f1", "DeploymentID", "10"}, {"n1", "NotificationMessageID", "11"}};
        for (int i = 0; i < expected.length; i++) {
            Request request = requests.get(i + 2);
            assertTrue(request.signatureValid);
            assertEquals(expected[i][0], request.headers.get("android-requestid"));
            assertEquals(expected[i][2], request.get(expected[i][1]));
            assertTrue(responses.get(i + 1) instanceof AcknowledgeResponse);
            assertEquals(expected[i][0], responses.get(i + 1).getRequestId());
        }
        assertEquals("350000000000001", requests.get(8).get("IMEI"));
    }

    @Test
    public void eachServerMessageIsParsedIntoItsClass() throws Exception {
        query();
        Object[][] cases = {
                {"PolicyDeployment", "<PolicyDeployment><DeploymentID>1</DeploymentID><GUID>g1</GUID><PolicyType>2004</PolicyType>"
                        + "<DeploymentType>1</DeploymentType><Enabled>1</Enabled></PolicyDeployment>", PolicyDeploymentMessage.class},
                {"AppDeployment", "<ApplicationDeployment><DeploymentID>2</DeploymentID><Name>App</Name><PackageName>com.example.app"
                        + "</PackageName><DeploymentType>1</DeploymentType><InstallationMethod>1</InstallationMethod>"
                        + "</ApplicationDeployment>", AppDeploymentMessage.class},
                {"AppConfig", "<Application><PackageName>com.example.app</PackageName><RuntimePermissions>"
                        + "<Permission Value=\"1\">android.permission.CAMERA</Permission></RuntimePermissions></Application>",
                        AfwAppConfig.class},
                {"FileDeployment", "<FileDeployment><DeploymentID>3</DeploymentID><GUID>g3</GUID><Name>a.txt</Name><DeploymentType>1"
                        + "</DeploymentType><DownloadURL>" + server.serveFile("a.txt", new byte[]{1}) + "</DownloadURL></FileDeployment>",
                        FileDeploymentMessage.class},
                {"NotificationMessage", "<NotificationMessageID>4</NotificationMessageID><Message>Hello</Message>",
                        com.welririo.client.engine.messages.NotificationMessage.class},
                {"SecurityAction", "<SecurityActionID>5</SecurityActionID><SecurityActionType>12</SecurityActionType>",
                        SecurityActionMessage.class},
                {"Settings", "<QueryIntervalMins>30</QueryIntervalMins>", SettingsMessage.class},
        };
        for (Object[] item : cases) {
            server.enqueue((String) item[0], "<Response>" + item[1] + "</Response>");
            Message message = query();
            assertEquals(item[1].toString(), item[2], message.getClass());
        }
    }
}
