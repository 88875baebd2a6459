package com.welririo.client.ui;

import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.welririo.client.v2.R;

import g8.Logger;
import q7.CreateProfileContract;
import t7.BaseActivity;

/**
 * <p>
 *     Launcher activity for separate work profile provisioning.
 * </p>
 */
public class WorkProfileProvisioningActivity extends BaseActivity {

    /**
     * Registered as a field initialiser, so it happens before the activity starts, as the result
     * API requires.
     */
    ActivityResultLauncher<Void> launcher = registerForActivityResult(new CreateProfileContract(), WorkProfileProvisioningActivity::onProfileResult);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.d("WorkProfilePromptActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_profile_provisioning);

        findViewById(R.id.btn_create_profile).setOnClickListener(this::onCreateProfileClick);
    }

    private void onCreateProfileClick(View v)
    {
        // The contract takes no input, hence null. The result is ignored, and this screen stays
        // open afterwards.
        launcher.launch(null);
    }

    private static void onProfileResult(Boolean success)
    {
    }

}
