/*
 * Reacts to the boot-completed broadcast by initializing the application and then waking the
 * launcher service, while other actions are logged and ignored.
 */
package com.welririo.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welririo.client.application.ARMApplication;

import f8.LauncherService;

import g8.Logger;

import j9.DefaultConstructorMarker;
import j9.Intrinsics;

/**
 * Listens for device reboots to bring up the launcher service
 */
public final class LauncherModeBootListener extends BroadcastReceiver {
    /**
     * Companion holds no state or methods beyond its constructors.
     */
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "LauncherModeBootListener";
    
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
    
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Intrinsics.e(context, "context");
        Intrinsics.e(intent, "intent");
        // Every received action is logged, including those that are then ignored.
        Logger.log(TAG, "onReceive(), action: " + intent.getAction());
        // The null check on the action runs first, so a broadcast without an action is logged and
        // dropped.
        if (intent.getAction() != null && Intrinsics.a(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            // Application setup runs before the wake-up, so the service is woken only after
            // initialize has returned.
            ARMApplication.getInstance().initialize();

            Logger.log(TAG, "Waking up launcher service");
            LauncherService.wakeUp();
        }
    }
}
