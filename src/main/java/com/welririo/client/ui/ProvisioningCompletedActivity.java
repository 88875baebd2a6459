package com.welririo.client.ui;

import android.app.Activity;
import android.os.Bundle;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.common.log.ArmLogger;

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
        ArmLogger.info("ProvisioningCompletedActivity", "onCreate(), received provisioning successful intent -> launching relevant activity");

        // The receiver opens the next screen only for a device or profile owner. finish() runs
        // either way, so this activity never stays visible.
        AdminReceiver launcher = new AdminReceiver();
        launcher.onProfileProvisioningComplete(this, getIntent());
        finish();
    }
}
