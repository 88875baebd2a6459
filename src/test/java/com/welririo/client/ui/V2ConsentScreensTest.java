package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent screens and the invalid state screen of the newer build. */
@RunWith(RobolectricTestRunner.class)
public class V2ConsentScreensTest {

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
    }

    @Test
    public void dataCollectionConsentIsAskedOnceThenShownReadOnly() {
        DataCollectionActivity activity = Robolectric.buildActivity(DataCollectionActivity.class).setup().get();
        Button button = activity.findViewById(R.id.btn_ok);
        assertFalse(button.isEnabled());
        ((CheckBox) activity.findViewById(R.id.checkbox_data_collection_consent)).setChecked(true);
        button.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ServiceLocator.getSettings().isDataCollectionAccepted());

        activity = Robolectric.buildActivity(DataCollectionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.btn_close), ((Button) activity.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals(activity.getString(R.string.data_collection_content_header_view),
                ((TextView) activity.findViewById(R.id.data_collection_content_header)).getText().toString());
    }

    @Test
    public void privacyPolicyIsAcceptedWithTheCheckbox() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(activity.getString(R.string.privacy_policy_content_request),
                ((TextView) activity.findViewById(R.id.privacy_policy_content)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.checkbox_data_collection_consent)).setChecked(true);
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ServiceLocator.getSettings().isPrivacyPolicyAccepted());
    }

    @Test
    public void invalidStateShowsTheMessageWithOnlySettingsEnabled() {
        InvalidStateActivity activity = Robolectric.buildActivity(InvalidStateActivity.class,
                new Intent().putExtra("message", "Enrolment was removed")).setup().get();
        assertEquals("Enrolment was removed", ((TextView) activity.findViewById(R.id.invalid_state_message_body)).getText().toString());
        assertFalse(activity.findViewById(R.id.btn_sync).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_settings).isEnabled());
    }
}
