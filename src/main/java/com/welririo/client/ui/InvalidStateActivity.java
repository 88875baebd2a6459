/*
 * Shows an invalid-state screen whose button bar has settings enabled and sync disabled.
 */
package com.welririo.client.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.welririo.client.ui.views.ButtonBar;
import com.welririo.client.v2.R;

public class InvalidStateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_state);

        ButtonBar buttonBar = findViewById(R.id.button_bar);
        buttonBar.setSettingsButtonEnabled(true);
        buttonBar.setSyncButtonEnabled(false);

        TextView messageBodyTextView = findViewById(R.id.invalid_state_message_body);
        String messageBody = getIntent().getStringExtra("message");

        // The layout's own body text stays when the "message" extra is missing or empty, or when
        // the layout has no body view.
        if(messageBodyTextView != null && !TextUtils.isEmpty(messageBody)) {
            messageBodyTextView.setText(messageBody);
        }
    }
}
