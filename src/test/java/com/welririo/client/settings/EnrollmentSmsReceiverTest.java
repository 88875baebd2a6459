package com.welririo.client.settings;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentSmsReceiverTest {

    private Context context;
    private ManagementServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        JobManager.create(context).cancelAll();
        server = new ManagementServerStandIn("alice", "secret").start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enrolsWithTheNextCredentialWhenOneFails() throws Exception {
        // two enrolment messages; "mallory" is tried first (the receiver keeps credentials in a
        // HashMap) and refused with 403, then "alice" enrols
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("15550000001", credentials("mallory:nope")),
                        deliverPdu("15550000002", credentials("alice:secret"))});

        new EnrollmentSmsReceiver().onReceive(context, sms);
        // once enrolled, the receiver syncs the client
        CoreTestSupport.await(() -> !JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());

        assertEquals(server.instanceGuid, ServiceLocator.getSettings().getServerGuid());
        assertEquals(server.enrollmentKey, ServiceLocator.getSettings().getEnrollmentKey());
    }

    private static String credentials(String aUserAndPassword) {
        return Base64.getEncoder().encodeToString(aUserAndPassword.getBytes(UTF_8));
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with a UCS2 body. */
    private static byte[] deliverPdu(String aSenderDigits, String aBody) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(aSenderDigits.length());
        pdu.write(0x91); // international number
        String digits = aSenderDigits.length() % 2 == 0 ? aSenderDigits : aSenderDigits + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS2
        byte[] timestamp = {0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = aBody.getBytes(UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
