package com.welririo.client.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MessageParser;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the activity which is responsible of displaying configuration information to
 * the user before asking for settings to be installed.
 */
public class SettingsLoaderActivity extends Activity {
    /**
     * This stays null when the URI could not be read or parsed. In that case OK only closes the
     * activity.
     */
    private SettingsMessage configuration;

    /* Lifecycle callbacks */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArmLogger.verbose("SettingsLoaderActivity", "onCreate");

        setContentView(R.layout.dialog_load_settings);
        TextView tvMessage = findViewById(R.id.tv_message);

        // Start read operation.
        configuration = loadConfiguration(getIntent().getData());

        // process() runs before the site identifier is read for the confirmation text. A
        // MissingItemException shows the error message instead.
        if (configuration != null) {
            // Display configuration response to the user given okay.
            try {
                configuration.process();
                tvMessage.setText(getString(R.string.dialog_settings_loader_message_confirmation, configuration.getSiteIdentifier()));
            } catch (MissingItemException e) {
                // Configuration could not be processed
                configuration = null;
                tvMessage.setText(R.string.dialog_settings_loader_message_error);
            }
        } else {
            // Configuration not parsed
            tvMessage.setText(R.string.dialog_settings_loader_message_error);
        }
    }

    /* Internal methods */

    /**
     * Read configuration contained in the given URI and create a new settings message.
     *
     * @param uri URI pointing to the configuration message
     * @return parsed settings or {@code null} if file could not be parsed
     */
    private SettingsMessage loadConfiguration(Uri uri) {
        SettingsMessage configuration = null;
        MessageParser messageFactory = ServiceLocator.getMessageParser();

        // A FileNotFoundException from openInputStream is an IOException, so an unreadable URI
        // gives null rather than a crash.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            MessageNode root = messageFactory.parse(in);

            // A null root from the parser also leaves the result null.
            if (root != null) {
                configuration = new SettingsMessage(root);
            }
        } catch (IOException e) {
            ArmLogger.warn("SettingsLoaderActivity", e, "Failed to read configuration");
        }

        return configuration;
    }

    /**
     * This callback is registered with the dialog window buttons.
     *
     * @param v the view receiving the click
     */
    public void onButtonClick(View v) {
        // Only btn_ok applies the settings. Every click, on any button, closes the activity.
        switch(v.getId()) {
            case R.id.btn_ok:
                if (configuration != null) {
                    ServiceLocator.getSettings().saveSettings(configuration);
                }

                break;
        }

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
