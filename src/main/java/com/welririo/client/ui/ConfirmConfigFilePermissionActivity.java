/*
 * Shows a confirmation screen asking for all-files access so a configuration file can be read, and
 * opens the system settings page where the user grants it. onCreate fills the shared confirmation
 * layout with the config-file texts. onButtonClick either launches settings or records a refusal.
 * onResume closes the screen once the permission is held, whether it was granted before the screen
 * opened or while the user was in settings. The back button, the cancel button and a failed
 * settings launch all go through cancel(), which stores in settings that config file access was
 * denied.
 */
package com.welririo.client.ui;

import android.content.ActivityNotFoundException;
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
 * Asks the user for all files access so that the configuration file can be read.
 * </p>
 */
public class ConfirmConfigFilePermissionActivity extends FragmentActivity {

    /**
     * Tag passed to every ArmLogger call in this activity.
     */
    private static final String LOG_TAG = "ConfirmConfigFilePermissionActivity";

    @Override
    public void onBackPressed()
    {
        // Back is treated like the cancel button: the refusal is stored before the screen closes.
        cancel(false);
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
        // The layout is shared with ConfirmFilePermissionActivity, so only the title and summary
        // texts set below tell the two screens apart.
        setContentView(R.layout.activity_confirmation);

        TextView title = findViewById(R.id.confirmation_title);
        title.setText(R.string.dialog_file_permission_required_title);

        TextView summary = findViewById(R.id.confirmation_summary);
        summary.setText(R.string.dialog_config_file_permission_required_body);

        TextView message = findViewById(R.id.confirmation_content);
        // The content line is unused here because the title and summary carry the whole message.
        message.setVisibility(View.GONE);
    }

    /**
     * Handles both buttons of the confirmation layout by view id; clicks on any other view do
     * nothing.
     */
    public void onButtonClick(View v)
    {
        if (v.getId()==R.id.btn_ok) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The package URI limits the settings page to this app's own entry rather than the
                // list of all apps.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (SecurityException | ActivityNotFoundException e) {
                // Settings could not be opened, because of a SecurityException or because no
                // activity handles the action, so the refusal is stored. The screen is not
                // finished on this path.
                ArmLogger.error(LOG_TAG, e, "Error when showing file permission dialog");

                // No access to settings for config access
                cancel(true);
            }
        }
        else if (v.getId()==R.id.btn_cancel) {
            // Cancel stores the refusal and then closes, the same as back.
            cancel(false);
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This check runs on every resume, including the first one after onCreate, so a screen
        // opened while access is already granted closes at once.
        if (Environment.isExternalStorageManager()) {
            ArmLogger.info(LOG_TAG, "Got all files permission, trying to read configuration file");
            finish();
        }
    }

    /**
     * The error flag only changes the log line; both callers store the same access-denied setting.
     */
    private void cancel(boolean error)
    {
        ArmLogger.debug(LOG_TAG, "cancel(), error=" + error);
        ServiceLocator.getSettings().edit()
                               .putConfigFileAccessDenied(true)
                               .apply();
    }

}
