/*
 * Shows the same confirmation screen as the config-file variant, but for file deployments that are
 * waiting for all-files access. The OK button cancels notification 170 and opens this app's
 * all-files-access settings page. onResume, once the permission is held, asks the file deployer to
 * process its incomplete deployments and then closes. Back and cancel only close the screen, so
 * nothing is stored and the notification remains.
 */
package com.welririo.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

/**
 * <p>
 * Activity for manually getting file permissions for deploying files.
 */
public class ConfirmFilePermissionActivity extends FragmentActivity {

    private static final String LOG_TAG = "ConfirmFilePermissionActivity";

    @Override
    public void onBackPressed()
    {
        // Unlike the config-file screen, back stores nothing and leaves notification 170 showing.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArmLogger.debug(LOG_TAG, "onCreate()");
        setContentView(R.layout.activity_confirmation);

        TextView title = findViewById(R.id.confirmation_title);
        title.setText(R.string.dialog_file_permission_required_title);

        TextView summary = findViewById(R.id.confirmation_summary);
        // Only this summary text differs from the config-file screen.
        summary.setText(R.string.dialog_file_permission_required_body);

        TextView message = findViewById(R.id.confirmation_content);
        message.setVisibility(View.GONE);
    }

    public void onButtonClick(View v)
    {
        if (v.getId()==R.id.btn_ok) {
            try {
                // Notification 170 is cancelled before settings open. cancel() cancels it too, so
                // a failed launch cancels it twice.
                ServiceLocator.getNotificationPublisher().cancelNotification(170);
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // Scopes the settings page to this app's package.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (SecurityException e) {
                // Only a SecurityException is caught here. The error is logged and the
                // notification is cancelled through cancel(), but the screen stays open.
                ArmLogger.error(LOG_TAG, e, "Error when showing file permission dialog");

                // No permission to show settings
                cancel(true);
            }
        }
        else if (v.getId()==R.id.btn_cancel) {
            // Cancel closes without cancelling notification 170.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This also runs on the first resume, so if access is already granted, deployments are
        // processed and the screen closes without any click.
        if (Environment.isExternalStorageManager()) {
            ArmLogger.info(LOG_TAG, "Got all files permission, processing file deployments waiting for permission");
            // Deployments held back for lack of the permission are resumed before this screen
            // finishes.
            ServiceLocator.getFileDeployer().processIncompleteDeployments();
            finish();
        }
    }

    private void cancel(boolean error)
    {
        ArmLogger.debug(LOG_TAG, "cancel(), error=" + error);
        // The error flag only affects the log line.
        ServiceLocator.getNotificationPublisher().cancelNotification(170);
    }
}
