/*
 * Reads incoming SMS while the client has no settings yet, joins the message parts by sender, and
 * stores every body that CredentialParser accepts as a pending key/value credential. It then hands
 * one credential at a time to the authenticator, passing itself as the callback.
 * authenticationComplete either confirms enrollment and syncs the client, or tries the next
 * remaining credential. The pending map is the state shared between the broadcast and the
 * callbacks, and each credential is removed before it is tried, so none is attempted twice.
 */
package com.welririo.client.settings;

import static android.Manifest.permission.READ_SMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import android.support.v4.content.ContextCompat;

import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;
import com.welririo.client.engine.connection.AuthenticationCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EnrollmentSmsReceiver extends BroadcastReceiver implements AuthenticationCallback {
    /**
     * Pending credentials.
     */
    private Map<String, String> pendingCredentials = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.debug("EnrollmentSmsReceiver", "onReceive()");

        // Once settings exist the client is already enrolled, so further SMS are ignored.
        if (ServiceLocator.getSettings().hasSettings()) {
            return;
        }

        if (!ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.LOLLIPOP_MR1)
            && ContextCompat.checkSelfPermission(context, READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Does not have an SMS read permission
            return;
        }

        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        if (pdus != null) {
            ArmLogger.debug("EnrollmentSmsReceiver", "PDUs count: " + pdus.length);
            parseCredentials(pdus);
        }

        ArmLogger.debug("EnrollmentSmsReceiver", "Credentials count: " + pendingCredentials.size());
        if (!pendingCredentials.isEmpty()) {
            applyNextCredential();
        }
    }

    @Override
    public void authenticationComplete(Constants.ResultCode result) {
        // Success also requires that settings now exist; any other outcome moves on to the next
        // pending credential, and when none remain, enrollment stops without further action.
        if (result == Constants.ResultCode.OK && ServiceLocator.getSettings().hasSettings()) {
            ArmLogger.info("EnrollmentSmsReceiver", "Enrollment SMS received and new settings applied");
            Utils.syncClient();
        } else if (!pendingCredentials.isEmpty()) {
            // If enrollment fails, try the next credential
            applyNextCredential();
        }
    }

    /**
     * Precondition: the map is not empty, since iter.next() would throw otherwise; both callers
     * check this first.
     */
    private void applyNextCredential() {
        // Get the next credential
        Iterator<Map.Entry<String, String>> iter = pendingCredentials.entrySet().iterator();
        Map.Entry<String, String> entry = iter.next();
        // Removing before authenticating keeps a failed credential from being retried when the
        // callback fires.
        iter.remove();

        // Do the actual enrollment
        ServiceLocator.getAuthenticator().authenticate(this, entry.getKey(), entry.getValue());
    }

    private void parseCredentials(Object[] pdus) {
        CredentialParser cp = new CredentialParser();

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
                    // Parts are appended in PDU order, so parts "AB" and "CD" from one sender
                    // become "ABCD" before parsing.
                    messages.put(sender, messages.get(sender) + msg);
                } else {
                    messages.put(sender, msg);
                }
            }
        }

        return messages.values();
    }
}
