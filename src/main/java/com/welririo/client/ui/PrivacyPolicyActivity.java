/*
 * Shows the privacy policy in one of two modes, chosen from the stored acceptance flag. In request
 * mode, the policy text has clickable links, a consent box is shown, and the Continue button is
 * enabled only while the box is checked. Continue stores acceptance and closes. In view mode, the
 * box is hidden and the button only closes. The view fields are looked up once in onCreate and
 * then configured by whichever mode method runs.
 */
package com.welririo.client.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;

public class PrivacyPolicyActivity extends FragmentActivity {

    private Button actionButton;
    private CheckBox consentCheckBox;
    private TextView policyText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        actionButton = findViewById(R.id.btn_ok);
        policyText = findViewById(R.id.privacy_policy_content);
        // The consent box reuses the data collection consent checkbox id.
        consentCheckBox = findViewById(R.id.checkbox_data_collection_consent);

        // The mode is decided only at creation, so accepting here does not switch an open screen
        // to view mode.
        final boolean privacyPolicyAccepted = ServiceLocator.getSettings().isPrivacyPolicyAccepted();
        if (privacyPolicyAccepted) {
            showViewMode();
        } else {
            showRequestMode();
        }
    }

    private void onConsentChanged(CompoundButton button, boolean isChecked) {
        actionButton.setEnabled(isChecked);
    }

    private void onAcceptClick(View v) {
        // This is reachable only from request mode, where the button is enabled only once the box
        // is checked.
        ServiceLocator.getSettings().edit()
                .putPrivacyPolicyAccepted(true)
                .apply();
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void showRequestMode() {
        policyText.setText(R.string.privacy_policy_content_request);
        // LinkMovementMethod makes links in the policy text respond to taps; both modes set it.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        consentCheckBox.setVisibility(View.VISIBLE);
        consentCheckBox.setOnCheckedChangeListener(this::onConsentChanged);
        actionButton.setText(R.string.btn_continue);
        // The button starts enabled only if the box is already checked; onConsentChanged keeps
        // them in step afterwards.
        actionButton.setEnabled(consentCheckBox.isChecked());
        actionButton.setOnClickListener(this::onAcceptClick);
    }

    private void showViewMode() {
        policyText.setText(R.string.privacy_policy_content_view);
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        consentCheckBox.setVisibility(View.GONE);
        // Clearing the listener stops the hidden box from changing the button in view mode.
        consentCheckBox.setOnCheckedChangeListener(null);
        actionButton.setText(R.string.btn_close);
        actionButton.setOnClickListener(this::onCloseClick);
    }
}
