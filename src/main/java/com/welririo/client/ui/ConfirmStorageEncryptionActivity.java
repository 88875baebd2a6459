/*
 * Asks the user to enable storage encryption for the deployment named by the "identifier" extra,
 * and records the outcome on that deployment record. OK starts the system encryption screen with
 * request code 50. When it returns, the outcome is read from the device policy's encryption
 * status, not from the result code. Cancel, Back or a SecurityException while starting encryption
 * mark the record failed through cancelEncryption. Each path that writes the record also clears
 * notification 110 and wakes the client.
 */
package com.welririo.client.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.systemservices.devicepolicy.DevicePolicy;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class ConfirmStorageEncryptionActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArmLogger.verbose("ConfirmStorageEncryptionActivity", "onCreate()");

        setContentView(R.layout.activity_confirmation);
        ((TextView)findViewById(R.id.confirmation_title)).setText(R.string.dialog_storage_encryption_required_title);
        ((TextView)findViewById(R.id.confirmation_summary)).setText(R.string.dialog_storage_encryption_required_body);
        ((TextView)findViewById(R.id.confirmation_content)).setVisibility(View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArmLogger.debug("ConfirmStorageEncryptionActivity", "onActivityResult(), aRequestCode=" + requestCode + ", aResultCode=" + resultCode);

        // Only request code 50 is handled. Any other code leaves the screen open.
        if (requestCode == 50) {
            AppStore deploymentDatabase = DatabaseFactory.createDeploymentDatabase(this);

            try {
                // A missing record means nothing is written, but the screen still finishes.
                DeploymentRecord deploymentRecord = deploymentDatabase.getByGuid(getIntent().getStringExtra("identifier"));
                if (deploymentRecord != null) {
                    DevicePolicy devicePolicy = ServiceLocator.getDevicePolicy();

                    // Judged by the actual status, so a user who backs out of the system screen
                    // still ends up FAILED. For example, ACTIVATING, meaning encryption is in
                    // progress, already counts as completed.
                    switch (devicePolicy.getStorageEncryptionStatus()) {
                        case ACTIVATING:
                        case ACTIVE:
                        case ACTIVE_DEFAULT_KEY:
                        case ACTIVE_PER_USER:
                            deploymentRecord.setStatus(PolicyStatus.COMPLETED);
                            break;
                        // INACTIVE gets the same code 200 as pressing cancel.
                        case INACTIVE:
                            deploymentRecord.setStatus(PolicyStatus.FAILED);
                            deploymentRecord.setErrorCode(200);
                            deploymentRecord.setErrorDescription("User has declined the encryption request");
                            break;
                        // Any other status is recorded as code 201.
                        default:
                            deploymentRecord.setStatus(PolicyStatus.FAILED);
                            deploymentRecord.setErrorCode(201);
                            deploymentRecord.setErrorDescription("Invalid status for storage encryption");
                            break;
                    }

                    // Marked unreported so the new status is sent, with the end time in UTC.
                    deploymentRecord.setCurrentStatusReported(false);
                    deploymentRecord.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                    deploymentDatabase.saveItem(deploymentRecord);

                    ServiceLocator.getNotificationPublisher().cancelNotification(110);
                    Utils.wakeUpClient();
                }
            } finally {
                // Closing in finally releases the database even when the lookup or the save
                // throws.
                deploymentDatabase.close();
            }
            finish();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void cancelEncryption(boolean unknownError) {
        ArmLogger.verbose("ConfirmStorageEncryptionActivity", "cancel()");

        AppStore deploymentDatabase = DatabaseFactory.createDeploymentDatabase(this);

        try {
            DeploymentRecord deploymentRecord = deploymentDatabase.getByGuid(getIntent().getStringExtra("identifier"));
            if (deploymentRecord != null) {
                deploymentRecord.setStatus(PolicyStatus.FAILED);
                if (unknownError) {
                    deploymentRecord.setErrorCode(202);
                    deploymentRecord.setErrorDescription("Unknown error while enabling storage encryption");
                } else {
                    deploymentRecord.setErrorCode(200);
                    deploymentRecord.setErrorDescription("User has declined the encryption request");
                }

                deploymentRecord.setCurrentStatusReported(false);
                deploymentRecord.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                deploymentDatabase.saveItem(deploymentRecord);
            }
        } finally {
            deploymentDatabase.close();
        }

        // Outside the try, so the notification is cleared and the client woken even when no record
        // was found.
        ServiceLocator.getNotificationPublisher().cancelNotification(110);
        Utils.wakeUpClient();
    }

    public void onButtonClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            try {
                Intent enableEncryption = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                // Request code 50 is what onActivityResult matches to evaluate the result.
                startActivityForResult(enableEncryption, 50);
            } catch (SecurityException e) {
                ArmLogger.error("ConfirmStorageEncryptionActivity", e, "Error when showing start encryption dialog");
                cancelEncryption(true);
                finish();
            }
        } else if (view.getId() == R.id.btn_cancel) {
            cancelEncryption(false);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.ensureServiceRunning(this);
    }

    @Override
    public void onBackPressed() {
        // Back counts as the user declining, with code 200.
        cancelEncryption(false);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
