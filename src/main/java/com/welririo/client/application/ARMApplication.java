/*
 * Runs the client's process-wide start-up in Application.onCreate and publishes the application
 * context to the rest of the code through the static getContext. onCreate first stores the context
 * and wakes a thread blocked in getContext, then sets up logging and the crash handler, migrates
 * old preference keys, runs the custom initializers, configures Firebase and background jobs, and
 * repairs state left by an earlier run: passcode token status, storage encryption deployments,
 * reboot actions, version bookkeeping and incomplete deployments. Each private helper is called
 * once from onCreate in that fixed order; executeCustomInitializers is public so later callers can
 * retry initializers that failed.
 */
package com.welririo.client.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.EngineJobCreator;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.job.InitialQueryJob;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.devicepolicy.PolicyFactory;
import com.welririo.client.systemservices.notification.NotificationFactory;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * This is the entry point of the client. It is responsible for basic initialization of the low level services.
 */
public class ARMApplication extends Application {

    /**
     * Guards appContext and is the monitor that onCreate notifies and getContext waits on.
     */
    private static final Object contextLock = new Object();
    /**
     * Null until onCreate stores it; getContext waits up to 5 seconds for it.
     */
    private static Context appContext;
    /**
     * Holds the initializers that have not yet succeeded; each successful one is removed, so the
     * list shrinks across calls to executeCustomInitializers. Null until onCreate fills it.
     */
    private static List<CustomInitializer> customInitializers;

