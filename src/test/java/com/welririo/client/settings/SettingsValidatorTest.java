package com.welririo.client.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsValidatorTest {

    @Test
    public void refusesIntervalsBelowTheirMinimumAndMalformedGuids() {
        assertFalse(SettingsValidator.isValidLongSetting("query_interval_minutes", 14));
        assertTrue(SettingsValidator.isValidLongSetting("query_interval_minutes", 15));
        assertFalse(SettingsValidator.isValidStringSetting("server_guid", "not-a-guid"));
        assertTrue(SettingsValidator.isValidStringSetting("server_guid", "0123ABCD-0000-0000-0000-000000000000"));
        assertTrue(SettingsValidator.isValidStringSetting("any_other_key", "anything"));
    }
}
