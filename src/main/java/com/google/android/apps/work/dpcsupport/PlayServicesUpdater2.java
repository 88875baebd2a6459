/*
 * Drives an update of com.google.android.gms and reports the outcome to an AddAccountCallback2 at
 * most once. start registers a session listener and either follows install sessions already open
 * for that package, or binds to the Play Store update service and asks it to start the update.
 * Tracked session ids live in sessionIds; their progress is forwarded, and the first tracked
 * session to finish decides success or failure. Handler timeouts guard the bind (10 s) and the
 * appearance of a session (30 s). updateFinished makes fail and onUpdateSucceeded no-ops after the
 * first outcome, so late timeouts and callbacks do nothing.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback2.AddErrorCode;
import com.google.android.finsky.services.IPackageUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PlayServicesUpdater2 {
    /**
     * 30 seconds, 30000 ms, allowed for a gms install session to appear after the update request.
     */
    static final long SESSION_WAIT_MILLIS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * 10 seconds, 10000 ms, allowed for the update service binder to arrive.
     */
    private static final long CONNECT_TIMEOUT_MILLIS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    private final Context context;
    private final Handler handler;
    /**
     * Filled both from sessions already open at start and from onCreated. The session timeout
     * fails only while this list is still empty.
     */
    private final List<Integer> sessionIds = new ArrayList<Integer>();
    private final PackageInstaller packageInstaller;
    private AddAccountCallback2 callback;
    private final PackageInstaller.SessionCallback sessionCallback = new PackageSessionCallback();

    private boolean serviceConnected = false;
    private boolean updateFinished = false;
    /**
     * Non-null only while a bind is outstanding. Once the timeout clears it, onServiceBound
     * ignores a late binder. Once onServiceBound clears it, the timeout skips the unbind.
     */
    private ServiceConnection boundConnection;

    PlayServicesUpdater2(final Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    void start(final AddAccountCallback2 callback) {
        this.callback = callback;
        // The callback is registered before getAllSessions runs, so a session created between the
        // two calls still reaches onCreated.
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
        for (PackageInstaller.SessionInfo info : packageInstaller.getAllSessions()) {
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                sessionIds.add(info.getSessionId());
            }
        }
        // An update already in progress is followed rather than requested again. No timeout is
        // scheduled on this path, so the outcome comes only from onFinished.
        if (!sessionIds.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
        intent.setPackage("com.android.vending");
        boundConnection = new UpdateServiceConnection();
        // On a failed bind the error is reported at once. The connection timeout is still
        // scheduled, but its fail call is then ignored because updateFinished is already set.
        if (!context.bindService(intent, boundConnection, Context.BIND_AUTO_CREATE)) {
            boundConnection = null;
            Log.e("dpcsupport", "Unable to connect to service");
            fail(AddErrorCode.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
        scheduleConnectionTimeout();
    }

    /**
     * Runs on the handler, posted from onServiceConnected. The service is used for one call and
     * unbound in finally whatever the result. The session timeout is scheduled even after a
     * failure, where it does nothing.
     */
    private void onServiceBound(final ServiceConnection connection, final IBinder binder) {
        if (boundConnection == null) {
            return;
        }
        IPackageUpdateService service = IPackageUpdateService.Stub.asInterface(binder);
        serviceConnected = true;
        try {
            Bundle args = new Bundle();
            args.putBoolean("unauthenticated", true);
            Bundle result = service.updatePackage("com.google.android.gms", args);
            // A missing "success" key counts as failure. A null result bundle throws inside the
            // try, and the generic catch reports that as a remote failure.
            if (!result.getBoolean("success", false)) {
                Log.e("dpcsupport", "Play services update failed to start.");
                fail(AddErrorCode.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (final Exception e) {
            Log.e("dpcsupport", "Failure in package update service.", e);
            fail(AddErrorCode.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        } finally {
            context.unbindService(connection);
            boundConnection = null;
        }
        scheduleSessionTimeout();
    }

    private void scheduleConnectionTimeout(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only fires when no binder arrived within 10 s. Any outstanding bind is released
                // before the failure is reported.
                if (!serviceConnected) {
                    Log.e("dpcsupport", "Timed out while connecting to service.");
                    if (boundConnection != null) {
                        context.unbindService(boundConnection);
                        boundConnection = null;
                    }
                    fail(AddErrorCode.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, CONNECT_TIMEOUT_MILLIS);
    }

    private void scheduleSessionTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a tracked session already finished and was removed, the list is empty, but
                // fail returns early because updateFinished is set.
                if (sessionIds.isEmpty()) {
                    fail(AddErrorCode.PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, SESSION_WAIT_MILLIS);
    }

    /**
     * Unregistering the session callback stops further progress reports after success.
     */
    private void onUpdateSucceeded() {
        if (updateFinished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        updateFinished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onSuccess();
    }

    /**
     * Shares the updateFinished guard with onUpdateSucceeded, so whichever outcome comes first
     * wins.
     */
    private void fail(final AddErrorCode error) {
        if (updateFinished) {
            return;
        }
        updateFinished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onError(error);
    }

    private final class PackageSessionCallback extends PackageInstaller.SessionCallback {
        @Override
        public void onCreated(int sessionId) {
            PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
            // The session can already be gone by the time its info is read; such sessions are
            // ignored.
            if (sessionInfo == null) {
                return;
            }
            if ("com.google.android.gms".equals(sessionInfo.getAppPackageName())) {
                sessionIds.add(sessionId);
            }
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {

        }

        @Override
        public void onBadgingChanged(int sessionId) {

        }

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            final int sessionIdRef = sessionId;
            // Progress of sessions for other packages is dropped; tracked progress is passed
            // through unchanged.
            if (sessionIds.contains(sessionIdRef)) {
                Log.i("dpcsupport", new StringBuilder(46)
                    .append("Play services update progress: ")
                    .append(progress).toString());
                callback.onProgress(progress);
            }
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            // Posted so that list changes and the outcome run on the same handler as the timeouts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sessionIds.contains(sessionId)) {
                        // Boxing is needed here: remove(int) would remove by index rather than by
                        // value.
                        sessionIds.remove(Integer.valueOf(sessionId));
                        if (success) {
                            onUpdateSucceeded();
                        } else {
                            fail(AddErrorCode.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                        }
                    }
                }
            });
        }
    }

    private class UpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            final ServiceConnection connection = this;
            // The binder is handed to the handler so onServiceBound runs there rather than on the
            // binding callback thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceBound(connection, binder);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect is only logged and does not change the outcome.
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }
}
