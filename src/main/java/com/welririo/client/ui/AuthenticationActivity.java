/*
 * Shows the login form and decides where the user goes next: to PermissionsActivity, to
 * MainActivity, or through work-managed device provisioning when launched from a setup wizard.
 * onCreate fixes two flags once: whether this run is part of a setup wizard and whether
 * provisioning can be launched. Those flags steer onResume and authenticationComplete. A click
 * hands the credentials to the service locator's authenticator, which calls back into
 * authenticationComplete. In the wizard, a successful login opens a consent screen with request
 * code 3, then provisioning with request code 0, and onActivityResult returns the final result to
 * the caller.
 */
package com.welririo.client.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.application.ARMApplication;
import com.welririo.client.engine.connection.AuthenticationCallback;
import com.welririo.client.ui.views.ButtonBar;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.ResultCode;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class AuthenticationActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AuthenticationCallback {
    private final String TAG = "AuthenticationActivity";

    private EditText usernameField;
    private EditText passwordField;
    private Button authenticateButton;
    private ProgressBar progressBar;
    private ButtonBar buttonBar;
    private TextView errorView;

    /**
     * True from the authenticate click until a non-OK result arrives. It ignores repeat clicks,
     * keeps the settings button disabled on resume, and stops onSharedPreferenceChanged from
     * leaving in the middle of a login.
     */
    private boolean authenticating;
    /**
     * Read from the launch intent only on a fresh Marshmallow-or-later start. A recreated activity
     * (non-null saved state) sets it to false in onCreate, because the value is not restored from
     * the bundle.
     */
    private boolean setupWizard;
    /**
     * Decides in authenticationComplete whether a wizard login goes on to the consent screen or
     * drops back out of the wizard.
     */
    private boolean provisioningAllowed;

    /**
     * Shared by both fields, so editing either one re-evaluates the button. For example, username
     * "a" with an empty password leaves it disabled, and typing one password character enables it.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            authenticateButton.setEnabled(!TextUtils.isEmpty(usernameField.getText()) && !TextUtils.isEmpty(passwordField.getText()));
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ArmLogger.verbose(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Both flags are set together: true values come only from a first creation on Marshmallow
        // or later; every other case gets false for both.
        if (savedInstanceState == null && ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            Intent intent = getIntent();
            setupWizard = intent !=null && intent.getBooleanExtra("is_setup_wizard", false);
            // Persists the wizard flag to settings. Each exit path (the provisioning result, a
            // declined consent, or a blocked provisioning) later writes it back to false.
            ServiceLocator.getSettings().edit().putSetupWizard(setupWizard).apply();
            // Checked once here; authenticationComplete relies on this answer instead of asking
            // again after login.
            provisioningAllowed = Utils.isProvisioningActionSupported(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        } else {
            setupWizard = false;
            provisioningAllowed = false;
        }

        ArmLogger.debug(TAG, "onCreate(), mIsSetupWizard: " + setupWizard + ", isProvisioningAllowed: " + provisioningAllowed);
        setContentView(R.layout.activity_authentication);

        usernameField = (EditText)findViewById(R.id.et_username);
        usernameField.addTextChangedListener(textWatcher);
        passwordField = (EditText)findViewById(R.id.et_password);
        passwordField.addTextChangedListener(textWatcher);
        authenticateButton = (Button)findViewById(R.id.btn_authenticate);
        progressBar = (ProgressBar)findViewById(R.id.progress_authenticate);
        errorView = (TextView)findViewById(R.id.tv_authentication_error);
        buttonBar = (ButtonBar)findViewById(R.id.button_bar);
    }

    @TargetApi(23)
    private void startDeviceOwnerProvisioning() {
        // Names this app's admin receiver as the component that will become device owner.
        Intent i = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, AdminReceiver.getAdminComponent(AuthenticationActivity.this));
        // Copies every extra this activity was started with, including the wizard flag, into the
        // provisioning request. This runs only on the wizard path, where the launch intent carried
        // extras.
        i.putExtras(getIntent().getExtras());

        // Request code 0 is the value onActivityResult treats as the provisioning outcome.
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArmLogger.debug(TAG, "onActivityResult(), aRequestCode=" + requestCode + ", aResultCode=" + resultCode);

        // The provisioning outcome: the wizard flag is cleared whether it succeeded or not, the
        // client syncs only on RESULT_OK, and the same result code is passed back to the caller.
        if (requestCode == 0) {
            ArmLogger.debug(TAG, "Device owner provisioning success? " + (resultCode == Activity.RESULT_OK));
            ServiceLocator.getSettings().edit().putSetupWizard(false).apply();

            if (resultCode == Activity.RESULT_OK) {
                Utils.syncClient();
            }

            setResult(resultCode);
            finish();
        } else if (requestCode == 3) {
            ArmLogger.debug(TAG, "Ask consent for device owner provisioning: " + (resultCode == Activity.RESULT_OK));

            if (resultCode == Activity.RESULT_OK) {
                startDeviceOwnerProvisioning();
            } else {
                // Skip the setup wizard and provisioning as the user declined them
                ArmLogger.warn(TAG, "User didn't allow work managed device provisioning, continuing setup wizard normally");
                // Setting the skip flag together with clearing the wizard flag records that the
                // user left the wizard, not just finished it.
                ServiceLocator.getSettings().edit().putSkipSetupWizard(true).putSetupWizard(false).apply();
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        ArmLogger.verbose(TAG, "onResume()");

        super.onResume();

        // Runs on every resume, before any routing below.
        ARMApplication.executeCustomInitializers();

        // In wizard mode, resuming does not redirect. The screen stays and waits for a login.
        if (!setupWizard) {
            if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) && hasPermissionsToRequest()) {
                // If permissions to be requested, move to permissions activity
                Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
                // This activity is not finished, so coming back from PermissionsActivity resumes
                // it and runs this routing again.
                startActivity(permissionsIntent);
            } else {
                if (ServiceLocator.getSettings().hasSettings()) {
                    // If settings exist start main activity
                    finish();
                    Intent mainActivityIntent = new Intent(this, MainActivity.class);
                    startActivity(mainActivityIntent);
                } else {
                    // Else wait for the settings to be created
                    buttonBar.setSettingsButtonEnabled(!authenticating);
                    // Registered here and removed in onPause, so settings that appear are only
                    // acted on while this screen is in front. It is registered before the reload
                    // is requested.
                    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
                    ServiceLocator.getSettings().reloadSettings();
                }
            }
        }
    }

    @TargetApi(23)
    private boolean hasPermissionsToRequest() {
        // Automatic granting already failed, requesting manually might loop
        if (ServiceLocator.getSettings().isRuntimePermissionsFailed()) {
            ArmLogger.warn(TAG, "Automatic runtime permissions should have worked but failed, manual granting might go into loop");
            return false;
        }

        // Each of these six permissions is checked in order.
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };

        for (String permission : permissions) {
            // Returns true at the first permission that is denied and for which the system would
            // not show a rationale. That happens when it was never requested or the user chose not
            // to be asked again. Example: CAMERA granted and READ_PHONE_STATE denied without a
            // rationale gives true.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED &&
                    !shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        // Reached when every permission is granted, or when each denied one would show a
        // rationale.
        return false;
    }

    @Override
    protected void onPause() {
        ArmLogger.verbose(TAG, "onPause()");

        super.onPause();

        // Pairs with the registration in onResume, so no settings change is handled while paused.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skipped during a login because authenticationComplete does its own navigation. The
        // isFinishing check stops several rapid changes from starting MainActivity more than once.
        if (ServiceLocator.getSettings().hasSettings() && !authenticating && !isFinishing()) {
            finish();
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void onClick(View aView) {
        // Clicks are ignored while a login is in progress. Only the authenticate button starts
        // one.
        if (!authenticating) {
            if (aView.getId() == R.id.btn_authenticate) {
                // Set before the UI changes and the request, so a second click during the call is
                // ignored.
                authenticating = true;
                ArmLogger.info(TAG, "Authenticating with username \"" + usernameField.getText().toString() + "\"");
                authenticateButton.setEnabled(false);
                authenticateButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                buttonBar.setSettingsButtonEnabled(false);
                // Passes this activity as the callback. The outcome arrives in
                // authenticationComplete.
                ServiceLocator.getAuthenticator().authenticate(this, usernameField.getText().toString(), passwordField.getText().toString());
            }
        }
    }

    @Override
    public void authenticationComplete(ResultCode aResult) {
        // Restores the form for every outcome, re-enabling the button by the same
        // both-fields-filled rule as the text watcher.
        authenticateButton.setEnabled(!TextUtils.isEmpty(usernameField.getText().toString()) && !TextUtils.isEmpty(passwordField.getText().toString()));
        progressBar.setVisibility(View.GONE);
        authenticateButton.setVisibility(View.VISIBLE);
        buttonBar.setSettingsButtonEnabled(true);

        if (aResult == ResultCode.OK) {
            if (setupWizard) {
                // If provisioning is not allowed, just complete setup wizard.
                if (provisioningAllowed) {
                    ArmLogger.debug(TAG, "authenticationComplete(), asking user consent for work managed device provisioning");
                    Intent provisionConsentIntent = new Intent(this, ManagedDeviceConsentActivity.class);
                    provisionConsentIntent.putExtra("title", ServiceLocator.getSettings().getCompanyName());
                    // The consent screen gets the company name as its title. Its answer comes back
                    // as request code 3.
                    startActivityForResult(provisionConsentIntent, 3);
                } else {
                    ArmLogger.debug(TAG, "mIsSetupWizard but provisioning not allowed for some reason, dropping back to setup wizard");
                    // The caller gets RESULT_CANCELED, and the skip flag records that the wizard
                    // should carry on without provisioning.
                    setResult(Activity.RESULT_CANCELED);
                    ServiceLocator.getSettings().edit().putSkipSetupWizard(true).putSetupWizard(false).apply();
                    finish();
                }
            } else {
                // Syncs only when settings already exist; MainActivity is started either way.
                if (ServiceLocator.getSettings().hasSettings()) {
                    Utils.syncClient();
                }

                finish();
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                startActivity(mainActivityIntent);
            }
        } else {
            // Only on failure is authenticating cleared, so the user can try again. On success the
            // activity leaves instead.
            showAuthenticationResult(aResult);
            authenticating = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void showAuthenticationResult(ResultCode aResult) {
        int resId;

        // Chooses the message: OK gives the success text, FAILED gives the failure text, and any
        // other code gives the generic error text.
        if (aResult == ResultCode.OK) {
            resId = R.string.toast_authentication_successful;
        } else if (aResult == ResultCode.FAILED) {
            resId = R.string.toast_authentication_failed;
        } else {
            resId = R.string.toast_authentication_error;
        }

        Toast toast = Toast.makeText(this, getString(resId), Toast.LENGTH_LONG);
        toast.show();

        // The error label and error backgrounds appear only for FAILED. Any other result resets
        // both fields to a white background.
        errorView.setVisibility(aResult == ResultCode.FAILED ? View.VISIBLE : View.GONE);
        if (aResult == ResultCode.FAILED) {
            passwordField.setBackgroundResource(R.drawable.edittext_error);
            usernameField.setBackgroundResource(R.drawable.edittext_error);
        } else {
            passwordField.setBackgroundColor(Color.WHITE);
            usernameField.setBackgroundColor(Color.WHITE);
        }
    }
}
