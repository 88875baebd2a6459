package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;

import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;
import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    private ManagementServerStandIn server;
    private AuthenticationActivity activity;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        // granted, so the screen does not move on to the permissions screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        server = new ManagementServerStandIn("alice", "secret").start();
        server.deviceAdminNeeded = false;
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int aField, String aText) {
        ((EditText) activity.findViewById(aField)).setText(aText);
    }

    @Test
    public void authenticateStaysDisabledWhileAFieldIsEmpty() {
        View authenticate = activity.findViewById(R.id.btn_authenticate);
        assertFalse(authenticate.isEnabled());
        type(R.id.et_username, "alice");
        assertFalse(authenticate.isEnabled());
        type(R.id.et_password, "secret");
        assertTrue(authenticate.isEnabled());
        type(R.id.et_username, "");
        assertFalse(authenticate.isEnabled());
    }

    @Test
    public void goodLoginEnrolsAndOpensTheMainScreen() throws Exception {
        type(R.id.et_username, "alice");
        type(R.id.et_password, "secret");
        activity.findViewById(R.id.btn_authenticate).performClick();
        CoreTestSupport.await(activity::isFinishing);

        assertEquals(server.instanceGuid, ServiceLocator.getSettings().getServerGuid());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badLoginShowsTheError() throws Exception {
        type(R.id.et_username, "alice");
        type(R.id.et_password, "wrong");
        activity.findViewById(R.id.btn_authenticate).performClick();
        View error = activity.findViewById(R.id.tv_authentication_error);
        CoreTestSupport.await(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.toast_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_authenticate).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
