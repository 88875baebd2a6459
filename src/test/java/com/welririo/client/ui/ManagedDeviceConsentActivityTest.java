package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welririo.client.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device-owner consent that the login screen asks for under the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class ManagedDeviceConsentActivityTest {

    private ManagedDeviceConsentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManagedDeviceConsentActivity.class).putExtra("title", "Acme");
        return Robolectric.buildActivity(ManagedDeviceConsentActivity.class, intent).setup().get();
    }

    @Test
    public void okNeedsTheConsentAndReturnsIt() {
        ManagedDeviceConsentActivity activity = open();
        assertEquals(activity.getString(R.string.dialog_managed_device_consent_title, "Acme"),
                ((TextView) activity.findViewById(R.id.tv_device_owner_consent)).getText().toString());
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());

        activity.findViewById(R.id.checkbox_consent).performClick();
        assertTrue(activity.findViewById(R.id.btn_ok).isEnabled());
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDeclines() {
        ManagedDeviceConsentActivity activity = open();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
