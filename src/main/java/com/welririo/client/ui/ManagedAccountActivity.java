/*
 * Drives the setup of a managed work account. On creation it copies provisioning extras into the
 * settings store. On each resume it either switches to the main screen, if a work account already
 * exists, or continues a chain of steps: check the work-account environment through the support
 * library, obtain an authentication token from the server, then add the account with that token.
 * The token is requested by waking the client, and its arrival is announced by a broadcast. The
 * flags setupInProgress and accountRequested, plus the progress and retry views, are shared by the
 * callbacks, the receiver and the retry click so that a step already pending is not started again.
 */
package com.welririo.client.ui;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.work.dpcsupport.AddAccountCallback;
import com.google.android.apps.work.dpcsupport.AddAccountCallback2;
import com.google.android.apps.work.dpcsupport.AppRestrictionsProxyRegistrar;
import com.google.android.apps.work.dpcsupport.WorkAccountSupport;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.systemservices.afw.RestrictionService;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.ui.views.ButtonBar;
import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

@TargetApi(21)
public class ManagedAccountActivity extends Activity {
    /**
     * Registered only while resumed: onPause unregisters it and sets it to null. Broadcasts that
     * arrive while paused are therefore missed, and onResume re-reads settings to catch up.
     */
    private BroadcastReceiver statusReceiver;
    /**
     * Bound to this app's admin component and used both for the environment check and for adding
     * the account.
     */
    private WorkAccountSupport dpcSupportManager;
    /**
     * Created on the first add attempt and reused afterwards, so every retry shares the same
     * success and failure handling.
     */
    private AddAccountCallback accountCallback;
    /**
     * Every caller reloads this from settings just before calling addAndroidForWorkAccount.
     */
    private String authToken;
    /**
     * True while an environment check awaits its callback. It is cleared only on error, because
     * after success the persisted environment flag guards the step instead.
     */
    private boolean setupInProgress;
    /**
     * Set once addAccount has been called, and cleared on failure or exception. Repeated resumes,
     * broadcasts or retries therefore cannot start a second add while one is pending.
     */
    private boolean accountRequested;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button retryButton;
    private ButtonBar buttonBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_managedaccount);
        progressBar = (ProgressBar) findViewById(R.id.progress_initialize);
        statusText = (TextView) findViewById(R.id.status_text);
        retryButton = (Button) findViewById(R.id.btn_retry);
        buttonBar = (ButtonBar) findViewById(R.id.button_bar);
        dpcSupportManager = new WorkAccountSupport(this, AdminReceiver.getAdminComponent(this));

        // Enables managed configurations support for the same admin component on every creation.
        AppRestrictionsProxyRegistrar helper = new AppRestrictionsProxyRegistrar(this, AdminReceiver.getAdminComponent(this));
        ArmLogger.debug("ManagedAccountActivity", "Enabling managed configurations support");
        helper.enableProxy();

        Intent incomingIntent = getIntent();
        try {
            // When provisioning supplies no admin extras, the deployment id is read from a plain
            // intent extra instead, defaulting to -1.
            PersistableBundle adminExtras = incomingIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
            SettingsStore.Editor settingsEditor = ServiceLocator.getSettings().edit();
            if (null != adminExtras) {
                // Key material and identifiers are imported only in profile-owner mode. The keys
                // arrive Base64-encoded and are stored as decoded bytes.
                if (Constants.ManagementMode.PROFILE_OWNER.equals(Utils.getOwnerType(this))) {
                    ArmLogger.debug("ManagedAccountActivity", "DEBUG MODE: " + adminExtras.getString("debug_mode"));
                    settingsEditor.putRegistrationKey(Base64.decode(adminExtras.getString("registration_key"), Base64.DEFAULT))
                            .putSymmetricKey(Base64.decode(adminExtras.getString("symmetric_key"), Base64.DEFAULT))
                            .putRsaPrivateKey(Base64.decode(adminExtras.getString("rsa_private_key"), Base64.DEFAULT))
                            .putRsaPublicKey(Base64.decode(adminExtras.getString("rsa_public_key"), Base64.DEFAULT))
                            .putClientGuid(adminExtras.getString("client_guid"))
                            .putServerGuid(adminExtras.getString("site_identifier"))
                            .putCompanyName(adminExtras.getString("company_name"));
                }

                // getLong yields 0 when deployment_id is absent from the extras, unlike the -1
                // default on the other branches. This single apply persists both the id and any
                // keys queued above.
                settingsEditor.putAfwDeploymentId(adminExtras.getLong("deployment_id")).apply();
            } else {
                settingsEditor.putAfwDeploymentId(incomingIntent.getLongExtra("deployment_id", -1)).apply();
            }
        } catch (NoClassDefFoundError error) {
            //not support adminExtras Bundle (API level < 21) need to extract from original intent
            Long deploymentId = incomingIntent.getLongExtra("deployment_id", -1);
            // A fresh editor is taken here because the one in the try block may never have been
            // created.
            ServiceLocator.getSettings().edit().putAfwDeploymentId(deploymentId).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsStore settings = ServiceLocator.getSettings();
        if (Utils.hasWorkAccount(this)) {
            // Picks which notification to cancel by management mode: 150 for device owner, 120
            // otherwise. The device-owner success path cancels the same 150.
            int currentBatteryLevel = Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(this)) ? 150 : 120;

            ServiceLocator.getNotificationPublisher().cancelNotification(currentBatteryLevel);

            ArmLogger.debug("ManagedAccountActivity", "onResume(), AfW account added already. Showing main activity");
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            buttonBar.setSettingsButtonEnabled(true);
            // Only one receiver is registered per resume, because the reference is null again
            // after onPause.
            if (statusReceiver == null) {
                ArmLogger.debug("ManagedAccountActivity", "Registering broadcast receiver");
                statusReceiver = registerBroadcastReceiver();
            }
            ArmLogger.debug("ManagedAccountActivity", "onResume(), ensuring environment and adding AfW account");
            retryButton.setVisibility(View.GONE);

            //Check if the working environment has been ensured already
            if (!settings.isAfwEnvironmentWorking()) {
                if (!setupInProgress) {
                    ensureWorkingEnvironment();
                } else {
                    ArmLogger.debug("ManagedAccountActivity", "onResume(), ensureWorkingEnvironment already in progress");
                }
            } else {
                ArmLogger.debug("ManagedAccountActivity", "onResume(), environment is working - adding AfW account");
                //Check if authentication key has been already received
                if (TextUtils.isEmpty(ServiceLocator.getSettings().getAfwAuthenticationToken())) {
                    ArmLogger.debug("ManagedAccountActivity", "onResume(), Requesting Android for Work authentication token from server");
                    //Wake up the client and wait for it to request an authentication key from the server
                    Utils.wakeUpClient();
                } else {
                    authToken = ServiceLocator.getSettings().getAfwAuthenticationToken();
                    addAndroidForWorkAccount();
                }
            }
         }
    }

    /**
     * Starts the asynchronous environment check and shows its progress. The outcome is stored in
     * settings, so later resumes, the receiver and the retry button can skip or repeat this step.
     */
    private void ensureWorkingEnvironment() {
        setupInProgress = true;
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.afw_status_setup_environment));
        final SettingsStore settings = ServiceLocator.getSettings();

        dpcSupportManager.ensureWorkingEnvironment(new AddAccountCallback2() {
            @Override
            public void onSuccess() {
                ArmLogger.debug("ManagedAccountActivity", "Android for work accounts are working");
                statusText.setText(R.string.afw_status_create_account);
                // Persisting success makes every later entry point go straight to the token and
                // account steps.
                settings.edit().putAfwEnvironmentWorking(true).apply();

                //Check if authentication key has been already received
                if (TextUtils.isEmpty(ServiceLocator.getSettings().getAfwAuthenticationToken())) {
                    ArmLogger.debug("ManagedAccountActivity", "onResume(), Requesting Android for Work authentication token from server");
                    //Wake up the client and wait for it to request an authentication key from the server
                    Utils.wakeUpClient();
                } else {
                    //Authentication key available, add the work account
                    authToken = settings.getAfwAuthenticationToken();
                    addAndroidForWorkAccount();
                }
            }

            @Override
            public void onError(AddAccountCallback2.AddErrorCode error) {
                ArmLogger.warn("ManagedAccountActivity", "Android for work accounts are not available: " + error.toString());
                // Stored as false so that the next resume, Play Store update broadcast or retry
                // runs the check again.
                settings.edit().putAfwEnvironmentWorking(false).apply();
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // Only an outdated Play Store gets its own message; any other error code leaves
                // the previous status text in place.
                if (AddAccountCallback2.AddErrorCode.PLAY_STORE_OUTDATED.equals(error)) {
                    statusText.setText(R.string.error_afw_playstore_outdated);
                }
                // Clearing the guard allows the check to be started again from resume, retry or
                // the Play Store broadcast.
                setupInProgress = false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Registers a broadcast receiver for authentication key received and Play Store updated broadcasts.
     * @return Broadcast receiver
     */
    private BroadcastReceiver registerBroadcastReceiver() {
        ArmLogger.debug("ManagedAccountActivity", "registerBroadcastReceiver()");
        // Registered without a handler, so onReceive runs on the main thread and can touch views
        // and the guard flags directly.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArmLogger.debug("ManagedAccountActivity", "onReceive(), action=" + intent.getAction());
                SettingsStore settings = ServiceLocator.getSettings();

                if ("com.welririo.client.AFW_AUTHENTICATION_KEY_RECEIVED".equals(intent.getAction())) {
                    // The token is not taken from the broadcast; it is read back from settings.
                    authToken = settings.getAfwAuthenticationToken();
                    addAndroidForWorkAccount();
                } else if ("com.welririo.client.PLAY_STORE_UPDATED_ACTION".equals(intent.getAction())) {
                    // A Play Store update only matters if the last environment check failed, and
                    // it reruns the check unless one is already pending.
                    if (!settings.isAfwEnvironmentWorking()) {
                        retryButton.setVisibility(View.GONE);
                        if (!setupInProgress) {
                            ensureWorkingEnvironment();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welririo.client.AFW_AUTHENTICATION_KEY_RECEIVED");
        intentFilter.addAction("com.welririo.client.PLAY_STORE_UPDATED_ACTION");
        registerReceiver(receiver, intentFilter);
        return receiver;
    }


    /**
     * Names and enables the managed profile, then returns RESULT_OK and closes. It is reached only
     * in profile-owner mode, after the account has been added.
     */
    @TargetApi(21)
    private void enableProfile() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = AdminReceiver.getAdminComponent(this);

        dpm.setProfileName(adminComponent, "Acme work profile");
        dpm.setProfileEnabled(adminComponent);

        statusText.setText(R.string.afw_status_complete);
        progressBar.setVisibility(View.GONE);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Adds the work account using authToken. The accountRequested guard means resume, the
     * broadcast and retry together issue at most one addAccount call until that call fails.
     */
    private void addAndroidForWorkAccount() {
        ArmLogger.debug("ManagedAccountActivity", "addAndroidForWorkAccount()");

        if (accountCallback == null) {
            accountCallback = new AddAccountCallback() {
                @Override
                public void onSuccess(Account account, String s) {
                    ArmLogger.debug("ManagedAccountActivity", "Android for work account added");
                    statusText.setText(R.string.afw_status_enable_profile);
                    try {
                        // Restrictions are reapplied on both success and failure. A failure here
                        // is only logged and does not stop enrollment.
                        ServiceLocator.getRestrictionService().applyAggregateRestrictions();
                    } catch (ServiceException | PolicyException e) {
                        ArmLogger.warn("ManagedAccountActivity", e, "Could not set aggregate restrictions");
                    }

                    SettingsStore settings = ServiceLocator.getSettings();
                    EventStore store = DatabaseFactory.createSecurityActionDatabase(getBaseContext());
                    // Records the enrollment as an already completed security action, with start
                    // and end both set to now in UTC. It is keyed by the stored deployment id,
                    // which is -1 or 0 when none was provided, and is marked as not yet reported.
                    SecurityActionRecord record = new SecurityActionRecord();
                    record.setType(Constants.SecurityAction.AFW_ENROLL);
                    record.setSecurityActionId(Long.valueOf(settings.getAfwDeploymentId()));
                    record.setStartTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                    record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                    record.setStatus(Constants.SecurityActionStatus.COMPLETED);
                    record.setCurrentStatusReported(false);
                    store.saveItem(record);
                    store.close();

                    Utils.wakeUpClient();

                    // Profile owners still need the profile enabled. Other modes cancel
                    // notification 150 and return RESULT_OK directly.
                    if (Constants.ManagementMode.PROFILE_OWNER.equals(Utils.getOwnerType(ManagedAccountActivity.this))) {
                        ManagedAccountActivity.this.enableProfile();
                    } else {
                        ServiceLocator.getNotificationPublisher().cancelNotification(150);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onFailure(AddAccountCallback.AddAccountError error) {
                    // Clear the stored authentication key, because a new one needs to be requested
                    ServiceLocator.getSettings().edit().putAfwAuthenticationToken(null).apply();

                    ArmLogger.warn("ManagedAccountActivity", "Error while adding android for work account: " + error.toString());
                    // Clearing the flag lets the next retry call addAccount again.
                    accountRequested = false;

                    try {
                        ServiceLocator.getRestrictionService().applyAggregateRestrictions();
                    } catch (ServiceException | PolicyException e) {
                        ArmLogger.warn("ManagedAccountActivity", e, "Could not set aggregate restrictions");
                    }

                    progressBar.setVisibility(View.GONE);
                    statusText.setText(R.string.error_afw_add_account);
                    // On retry the token is now empty, so the client is woken to fetch a new one
                    // rather than reusing the failed token.
                    retryButton.setVisibility(View.VISIBLE);
                }
            };
        }

        ArmLogger.info("ManagedAccountActivity", "Adding android for work account");
        statusText.setText(R.string.afw_status_create_account);
        try {
            if (!accountRequested) {
                try {
                    RestrictionService rService = ServiceLocator.getRestrictionService();

                    // MODIFY_ACCOUNTS is switched from DENY to ALLOW before the add. If that
                    // change fails, it is only logged and the add is still attempted.
                    if (rService.getRestrictionState(Constants.UserRestriction.MODIFY_ACCOUNTS) == Constants.PolicyState.DENY) {
                        rService.setRestrictionState(Constants.UserRestriction.MODIFY_ACCOUNTS, Constants.PolicyState.ALLOW);
                    }
                } catch (ServiceException | PolicyException e) {
                    ArmLogger.warn("ManagedAccountActivity", e, "Could not set account modification restriction state");
                }

                dpcSupportManager.addAccount(authToken, accountCallback);
                // Set only after addAccount returns without throwing; an exception leaves it false
                // and shows the retry button.
                accountRequested = true;
                progressBar.setVisibility(View.VISIBLE);
            } else {
                ArmLogger.debug("ManagedAccountActivity", "Android for work account already requested, ignoring duplicate call");
            }
        } catch (Exception e) {
            ArmLogger.error("ManagedAccountActivity", e);
            retryButton.setVisibility(View.VISIBLE);
            accountRequested = false;
        }
    }

    /**
     * Handles the retry button by resuming the chain at the step where it last stopped. That is
     * the environment check if it has not succeeded, and otherwise the token request or the
     * account add.
     */
    public void onClick(View buttonView) {
        if (buttonView.getId() == R.id.btn_retry) {
            retryButton.setVisibility(View.GONE);

            final SettingsStore settings = ServiceLocator.getSettings();
            if (!settings.isAfwEnvironmentWorking()) {
                if (!setupInProgress) {
                    ensureWorkingEnvironment();
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(R.string.afw_status_create_account);

                //Check if authentication key has been already received
                if (TextUtils.isEmpty(settings.getAfwAuthenticationToken())) {
                    ArmLogger.debug("ManagedAccountActivity", "onResume(), Requesting Android for Work authentication token from server");
                    //Wake up the client and wait for it to request an authentication key from the server
                    Utils.wakeUpClient();
                } else {
                    //Authentication key available, add the work account
                    authToken = ServiceLocator.getSettings().getAfwAuthenticationToken();
                    addAndroidForWorkAccount();
                }
            }
        }
    }
}
