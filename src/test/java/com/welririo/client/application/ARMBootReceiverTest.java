package com.welririo.client.application;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ARMBootReceiverTest {

    private Context context;
    private ManagementServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        server = new ManagementServerStandIn("alice", "secret").start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installReferrerEnrolsSilentlyAndBootDoesNothing() throws Exception {
        ARMBootReceiver receiver = new ARMBootReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(ServiceLocator.getSettings().hasSettings());

        String referrer = Base64.getEncoder().encodeToString("alice:secret".getBytes(UTF_8));
        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        CoreTestSupport.await(() -> ServiceLocator.getSettings().hasSettings());

        assertEquals(server.instanceGuid, ServiceLocator.getSettings().getServerGuid());
    }
}
