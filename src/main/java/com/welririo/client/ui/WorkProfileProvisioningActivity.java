/*
 * Shows a screen with a single button that starts managed work profile provisioning, with this
 * app's admin receiver as the admin component. The screen stays open after provisioning is
 * launched, and nothing in this activity reacts to the result.
 */
package com.welririo.client.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.log.ArmLogger;

/**
 * <p>
 *     Launcher activity for separate work profile provisioning.
 * </p>
 */
public class WorkProfileProvisioningActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The log tag does not match the class name, so log searches must use this tag.
        ArmLogger.debug("WorkProfilePromptActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_profile_provisioning);

        findViewById(R.id.btn_create_profile).setOnClickListener(this::onCreateProfileClick);
    }

    private void onCreateProfileClick(View v)
    {
        // The result is ignored, and this screen stays open afterwards.
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        // Names this app's admin receiver as the admin component for the new work profile.
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, AdminReceiver.getAdminComponent(this));
        // Request code 1 is used here, and no result handling is defined in this activity.
        startActivityForResult(intent, 1);
    }

}
