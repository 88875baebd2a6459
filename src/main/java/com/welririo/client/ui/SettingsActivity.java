/*
 * Hosts SettingsFragment inside this layout's settings container.
 */
package com.welririo.client.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welririo.client.v2.R;

public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The framework fragment manager is used here, not the support one.
        getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
    }
}
