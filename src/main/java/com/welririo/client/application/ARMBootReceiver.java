/*
 * Handles two broadcasts: boot completion, which is only logged, and the install referrer, whose
 * extra carries enrollment credentials. A non-empty Base64 referrer is decoded and split on
 * colons. If this yields exactly two non-empty parts, they are passed to the authenticator from
 * ConnectionFactory, whose result onEnrollmentResult only logs.
 */
package com.welririo.client.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.welririo.client.engine.connection.ConnectionFactory;
import com.welririo.common.Constants;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class ARMBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.debug("ARMBootReceiver", "onReceive(), action=" + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            // boot completed
        } else if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
            // process install referrer
            String referrer = intent.getStringExtra("referrer");
            // the referrer carries enrollment credentials, so only its presence is logged
            ArmLogger.debug("ARMBootReceiver", "onReceive(), referrer present=" + !TextUtils.isEmpty(referrer));

            if (!TextUtils.isEmpty(referrer) && Utils.isBase64(referrer)) {
                try {
                    // "a:b" gives two parts and is accepted; "a:" gives one part because split
                    // drops trailing empty strings, ":b" has an empty first part, and "a:b:c"
                    // gives three, so all three are rejected.
                    String[] credentials = new String(Base64.decode(referrer, Base64.DEFAULT)).split(":");
                    if (credentials.length == 2 && credentials[0].length() > 0 && credentials[1].length() > 0) {
                        ConnectionFactory.createAuthenticator().authenticate(result -> onEnrollmentResult(result), credentials[0], credentials[1]);
                    } else {
                        ArmLogger.warn("ARMBootReceiver", "Decoded enrollment credentials in invalid format");
                    }
                } catch (Exception e) {
                    // Any exception, such as a decode failure, is logged without the exception
                    // itself, so the message carries no referrer content.
                    ArmLogger.warn("ARMBootReceiver", "Failed to process install referrer");
                }
            } else {
                ArmLogger.warn("ARMBootReceiver", "Referrer data missing from INSTALL_REFERRER action");
            }
        }
    }

    private static void onEnrollmentResult(Constants.ResultCode aResult) {
        ArmLogger.debug("ARMBootReceiver", "EnrollmentAuthenticator#onResult(), aResult=" + aResult);
    }
}
