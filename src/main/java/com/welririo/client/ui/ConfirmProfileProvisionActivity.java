/*
 * Asks the user to confirm creating a managed work profile for the deployment given by the
 * "deployment_id" extra, and records in the security action database any way that fails. While
 * resumed, it listens for a Play Store update broadcast and re-checks the installed Play Store
 * version. OK is enabled only when the store is installed, and an action button is offered when
 * the store is outdated. OK sends a managed-profile provisioning request carrying the client's
 * identifiers and keys. Cancel, Back, an unresolvable request or a non-OK result all end in
 * finishWithStatus, which marks the record failed and wakes the client.
 */
package com.welririo.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

@TargetApi(21)
public class ConfirmProfileProvisionActivity extends FragmentActivity {

    private final String PLAY_STORE_PACKAGE = "com.android.vending";
    /**
     * Lowest acceptable Play Store versionCode. The comparison uses >=, so an exactly equal
     * version passes.
     */
    private final int REQUIRED_PLAY_STORE_VERSION = 80681800;

    /**
     * Starts true and turns false only when a check cannot find the Play Store package.
     * cancelProvisioning uses it to pick the failure status.
     */
    private boolean playStoreAvailable = true;
    /**
     * Non-null only between onResume and onPause, which keeps registration and unregistration
     * paired.
     */
    private BroadcastReceiver playStoreReceiver;

    /**
     * Defaults to -1 when the extra is missing. It is both the key for the record finishWithStatus
     * updates and a value sent in the admin extras.
     */
    private long deploymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArmLogger.debug("ConfirmProfileProvisionActivity", "onCreate()");

