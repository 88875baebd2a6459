package com.welririo.client.settings;

import static android.Manifest.permission.READ_SMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import com.welririo.common.ServiceRegistry;
import com.welririo.common.VersionCheck;
import com.welririo.common.logging.Logger;
import com.welririo.common.status.EnrollmentResult;
import com.welririo.client.engine.callbacks.EnrollmentCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnrollmentSmsReceiver extends BroadcastReceiver implements EnrollmentCallback {
    /**
     * Pending credentials.
     */
    private Map<String, String> pendingCredentials = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("EnrollmentSmsReceiver", "onReceive()");

        if (ServiceRegistry.getEnrollmentStatus().isEnrolled()) {
            return;
        }

        if (!VersionCheck.isAtLeast(VersionCheck.Release.LOLLIPOP_MR1)
            && android.support.v4.a.b.a(context, READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Does not have an SMS read permission
            return;
        }

        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        if (pdus != null) {
            Logger.debug("EnrollmentSmsReceiver", "PDUs count: %s", pdus.length);
            parseCredentials(pdus);
        }

        Logger.debug("EnrollmentSmsReceiver", "Credentials count: %s", pendingCredentials.size());
        if (!pendingCredentials.isEmpty()) {
            applyNextCredential();
        }
    }

    @Override
    public void onEnrollmentResult(EnrollmentResult result) {
        if (result == EnrollmentResult.OK && ServiceRegistry.getEnrollmentStatus().isEnrolled()) {
            Logger.info("EnrollmentSmsReceiver", "Enrollment SMS received and new settings applied");
            ServiceRegistry.getEnrollmentListener().onEnrolled();
        } else if (!pendingCredentials.isEmpty()) {
            // If enrollment fails, try the next credential
            applyNextCredential();
        }
    }

    private void applyNextCredential() {
        // Get the next credential
        Iterator<Map.Entry<String, String>> iter = pendingCredentials.entrySet().iterator();
        Map.Entry<String, String> entry = iter.next();
        iter.remove();

        // Do the actual enrollment
        ServiceRegistry.getEnrollmentManager().enroll(this, entry.getKey(), entry.getValue());
    }

    private void parseCredentials(Object[] pdus) {
        CredentialParser cp = ServiceRegistry.getCredentialParser();

        for (String msg : combineMessagesBySender(pdus)) {
            if (cp.parse(msg)) {
                pendingCredentials.put(cp.getCredentialKey(), cp.getCredentialValue());
            }
        }
    }

    private Collection<String> combineMessagesBySender(Object[] pdus) {
        Map<String, String> messages = new HashMap<>();

        if (pdus != null) {
            for (Object pdu : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                String sender = smsMessage.getOriginatingAddress();
                String msg = smsMessage.getMessageBody();

                // Add the latest message part to the others with the same originator
                if (messages.containsKey(sender)) {
                    messages.put(sender, messages.get(sender) + msg);
                } else {
                    messages.put(sender, msg);
                }
            }
        }

        return messages.values();
    }
}
