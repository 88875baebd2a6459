/*
 * Installs a Play Store APK stream through a PackageInstaller session and reports the result to an
 * AddAccountCallback2. start registers this receiver for the commit result broadcast and turns on
 * the ENSURE_VERIFY_APPS user restriction unless it is already set. It then copies the APK into a
 * full-install session for com.android.vending. The commit's PendingIntent broadcasts back here,
 * and onReceive accepts only the created session's id. Success and failure both unregister the
 * receiver and lift the restriction only if this class added it.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback2.AddErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PlayStoreInstaller extends BroadcastReceiver {
    private final Context context;
    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final Handler handler;
    private final PackageInstaller packageInstaller;
    private final UserManager userManager;
    private boolean restrictionSet;
    private AddAccountCallback2 callback;
    /**
     * Stays -1 until a session is created, and onReceive ignores every broadcast while it is
     * negative.
     */
    private int installSessionId = -1;

    PlayStoreInstaller(final Context context, final ComponentName adminComponent, final Handler handler) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    void start(final InputStream playStoreApk, final AddAccountCallback2 callback) {
        this.callback = callback;
        // The receiver must be registered before the commit so the result broadcast is not missed.
        // fail also unregisters it.
        context.registerReceiver(this, new IntentFilter("PLAY_STORE_UPDATE_COMPLETE"));
        addUserRestriction();
        try {
            writeSession(playStoreApk);
        } catch (IOException e) {
            Log.e("dpcsupport", "Failed to install play store apk", e);
            fail(AddErrorCode.PLAY_STORE_INSTALL_FAILED);
        }
    }

    private void writeSession(final InputStream apkInput) throws IOException {
        final PackageInstaller.SessionParams sessionParams =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName("com.android.vending");
        final int sessionId = packageInstaller.createSession(sessionParams);
        installSessionId = sessionId;
        final PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // This form closes both the APK input and the session stream. The data is copied in 64 KiB
        // chunks, and a length of -1 means the size is not declared up front.
        try (apkInput; OutputStream sessionOutput = session.openWrite("dpcsupport", 0, -1)) {
            final byte[] buffer = new byte[65536];
            int c;
            while ((c = apkInput.read(buffer)) != -1) {
                sessionOutput.write(buffer, 0, c);
            }
            // fsync forces the written bytes to storage before the session is committed.
            session.fsync(sessionOutput);
        } catch (IOException e) {
            // On a copy failure the session is abandoned and never committed. The exception
            // reaches start, which reports PLAY_STORE_INSTALL_FAILED.
            session.abandon();
            throw e;
        }
        session.commit(createCompletionIntent(context, sessionId));
        session.close();
    }

    private IntentSender createCompletionIntent(Context context, int sessionId) {
        final Intent intent = new Intent("PLAY_STORE_UPDATE_COMPLETE");
        // setPackage limits delivery of the result broadcast to this app.
        intent.setPackage(context.getPackageName());
        // Using the session id as the request code gives each session its own PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
        return pendingIntent.getIntentSender();
    }

    private void addUserRestriction() {
        // Records whether the restriction was already on, so clearUserRestriction leaves a
        // pre-existing restriction in place.
        restrictionSet = userManager.getUserRestrictions().getBoolean(UserManager.ENSURE_VERIFY_APPS);
        if (!restrictionSet) {
            devicePolicyManager.addUserRestriction(
                    adminComponent, UserManager.ENSURE_VERIFY_APPS);
        }
    }

    private void clearUserRestriction() {
        if (!restrictionSet) {
            devicePolicyManager.clearUserRestriction(adminComponent, UserManager.ENSURE_VERIFY_APPS);
        }
    }

    private void fail(final AddErrorCode error) {
        context.unregisterReceiver(this);
        clearUserRestriction();
        callback.onError(error);
    }

    private void onInstalled() {
        Log.i("dpcsupport", "Successfully updated Play Store.");
        context.unregisterReceiver(this);
        clearUserRestriction();
        callback.onSuccess();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a session id carry -1 and never match a created session.
        final int receivedSessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (installSessionId < 0 || receivedSessionId != installSessionId) {
            return;
        }
        // A broadcast without a status falls back to STATUS_FAILURE and is reported as an install
        // failure.
        final int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    onInstalled();
                } else {
                    Log.e("dpcsupport", "Play Store install finished with status " + status);
                    fail(AddErrorCode.PLAY_STORE_INSTALL_FAILED);
                }
            }
        });
    }
}
