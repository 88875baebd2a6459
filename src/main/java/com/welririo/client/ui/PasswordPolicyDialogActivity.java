/*
 * Shows a non-cancelable dialog explaining the password policy. On OK it opens the system screen
 * for setting a new password in a new task and closes itself. The device password action is the
 * default; on Nougat and later, resolvePasswordAction may switch to the parent-profile password
 * action based on the management mode and a password_target extra.
 */
package com.welririo.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Utils;
import com.welririo.client.v2.R;

public class PasswordPolicyDialogActivity extends Activity {
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        Intent startIntent = getIntent();
        // Below Nougat the default action is kept and the password_target extra is not consulted.
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.NOUGAT))
            action = resolvePasswordAction(startIntent);

        final String activityIntentAction = action;
        // Use alert dialog for showing simple message to user.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_password_policy_title);
        builder.setMessage(R.string.dialog_password_policy_contents);
        // With cancel disabled, OK is the only way to leave the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog activity will be closed after the 'Set password' settings activity
                // is opened.
                Intent newPasswordIntent = new Intent(activityIntentAction);
                // NEW_TASK starts the settings screen in its own task, since this activity
                // finishes right afterwards.
                newPasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(newPasswordIntent);
                finish();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the destroyed activity.
        alertDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String resolvePasswordAction(Intent startIntent) {
        String action;
        String passwordTarget = startIntent.getStringExtra("password_target");

        // The parent-profile action is chosen only when all three conditions hold: the API level
        // is above Marshmallow, the app is profile owner, and the password_target scope is not
        // PROFILE. For example, a profile owner with target PROFILE gets the plain action, while
        // any other target gets the parent-profile one.
        if (!ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.MARSHMALLOW) && Utils.getOwnerType(this).equals(com.welririo.common.Constants.ManagementMode.PROFILE_OWNER) && !com.welririo.common.Constants.ScopeType.fromValue(passwordTarget).equals(com.welririo.common.Constants.ScopeType.PROFILE)) {
            action = DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD;
        } else {
            action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        }

        return action;
    }
}
