package com.welririo.client.ui;

import android.os.Bundle;

import com.welririo.client.v2.R;

import t7.BaseActivity;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // replace keeps a single SettingsFragment in the container, also when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }
}
