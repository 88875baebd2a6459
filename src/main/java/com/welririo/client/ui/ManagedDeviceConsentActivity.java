/*
 * Shows a consent message built from a required title extra and returns one of three results. OK
 * with the box checked gives RESULT_OK, OK with the box unchecked gives RESULT_CANCELED + 1, and
 * any other button gives RESULT_CANCELED.
 */
package com.welririo.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welririo.client.v2.R;

/**
 * This activity shows consent dialog for managed device (device owner) setup.
 */
public class ManagedDeviceConsentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_managed_device_consent);

        Intent incomingIntent = getIntent();
        // A missing title extra throws during creation instead of showing an incomplete message.
        if (!incomingIntent.hasExtra("title")) {
            throw new IllegalArgumentException("Title must be passed in intent extra!");
        }

        TextView tvMessage = (TextView) findViewById(R.id.tv_device_owner_consent);
        tvMessage.setText(getString(R.string.dialog_managed_device_consent_title, incomingIntent.getStringExtra("title")));
    }

    public void onButtonClick(View view) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox_consent);
        if (view.getId() == R.id.btn_ok) {
            if (checkBox.isChecked()) {
                this.setResult(RESULT_OK);
            } else {
                // RESULT_CANCELED is 0, so this returns 1, which lets the caller tell an unchecked
                // OK apart from a cancel.
                this.setResult(RESULT_CANCELED + 1);
            }
        } else {
            this.setResult(RESULT_CANCELED);
        }

        finish();
    }

    public void onCheckBoxClicked(View checkBox) {
        boolean isChecked = ((CheckBox)checkBox).isChecked();
        if (checkBox.getId() == R.id.checkbox_consent) {
            Button okButton = (Button) findViewById(R.id.btn_ok);
            // The OK button's enabled state follows the consent checkbox on each click.
            okButton.setEnabled(isChecked);
        }
    }
}
