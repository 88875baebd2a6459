package com.welririo.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.v2.R;

import f8.ActivityTracker;
import f8.LauncherService;
import g8.Logger;
import t7.BaseActivity;

/**
 * <p>
 * Activity for manually getting file permissions for deploying files.
 */
public class ConfirmFilePermissionActivity extends BaseActivity {

    private static final String LOG_TAG = "ConfirmFilePermissionActivity";

    @Override
    public void onBackPressed()
    {
        // Unlike the config file screen, back closes without reporting or storing anything.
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

        Logger.d(LOG_TAG, "onCreate()");
        setContentView(R.layout.activity_confirmation);

        TextView title = findViewById(R.id.confirmation_title);
        title.setText(R.string.dialog_file_permission_required_title);

        TextView summary = findViewById(R.id.confirmation_summary);
        summary.setText(R.string.dialog_file_permission_required_body);

        TextView message = findViewById(R.id.confirmation_content);
        message.setVisibility(View.GONE);
    }

    public void onButtonClick(View v)
    {
        if (v.getId()==R.id.btn_ok) {
            try {
                // Status 170 is reported before settings open. cancel() reports the same code, so
                // a failed launch reports it twice.
                LauncherService.getStatusReporter().report(170);
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The package URI opens the all-files access screen for this app only.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (SecurityException e) {
                Logger.e(LOG_TAG, e, "Error when showing file permission dialog");

                // No permission to show settings
                cancel(true);
            }
        }
        else if (v.getId()==R.id.btn_cancel) {
            // Cancel closes without processing the deployments that wait for this permission.
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityTracker.track(this);

        // Deployments held back for the permission run only once access is seen on return from
        // settings. Otherwise the screen stays open for another try or cancel.
        if (Environment.isExternalStorageManager()) {
            Logger.i(LOG_TAG, "Got all files permission, processing file deployments waiting for permission");
            LauncherService.getDeploymentManager().processPending();
            finish();
        }
    }

    private void cancel(boolean error)
    {
        Logger.d(LOG_TAG, "cancel(), error=" + error);
        LauncherService.getStatusReporter().report(170);
    }
}
