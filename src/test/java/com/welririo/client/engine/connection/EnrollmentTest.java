package com.welririo.client.engine.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants.ResultCode;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Enrolment by user name and password against the discovery service of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private ManagementServerStandIn server;
    private final List<ResultCode> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        server = new ManagementServerStandIn("alice", "secret").start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enrolmentStoresTheServersSettings() throws Exception {
        server.deviceAdminNeeded = false;

        ServiceLocator.getAuthenticator().authenticate(results::add, "alice", "secret");
        CoreTestSupport.await(() -> !results.isEmpty());

        SettingsStore settings = ServiceLocator.getSettings();
        assertEquals(ResultCode.OK, results.get(0));
        assertEquals(server.enrollmentKey, settings.getEnrollmentKey());
        assertEquals(server.instanceGuid, settings.getServerGuid());
        assertArrayEquals(server.registrationKey, settings.getRegistrationKey());
        assertEquals(server.companyName, settings.getCompanyName());
        assertFalse(settings.isDeviceAdminEnabled());
        assertTrue(settings.hasSettings());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        ServiceLocator.getAuthenticator().authenticate(results::add, "alice", "wrong");
        CoreTestSupport.await(() -> !results.isEmpty());

        assertEquals(ResultCode.FAILED, results.get(0));
        assertNull(ServiceLocator.getSettings().getServerGuid());
    }
}
