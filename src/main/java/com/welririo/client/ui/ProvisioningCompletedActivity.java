package com.welririo.client.ui;

import android.app.Activity;
import android.os.Bundle;

import g8.Logger;

import q7.ProvisioningLauncher;

/**
 * <p>
 *     This activity is launched after the agent is successfully provisioned. The
 *     activity 'closes' itself by launching a relevant activity.
 * </p>
 */
public class ProvisioningCompletedActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.i("ProvisioningCompletedActivity", "onCreate(), received provisioning successful intent -> launching relevant activity");

        ProvisioningLauncher launcher = new ProvisioningLauncher(this);
        // The next screen opens only when handleIntent returns true. finish() runs either way, so
        // this activity never stays visible.
        if (launcher.handleIntent(getIntent())) {
            startActivity(launcher.createLaunchIntent());
        }
        finish();
    }
}