        setContentView(R.layout.activity_confirmation);
        ((TextView)findViewById(R.id.confirmation_title)).setText(R.string.dialog_afw_requested_title);
        ((TextView)findViewById(R.id.confirmation_summary)).setText(R.string.dialog_afw_requested_body);
        deploymentId = getIntent().getLongExtra("deployment_id", -1);
    }

    private void checkPlayStoreVersion() {
        PackageManager pm = getPackageManager();

        TextView contentView = (TextView)findViewById(R.id.confirmation_content);
        Button button = (Button)findViewById(R.id.btn_action);

        try {
            // Throws NameNotFoundException when the package is not installed, which leads to the
            // catch branch.
            int versionCode = pm.getPackageInfo(PLAY_STORE_PACKAGE, 0).versionCode;
            ((Button)findViewById(R.id.btn_ok)).setEnabled(true);
            playStoreAvailable = true;

            // Example: a versionCode one below the required value shows the outdated message and
            // the button that opens the store, while an equal or higher value hides both.
            if (versionCode >= REQUIRED_PLAY_STORE_VERSION) {
                ArmLogger.debug("ConfirmProfileProvisionActivity", "Installed Play store version " + versionCode + " does not need update (required: " + REQUIRED_PLAY_STORE_VERSION + ")");
                contentView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            } else {
                ArmLogger.debug("ConfirmProfileProvisionActivity", "Installed Play store version " + versionCode + " needs update (required: " + REQUIRED_PLAY_STORE_VERSION + ")");
                contentView.setText(R.string.error_afw_playstore_outdated);
                contentView.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing store disables OK, so provisioning cannot start. The action button's
            // visibility is left as it was.
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.error_afw_playstore_notfound);
            ((Button)findViewById(R.id.btn_ok)).setEnabled(false);
            // A later check that finds the package sets this back to true.
            playStoreAvailable = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArmLogger.debug("ConfirmProfileProvisionActivity", "onActivityResult(), aRequestCode=" + requestCode + ", aResultCode=" + resultCode);

        // Any request code is handled the same way. A non-OK result is recorded as a failure with
        // that code, while RESULT_OK writes nothing here, and both cases close the screen.
        if (resultCode != Activity.RESULT_OK) {
            finishWithStatus(resultCode);
        }

        finish();
    }

    private void cancelProvisioning() {
        ArmLogger.verbose("ConfirmProfileProvisionActivity", "cancel()");
        // Status 3 is chosen when the Play Store was not found, and finishWithStatus turns it into
        // the no-Play-Store description. Otherwise RESULT_CANCELED becomes the user-cancelled
        // description.
        finishWithStatus(playStoreAvailable ? Activity.RESULT_CANCELED : 3);
    }

    @TargetApi(23)
    public void onButtonClick(View view) {
        // Notification 120 is cleared whichever button was pressed.
        ServiceLocator.getNotificationPublisher().cancelNotification(120);
        if (view.getId() == R.id.btn_ok) {
            Intent provisionProfileOwnerIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

            // Marshmallow and later get the admin receiver component. Earlier releases get only
            // this app's package name.
            if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
                provisionProfileOwnerIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, AdminReceiver.getAdminComponent(this));
            } else {
                provisionProfileOwnerIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
            }

            SettingsStore store = ServiceLocator.getSettings();

            // These extras travel with the provisioning request: identifiers, the four key byte
            // arrays as Base64 strings, the company name and the deployment id.
            PersistableBundle adminExtras = new PersistableBundle();
            adminExtras.putString("client_guid", store.getClientGuid());
            adminExtras.putString("site_identifier", store.getServerGuid());
            adminExtras.putString("registration_key", Base64.encodeToString(store.getRegistrationKey(), Base64.DEFAULT));
            adminExtras.putString("rsa_private_key", Base64.encodeToString(store.getRsaPrivateKey(), Base64.DEFAULT));
            adminExtras.putString("rsa_public_key", Base64.encodeToString(store.getRsaPublicKey(), Base64.DEFAULT));
            adminExtras.putString("symmetric_key", Base64.encodeToString(store.getSymmetricKey(), Base64.DEFAULT));
            adminExtras.putString("company_name", store.getCompanyName());
            adminExtras.putLong("deployment_id", deploymentId);
            provisionProfileOwnerIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);

            // When no activity can handle the provisioning action, status 2 is recorded, which
            // finishWithStatus describes as an unknown error.
            if (provisionProfileOwnerIntent.resolveActivity(getPackageManager()) == null) {
                ServiceLocator.getNotificationPublisher().cancelNotification(120);
                finishWithStatus(2);
                finish();
            } else {
                // Request code 1. onActivityResult does not check the request code.
                startActivityForResult(provisionProfileOwnerIntent, 1);
            }
        } else if (view.getId() == R.id.btn_cancel) {
            cancelProvisioning();
            finish();
        } else if (view.getId() == R.id.btn_action) {
            // The launch intent can be null, for example when the store is not installed, and then
            // the button does nothing.
            Intent playIntent = getPackageManager().getLaunchIntentForPackage(PLAY_STORE_PACKAGE);
            if (playIntent != null) {
                startActivity(playIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ensureServiceRunning(this);

        // The null check prevents registering a second receiver if onResume runs without a
        // matching onPause.
        if (playStoreReceiver == null) {
            playStoreReceiver = registerPlayStoreReceiver();
        }

        // Re-checked on every resume, so returning from the Play Store updates the buttons and
        // message.
        checkPlayStoreVersion();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (playStoreReceiver != null) {
            // Clearing the field lets the next onResume register a fresh receiver.
            unregisterReceiver(playStoreReceiver);
            playStoreReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated the same as the cancel button.
        cancelProvisioning();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void finishWithStatus(int resultCode) {
        // RESULT_CANCELED (0) gives the user-cancelled text, 3 gives the no-Play-Store text, and
        // any other code, such as 2 or a non-OK provisioning result, gives the unknown-error text.
        String resultDescription = resultCode != Activity.RESULT_CANCELED ?
                resultCode == 3 ? getString(R.string.app_deployment_error_no_play_store) : getString(R.string.error_unknown) : getString(R.string.error_user_cancelled);

        EventStore deploymentDatabase = DatabaseFactory.createSecurityActionDatabase(this);

        /* Set deployment record status to failed */
        SecurityActionRecord deploymentRecord = deploymentDatabase.getById(deploymentId);
        // Every failure gets error code 5. The record is marked unreported so the new status is
        // sent again, and the end time is taken in UTC.
        deploymentRecord.setStatus(SecurityActionStatus.FAILED);
        deploymentRecord.setErrorCode(5);
        deploymentRecord.setErrorDescription(resultDescription);
        deploymentRecord.setCurrentStatusReported(false);
        deploymentRecord.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        deploymentDatabase.saveItem(deploymentRecord);

        deploymentDatabase.close();

        // Wakes the client after the record is saved.
        Utils.wakeUpClient();
    }

    private BroadcastReceiver registerPlayStoreReceiver() {
        ArmLogger.debug("ConfirmProfileProvisionActivity", "registerBroadcastReceiver()");

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArmLogger.debug("ConfirmProfileProvisionActivity", "onReceive(), action=" + intent.getAction());

                // Only this custom action triggers a re-check. The filter below registers no other
                // action.
                if ("com.welririo.client.PLAY_STORE_UPDATED_ACTION".equals(intent.getAction())) {
                    checkPlayStoreVersion();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welririo.client.PLAY_STORE_UPDATED_ACTION");
        registerReceiver(receiver, filter);

        return receiver;
    }
}
