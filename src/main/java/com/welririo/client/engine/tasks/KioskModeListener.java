/*
 * Passes a configured package name, plus two more values from o1.x(), to d_2.a(context).w when the
 * device reports a user unlock, a finished boot or a carrier identity change. onReceive reads the
 * package name from o1.x().S(), checks two p1 conditions, then routes by action to startKioskMode.
 */
package com.welririo.client.engine.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import d.c.a.b.c.d_2;
import d.c.b.o1;
import d.c.b.p1;
import d.c.b.q1.a;

public class KioskModeListener extends BroadcastReceiver {
    private static final String TAG = "KioskModeListener";

    private void startKioskMode(Context context, String str) {
        try {
            a.b(TAG, "startKioskMode(), ready to start kiosk mode package: " + str);
            d_2.a(context).w(str, o1.x().J(), o1.x().A());
        } catch (Exception e) {
            // Exceptions from the lookup or the call are logged here and not rethrown, so a failed
            // start does not escape onReceive.
            a.s(TAG, e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        a.p(TAG, "onReceive(), action=" + intent.getAction());
        String packageName = o1.x().S();
        // Nothing happens unless the package name is non-null and non-empty, p1.Y(context) is
        // false and p1.b0(context) is true. The action is read only after these checks pass.
        if (!TextUtils.isEmpty(packageName) && !p1.Y(context) && p1.b0(context)) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.USER_PRESENT") ||
                    action.equals("android.intent.action.BOOT_COMPLETED")) {
                a.b(TAG, "Device is not locked, kiosk mode can be started");
                startKioskMode(context, packageName);
            } else if (action.equals("android.telephony.action.SUBSCRIPTION_CARRIER_IDENTITY_CHANGED")) {
                // The SIM state is only logged; its value does not change whether startKioskMode
                // runs.
                a.b(TAG, "SIM state: " + ((TelephonyManager) context.getSystemService("phone")).getSimState());
                a.b(TAG, "SIM card state is ok, kiosk mode can be started");
                startKioskMode(context, packageName);
            } else {
                // Any other action that passes the checks above makes onReceive throw, rather than
                // being ignored.
                throw new IllegalArgumentException("Unexpected action: " + action);
            }
        }
    }
}
