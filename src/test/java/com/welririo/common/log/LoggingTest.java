package com.welririo.common.log;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private ManagementServerStandIn server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CoreTestSupport.resetSettingsStore();
        CoreTestSupport.resetLogger();
        ArmLogger.init(context);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fileLogHasTheDeviceHeaderAndKeepsTheConfiguredLevel() throws Exception {
        ArmLogger.info("LoggingTest", "written at info");
        ArmLogger.verbose("LoggingTest", "verbose is below the default level");

        // the file that the log viewer opens
        String log = new String(Files.readAllBytes(Paths.get(ArmLogger.logFilePath() + ".0")), UTF_8);
        assertTrue(log.contains("Client GUID"));
        assertTrue(log.contains("written at info"));
        assertFalse(log.contains("verbose is below the default level"));
    }

    @Test
    public void logsAreSentToTheServer() throws Exception {
        server = new ManagementServerStandIn("user", "password").start();
        ArmLogger.info("LoggingTest", "line to upload");

        String[] result = new String[1];
        ServiceLocator.getLogSender().sendLogs("screen froze", "admin@example.org", new SendCallback() {
            @Override
            public void onSuccess() {
                result[0] = "sent";
            }

            @Override
            public void onError(String aMessage) {
                result[0] = aMessage;
            }
        });
        CoreTestSupport.await(() -> result[0] != null);

        assertEquals("sent", result[0]);
        assertEquals(1, server.getUploadedLogs().size());
        String logs = gunzip(server.getUploadedLogs().get(0));
        assertTrue(logs.contains("line to upload"));
        assertTrue(logs.contains("Client GUID"));
    }

    private static String gunzip(byte[] aData) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(aData))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), UTF_8);
    }
}
