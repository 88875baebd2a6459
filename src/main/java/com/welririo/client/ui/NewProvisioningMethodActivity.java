package com.welririo.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.util.List;

/**
 * <p>
 *     Activity used for handling the Android 10 provisioning mode request and the
 *     admin policy compliance action.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.Q)
public class NewProvisioningMethodActivity extends Activity {

    private static final String LOG_TAG = "NewProvisioningMethodActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ArmLogger.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Get launching intent
        Intent intent = getIntent();
        String action = intent.getAction();
        ArmLogger.info(LOG_TAG, "Action=" + action);

        // The system asks which provisioning mode to use. The answer goes back in the result
        // extra, and the activity always finishes.
        if (action.equals("android.app.action.GET_PROVISIONING_MODE")) {
            Intent resultIntent = new Intent();

            int mode = getProvisioningMode(intent);

            // Provisioning mode 2 (profile owner) is not allowed before Android 11.
            // From Android 12 on, the mode must be on the list of allowed modes;
            // before that, it is assumed to be allowed
            boolean allowedProvisioningMode = true;
            List<Integer> allowedModes = null;
            // The allowed modes extra is only read from Android 12 on. There, a missing list
            // rejects every mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                allowedModes = intent.getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && mode == DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE) {
                allowedProvisioningMode = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (allowedModes == null || !allowedModes.contains(mode))) {
                ArmLogger.warn(LOG_TAG, "Wanted provisioning mode " + mode + " is not in the list of allowed modes: " + allowedModes);
                allowedProvisioningMode = false;
            }

            if (!allowedProvisioningMode) {
                // A cancelled result means no provisioning mode is returned.
                setResult(Activity.RESULT_CANCELED, resultIntent);
            } else {
                ArmLogger.info(LOG_TAG, "Provisioning mode " + mode + " allowed");
                SettingsStore config = ServiceLocator.getSettings();
                // Managed mode is true only for the work profile mode. It is stored before the
                // result is returned.
                config.edit().putManagedMode(mode == DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE).apply();

                // Set result
                resultIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, mode);
                setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();

        } else if (action.equals(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)) {
            // Call handler
            AdminReceiver handler = new AdminReceiver();
            handler.onProfileProvisioningComplete(this, getIntent());

            // Set OK result
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private int getProvisioningMode(Intent intent)
    {
        // Without the admin extras bundle, the mode is fully managed.
        // "ProvisioningMode" may be a string, which must parse as an integer, or an int. It
        // defaults to fully managed.
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (extras == null) {
            return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        }
        String value = extras.getString("ProvisioningMode");
        if (value != null) {
            return Integer.parseInt(value);
        }
        return extras.getInt("ProvisioningMode", DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
    }
}
