/*
 * Shows a passcode field under a title taken from the intent. On button press it compares the
 * input with a code generated from the stored client GUID using a length argument of 6, returning
 * RESULT_OK on a match and -2 otherwise.
 */
package com.welririo.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

public class SecurityCodeDialogActivity extends FragmentActivity {
    private EditText passcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_code_dialog);
        passcodeField = (EditText) findViewById(R.id.et_passcode);

        Intent incomingIntent = getIntent();
        // A missing title extra throws during creation instead of showing an empty header.
        if (!incomingIntent.hasExtra("title")) {
            throw new IllegalArgumentException("Title must be passed in intent extra!");
        }
        TextView tvTitle = (TextView) findViewById(R.id.tv_security_code_title);
        tvTitle.setText(incomingIntent.getStringExtra("title"));
    }

    public void onButtonClick(View view) {
        String guid = ServiceLocator.getSettings().getClientGuid();
        String expectedCode = Utils.generateSecurityCode(guid, 6);

        // The comparison ignores case, so letters typed in either case match.
        if (expectedCode.equalsIgnoreCase(passcodeField.getText().toString())) {
            this.setResult(Activity.RESULT_OK);
        } else {
            // RESULT_OK is -1 and RESULT_CANCELED is 0, so -2 marks a wrong code as distinct from
            // a cancel.
            this.setResult(-2);
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
