package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;

import com.welririo.client.v2.R;
import com.welririo.common.Constants.ScopeType;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyDialogActivityTest {

    @Test
    public void okOpensTheNewPasswordScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator.getNotificationHandler().showPasswordChangeNotification(ScopeType.DEVICE);
        Intent intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(80).contentIntent).getSavedIntent();
        PasswordPolicyDialogActivity activity = Robolectric.buildActivity(PasswordPolicyDialogActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_password_policy_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
