/*
 * Shows the data collection consent screen in one of two modes, chosen from the stored consent
 * flag. In request mode, the Continue button is enabled only while the consent box is checked, and
 * it stores consent and closes. In view mode, the checkbox is hidden and the button only closes.
 * The three view fields are looked up once in onCreate and then configured by whichever mode
 * method runs.
 */
package com.welririo.client.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;

public class DataCollectionActivity extends FragmentActivity {

    private Button actionButton;
    private CheckBox consentCheckBox;
    private TextView contentHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_collection);

        consentCheckBox = findViewById(R.id.checkbox_data_collection_consent);
        actionButton = findViewById(R.id.btn_ok);
        contentHeader = findViewById(R.id.data_collection_content_header);

        // The mode is chosen only once, at creation, so accepting consent here does not switch an
        // open screen to view mode.
        final boolean dataCollectionAccepted = ServiceLocator.getSettings().isDataCollectionAccepted();
        if (dataCollectionAccepted) {
            showViewMode();
        } else {
            showRequestMode();
        }
    }

    private void onConsentChanged(CompoundButton button, boolean isChecked) {
        // Keeps the button's enabled state in step with the consent box while the screen is in
        // request mode.
        actionButton.setEnabled(isChecked);
    }

    private void onContinueClick(View v) {
        // This is reachable only from request mode, where the button is enabled only after the box
        // is checked.
        ServiceLocator.getSettings().edit()
                .putDataCollectionConsent(true)
                .apply();
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void showRequestMode() {
        contentHeader.setText(R.string.data_collection_content_header_request);
        consentCheckBox.setVisibility(View.VISIBLE);
        consentCheckBox.setOnCheckedChangeListener(this::onConsentChanged);
        actionButton.setText(R.string.btn_continue);
        // The button starts enabled only if the box is already checked; from then on,
        // onConsentChanged keeps them in step.
        actionButton.setEnabled(consentCheckBox.isChecked());
        actionButton.setOnClickListener(this::onContinueClick);
    }

    private void showViewMode() {
        contentHeader.setText(R.string.data_collection_content_header_view);
        consentCheckBox.setVisibility(View.GONE);
        // Removing the listener stops the hidden box from changing the button's enabled state in
        // view mode.
        consentCheckBox.setOnCheckedChangeListener(null);
        actionButton.setText(R.string.btn_close);
        // In view mode the button closes the screen without writing to settings.
        actionButton.setOnClickListener(this::onCloseClick);
    }
}
