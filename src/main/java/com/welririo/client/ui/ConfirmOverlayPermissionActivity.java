/*
 * Asks the user for permission to draw over other apps. The allow button opens the system overlay
 * settings through an activity-result launcher. When the result arrives, a grant shows a toast,
 * reports status 180, notifies the overlay handler and finishes; a refusal shows a failure toast
 * and keeps the screen open. onResume runs the same grant steps when the permission is already
 * held and the activity is not finishing, which also covers a grant that did not come through the
 * launcher.
 */
package com.welririo.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.welririo.client.v2.R;

import f8.LauncherService;
import t7.BaseActivity;
import x7.ConfirmOverlayPermissionBinding;

/**
 * <p>
 *     Activity used for requesting the overlay permission from user.
 * </p>
 */
public class ConfirmOverlayPermissionActivity extends BaseActivity {

    /**
     * Set in onCreate and gives access to the allow and cancel buttons.
     */
    private ConfirmOverlayPermissionBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ConfirmOverlayPermissionBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        // Registration happens in onCreate because AndroidX requires result launchers to be
        // registered before the activity is started.
        ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onOverlayPermissionResult
        );

        // The click lambda captures this one launcher, so every tap reuses the same registration.
        mBinding.allowButton.setOnClickListener(v -> openOverlaySettings(settingsLauncher, v));
        mBinding.cancelButton.setOnClickListener(this::onCancelClick);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check on resume whether the overlay permission is granted, unless the result callback,
        // which runs first, has already handled the grant and finished the activity
        if (Settings.canDrawOverlays(this) && !isFinishing()) {
            // These are the same grant steps as in onOverlayPermissionResult: toast, status
            // report, handler notification, then finish.
            Toast.makeText(this, R.string.overlay_permission_request_successful, Toast.LENGTH_SHORT).show();
            LauncherService.getStatusReporter().report(180);
            LauncherService.getOverlayHandler().handleGranted();
            finish();
        }
    }

    /**
     * The result code is not read; only Settings.canDrawOverlays decides the outcome.
     */
    private void onOverlayPermissionResult(ActivityResult result) {
        if (Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.overlay_permission_request_successful, Toast.LENGTH_SHORT).show();
            LauncherService.getStatusReporter().report(180);
            LauncherService.getOverlayHandler().handleGranted();
            finish();
        } else {
            // The screen stays open so the user can try again or cancel.
            Toast.makeText(this, R.string.overlay_permission_request_unsuccessful, Toast.LENGTH_SHORT).show();
        }
    }

    private void openOverlaySettings(ActivityResultLauncher<Intent> launcher, View v) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Launching through the launcher sends the return from settings to
        // onOverlayPermissionResult.
        launcher.launch(intent);
    }

    private void onCancelClick(View v) {
        // Cancel closes without reporting anything or notifying the overlay handler.
        finish();
    }
}
