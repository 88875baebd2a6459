/*
 * Makes the com.google.work account authenticator available and blocks until AccountManager lists
 * it. As device owner, it first sets the gms application restriction enableWorkAccountAdmin to
 * true while keeping the other restriction keys. It then asks WorkAccountManager to enable the
 * authenticator and polls once a second for up to two minutes. enableWorkAuthenticator returns
 * null on success or ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback2.AddErrorCode;

import java.util.concurrent.TimeUnit;

class WorkAuthenticatorEnabler {

    /**
     * 1000 ms between checks.
     */
    static final int POLL_INTERVAL_MILLIS =
            (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * 120000 ms, or two minutes, of polling.
     */
    static final int ENABLE_TIMEOUT_MILLIS =
            (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    private final Context context;
    private final ComponentName adminComponent;
    private final DeviceOwnerChecker client;
    private final WorkAccountManager accountHelper;

    WorkAuthenticatorEnabler(Context context, ComponentName adminComponent, DeviceOwnerChecker client, WorkAccountManager accountHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.client = client;
        this.accountHelper = accountHelper;
    }

    AddErrorCode enableWorkAuthenticator() {
        // An authenticator that is already enabled is only logged, and the restriction and enable
        // steps still run.
        if (isAuthenticatorEnabled()) {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
        }
        if (client.isDeviceOwner()) {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle restrictions =
                    dpm.getApplicationRestrictions(adminComponent, "com.google.android.gms");
            // The existing bundle is copied so its other keys survive and only the one flag is
            // added.
            Bundle newRestrictions = new Bundle(restrictions);
            newRestrictions.putBoolean("enableWorkAccountAdmin", true);
            dpm.setApplicationRestrictions(
                    adminComponent, "com.google.android.gms", newRestrictions);
        }

        Log.i("dpcsupport", "Enabling work authenticator.");
        accountHelper.enableAuthenticator();

        Log.i("dpcsupport", "Ensuring work authenticator is enabled.");
        // The deadline starts after enableAuthenticator returns, which can itself take about 30 s.
        // The uptime clock does not advance during deep sleep, so the two minutes count only awake
        // time.
        final long deadline = SystemClock.uptimeMillis() + ENABLE_TIMEOUT_MILLIS;
        while (SystemClock.uptimeMillis() < deadline) {
            if (isAuthenticatorEnabled()) {
                Log.i("dpcsupport", "Work authenticator enabled.");
                return null;
            } else {
                SystemClock.sleep(POLL_INTERVAL_MILLIS);
            }
        }
        return AddErrorCode.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
    }

    /** Checks whether the Google Work authenticator is enabled.
     *
     * @return whether the Google Work authenticator is enabled
     */
    boolean isAuthenticatorEnabled() {
        AccountManager accountManager = AccountManager.get(context);
        // Searches every registered authenticator for the exact type com.google.work.
        for (AuthenticatorDescription authenticator : accountManager.getAuthenticatorTypes()) {
            if ("com.google.work".equals(authenticator.type)) {
                return true;
            }
        }
        return false;
    }
}