    static {
        // Register BouncyCastle as the security provider with the highest priority
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without this
     * reference the listener could be garbage collected and stop receiving preference changes.
     */
    private EngineJobCreator settingsListener;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v("ARMApplication", "onCreate(), thread ID: " + Thread.currentThread().getId());

        try {
            // Loads and initializes the AsyncTask class on the thread running onCreate; if the
            // class is not found the error is only logged.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            Log.w("ARMApplication", e);
        }

        /**
         * We need this first, because subsequent initializers might call getContext().
         */
        synchronized (contextLock) {
            appContext = getApplicationContext();
            // Only one thread can be waiting, because getContext is also synchronized on the
            // class, so a single notify releases it.
            contextLock.notify();
        }

        Log.d("ARMApplication", "onCreate(), context initialized");

        try {
            ArmLogger.init(this);
            // Installed only after the logger initializes; on IOException the default handler
            // stays unchanged. The handler's constructor captures the current default before it is
            // replaced, and that is the handler it forwards to.
            Thread.setDefaultUncaughtExceptionHandler(new UnexpectedExceptionHandler());
        } catch (IOException e) {
            Log.w("ARMApplication", "File storage NOT available", e);
        }

        BluetoothAdapter.getDefaultAdapter();

        // On Oreo and later the ARMDeviceAdminService component is switched on without killing the
        // process before Utils.ensureServiceRunning is called.
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.OREO)) {
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, ARMDeviceAdminService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            Utils.ensureServiceRunning(appContext);
        }

        // migrate old setting data
        updateOldSettings();

        // Subclasses supply initializers through createCustomInitializers; the base class returns
        // an empty list, so the following call then does nothing.
        customInitializers = createCustomInitializers();
        /**
         * After all components have a reference to the context, we can start using it.
         */
        executeCustomInitializers();

        // FirebaseApp (push, instance ID token) from the app's own resources, once per process
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(com.welririo.client.v2.R.string.google_app_id))
                    .setApiKey(getString(com.welririo.client.v2.R.string.google_api_key))
                    .setProjectId(getString(com.welririo.client.v2.R.string.project_id))
                    .setGcmSenderId(getString(com.welririo.client.v2.R.string.gcm_defaultSenderId))
                    .build());
        }

        JobConfig.addLogger(ArmLogger.createJobLogger());
        settingsListener = createEngineJobCreator();
        // The same EngineJobCreator instance is registered both as a preference-change listener
        // and as a job creator with JobManager.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(settingsListener);
        JobManager.create(this).addJobCreator(settingsListener);

        // The first query job is scheduled only when settings already exist.
        if (ServiceLocator.getSettings().hasSettings()) {
            InitialQueryJob.scheduleJob(false, false);
        }

        // Clears the syncing flag on every start; a failure is logged at debug level and start-up
        // continues, as with the location tracker below.
        try {
            ServiceLocator.getSettings().edit()
                    .putSyncing(false).apply();
        } catch (Exception e) {
            ArmLogger.debug("ARMApplication", e);
        }

        try {
            ServiceLocator.getLocationTracker().initialize();
        } catch (Exception e) {
            ArmLogger.debug("ARMApplication", e);
        }

        // reset incomplete passcode token status if needed
        resetIncompletePasscodeTokenStatus();

        // finish pending storage encryption deployments
        updateStorageEncryptionDeployments();

        // finish in-progress reboot actions
        finishInprogressRebootActions();

        // handle client update (version code has changed)
        handleClientVersionUpdate();

        ServiceLocator.getNotificationPublisher().initChannels();

        ServiceLocator.getApplicationManager().processIncompleteDeployments();

        ServiceLocator.getFileDeployer().processIncompleteDeployments();

        Utils.readImei(appContext);

        // Admin removal is denied for this package only when SafeManager is supported and the
        // client runs in NORMAL mode rather than as device or profile owner.
        if (SafeManager.isSafeSupported() && Constants.ManagementMode.NORMAL.equals(Utils.getOwnerType(appContext))) {
            try {
                SafeManager.applicationPolicy().setAdminRemovalDenied(true, "com.welririo.client.v2");
            } catch (com.welririo.client.samsung.ServiceException | ServiceException e) {
                ArmLogger.debug("ARMApplication", e);
            }
        }

        // Multi-window is turned off through kiosk mode when the stored setting blocks it; either
        // ServiceException type is only logged.
        if (ServiceLocator.getSettings().isMultiWindowModeBlocked()) {
            try {
                SafeManager.kioskMode().allowMultiWindowMode(false);
            } catch (com.welririo.client.samsung.ServiceException | ServiceException e) {
                ArmLogger.debug("ARMApplication", e);
            }
        }

        // make sure the runtime permission are granted
        setRuntimePermissions();

        cleanupBlacklistedInstallers();
    }

    /**
     * Runs only on Oreo and later and only for device or profile owners; a token status left at
     * INACTIVE_NOTIFICATION_SHOWN is reset to INACTIVE, and every other status is kept.
     */
    private void resetIncompletePasscodeTokenStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Constants.ManagementMode ownerType = Utils.getOwnerType(appContext);
            if (ownerType == Constants.ManagementMode.DEVICE_OWNER || ownerType == Constants.ManagementMode.PROFILE_OWNER) {
                SettingsStore policy = ServiceLocator.getSettings();

                if (policy.getResetPasswordTokenStatus() == Constants.ActivationStatus.INACTIVE_NOTIFICATION_SHOWN) {
                    ArmLogger.debug("ARMApplication", "resetIncompletePasscodeTokenStatus() to INACTIVE");
                    policy.edit()
                            .putResetPasswordTokenStatus(Constants.ActivationStatus.INACTIVE)
                            .apply();
                }
            }
        }
    }

    /**
     * Iterates with an explicit Iterator so successful initializers can be removed mid-loop;
     * unsuccessful ones stay for the next call. Requires onCreate to have filled the list first.
     */
    public static synchronized void executeCustomInitializers() {
        ArmLogger.debug("ARMApplication", "executeCustomInitializers()");
        for (Iterator<CustomInitializer> iterator = customInitializers.iterator(); iterator.hasNext(); ) {
            CustomInitializer customInitializer = iterator.next();
            if (customInitializer.execute()) {
                ArmLogger.debug("ARMApplication", "executeCustomInitializers(), " + customInitializer.getClass().getSimpleName() + " was successful");
                iterator.remove();
            } else {
                ArmLogger.debug("ARMApplication", "executeCustomInitializers(), " + customInitializer.getClass().getSimpleName() + " was unsuccessful");
            }
        }
    }

    /**
     * Factory hook that subclasses can override to supply a different job creator; onCreate calls
     * it once.
     */
    protected EngineJobCreator createEngineJobCreator() {
        return new EngineJobCreator();
    }

    /**
     * Factory hook for subclasses; the returned list must be modifiable because
     * executeCustomInitializers removes entries through its iterator.
     */
    protected List<CustomInitializer> createCustomInitializers() {
        return new ArrayList<>();
    }

    private void setRuntimePermissions() {
        ArmLogger.debug("ARMApplication", "setRuntimePermissions()");
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            Utils.setRuntimePermissionsForSelf(appContext);
        }
    }

    private void cleanupBlacklistedInstallers() {
        ArmLogger.debug("ARMApplication", "cleanupBlacklistedInstallers()");
        // Only when the client is not in NORMAL mode is Utils.grantPermissions called, with an
        // empty list.
        if (!Constants.ManagementMode.NORMAL.equals(Utils.getOwnerType(appContext))) {
            Utils.grantPermissions(appContext, Collections.emptyList());
        }
    }

    /**
     * Update settings changed in previous versions.
     */
    private void updateOldSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SettingsStore policy = ServiceLocator.getSettings();

        // Each migration block removes the keys it read, so it applies at most once per device.
        if (preferences.getBoolean("sms_history_scanned", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("sms_history_scanned");
            editor.apply();
        }

        if (preferences.getBoolean("location_tracking_status", false)) {
            ArmLogger.debug("ARMApplication", "updateOldSettings(), updating old location tracking settings");
            // Missing keys fall back to 3600000 and 0; the stored strings are parsed, so a
            // non-numeric value throws, and nothing here catches it.
            policy.edit()
                    .putLocationTrackingState(Constants.LocationProvider.PASSIVE, Constants.FeatureState.ENABLED)
                    .putLocationTrackingMinTime(Constants.LocationProvider.PASSIVE, Long.parseLong(preferences.getString("location_tracking_min_time", "3600000")))
                    .putLocationTrackingMinDistance(Constants.LocationProvider.PASSIVE, Float.parseFloat(preferences.getString("location_tracking_min_distance", "0")))
                    .apply();

            // remove deprecated location tracking settings
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("location_tracking_accuracy");
            edit.remove("location_tracking_power_requirement");
            edit.remove("location_tracking_status");
            edit.remove("location_tracking_min_time");
            edit.remove("location_tracking_min_distance");
            edit.apply();
        }

        // The stored status string is removed only when it equals "3"; any other value stays.
        if ("3".equals(preferences.getString("reset_password_token_status", null))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("reset_password_token_status");
            editor.apply();
        }

        // migrate polling interval and inventory interval to minutes
        if (preferences.getString("polling_interval", null) != null) {
            ArmLogger.debug("ARMApplication", "updateOldSettings(), changing intervals from seconds to minutes");
            // Seconds become minutes by integer division, then a floor applies: polling 3600
            // becomes 60, while 600 becomes 10 and is raised to 15; inventory 10800 becomes 180,
            // while 30 becomes 0 and is raised to 1.
            policy.edit()
                    .putQueryInterval(Math.max(Integer.parseInt(preferences.getString("polling_interval", "3600")) / 60, 15))
                    .putInventoryInterval(Math.max(Integer.parseInt(preferences.getString("inventory_interval", "10800")) / 60, 1))
                    .apply();
            // remove old settings
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("polling_interval");
            editor.remove("inventory_interval");
            editor.apply();
        }
    }

    private void handleClientVersionUpdate() {
        int previousVersion = ServiceLocator.getSettings().getInstalledClientVersion();
        // 221 is the version code of this client
        ArmLogger.debug("ARMApplication", "handleClientVersionUpdate(), current version 221, previous version " + previousVersion);

        // Only an upgrade, with a stored version below 221 such as 220, triggers
        // finalizeClientUpdate; a downgrade such as 222 just stores 221, and an equal version does
        // nothing.
        if (221 != previousVersion) {
            if (221 > previousVersion) {
                ServiceLocator.getPolicyListener().finalizeClientUpdate();
            }

            // store new version
            ServiceLocator.getSettings().edit()
                    .putInstalledClientVersion(221)
                    .apply();
        }
    }

    /**
     * Returns early at Marshmallow or below as ApiLevelUtils reports it; otherwise, for a device
     * owner, every reboot security action still IN_PROGRESS at start-up is marked COMPLETED with a
     * UTC end time and its reported flag cleared.
     */
    private void finishInprogressRebootActions() {
        if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            return;
        }

        if (Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(appContext))) {
            ArmLogger.debug("ARMApplication", "finishInprogressRebootActions()");
            EventStore database = DatabaseFactory.createSecurityActionDatabase(getContext());
            try {
                List<SecurityActionRecord> actions = database.query(Constants.SecurityAction.REBOOT, Constants.SecurityActionStatus.IN_PROGRESS);
                for (SecurityActionRecord record : actions) {
                    ArmLogger.verbose("ARMApplication", "Finishing securityaction status id: " + record.getSecurityActionId());
                    record.setStatus(Constants.SecurityActionStatus.COMPLETED);
                    record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                    record.setCurrentStatusReported(false);
                    database.saveItem(record);
                }
            } catch (Exception e) {
                ArmLogger.debug("ARMApplication", e);
            } finally {
                // Closed in finally, so the database is released even when the query or a save
                // throws.
                database.close();
            }
        }
    }

    /**
     * Nothing changes when no storage encryption deployment is in progress. Otherwise one
     * encryption status decides for all of them: an active or activating status completes each,
     * INACTIVE shows the notification for the first record's guid only, and any other status fails
     * each with error code 500.
     */
    private void updateStorageEncryptionDeployments() {
        AppStore database = DatabaseFactory.createDeploymentDatabase(getContext());
        try {
            List<DeploymentRecord> deploys = database.query(Constants.PolicyType.STORAGE_ENCRYPTION, Constants.DeploymentAction.DEPLOYMENT, Constants.PolicyStatus.IN_PROGRESS);

            if (!deploys.isEmpty()) {
                Constants.EncryptionStatus storageEncryptionStatus = PolicyFactory.getDevicePolicy(getContext()).getStorageEncryptionStatus();

                if (storageEncryptionStatus == Constants.EncryptionStatus.ACTIVE
                        || storageEncryptionStatus == Constants.EncryptionStatus.ACTIVATING
                        || storageEncryptionStatus == Constants.EncryptionStatus.ACTIVE_DEFAULT_KEY
                        || storageEncryptionStatus == Constants.EncryptionStatus.ACTIVE_PER_USER) {
                    // device is currently encrypted -> update as Succeeded

                    for (DeploymentRecord deploy : deploys) {
                        deploy.setStatus(Constants.PolicyStatus.COMPLETED);
                        deploy.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                        // Clearing the reported flag marks the changed status as not yet reported.
                        deploy.setCurrentStatusReported(false);
                        database.saveItem(deploy);
                    }
                } else if (storageEncryptionStatus == Constants.EncryptionStatus.INACTIVE) {
                    // device is not encrypted -> show encryption notification
                    NotificationFactory.createNotificationHandler(getContext()).showStorageEncryptionNotification(deploys.get(0).getGuid());
                } else {
                    // Device does not support encryption -> update as Failed

                    for (DeploymentRecord deploy : deploys) {
                        deploy.setStatus(Constants.PolicyStatus.FAILED);
                        deploy.setErrorCode(500);
                        deploy.setErrorDescription("Device does not support storage encryption");
                        deploy.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                        deploy.setCurrentStatusReported(false);
                        database.saveItem(deploy);
                    }
                }
            }
        } catch (Exception e) {
            ArmLogger.debug("ARMApplication", e);
        } finally {
            database.close();
        }
    }

    /**
     * @return application-wide context. Needed e.g. for modifying global settings.
     */
    public static synchronized Context getContext() {
        Log.v("ARMApplication", "getContext(), thread ID: " + Thread.currentThread().getId());
        synchronized (contextLock) {
            // Waits at most 5 seconds for onCreate to publish the context; after a timeout or
            // interrupt the current value, which may still be null, is returned.
            if (appContext == null) {
                try {
                    Log.d("ARMApplication", "getContext(), setting wait lock (context not initialized)");
                    // wait releases contextLock but not the class lock, so other getContext
                    // callers queue on the class lock meanwhile.
                    contextLock.wait(5000);
                    Log.d("ARMApplication", "getContext(), wait lock released (context was initialized)");
                } catch (InterruptedException e) {
                    Log.e("ARMApplication", "Wait lock interrupted!", e);
                }
            }
        }

        return appContext;
    }
}
