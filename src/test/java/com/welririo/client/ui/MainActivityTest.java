package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

/** The status screen of an enrolled device owner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final long LAST = 1_700_000_000_000L;
    private static final long NEXT = LAST + 3_600_000L;
    private static final long NEXT_END = NEXT + 600_000L;

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(AdminReceiver.getAdminComponent(app));
        JobManager.create(app).cancelAll();
        ServiceLocator.getSettings().edit().putServerGuid("0123abcd-0000-0000-0000-000000000001").putLastConnection(Long.valueOf(LAST)).putLastConnectionOk(true)
                .putNextConnection(NEXT).putNextConnectionEnd(NEXT_END).putCompanyName("Acme").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int aId) {
        return ((TextView) activity.findViewById(aId)).getText().toString();
    }

    private int iconColor() {
        return ((GradientDrawable) ((ImageView) activity.findViewById(R.id.iv_title_icon)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void statusAndConnectionTimesFollowTheSettings() {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        assertEquals(activity.getString(R.string.status_connected), text(R.id.tv_title_text));
        assertEquals("Acme", text(R.id.tv_title_summary));
        assertEquals(format.format(new Date(LAST)), text(R.id.tv_last_connection));
        assertEquals(format.format(new Date(NEXT)), text(R.id.tv_next_connection_start));
        assertEquals(format.format(new Date(NEXT_END)), text(R.id.tv_next_connection_end));
        int connectedColor = iconColor();

        ServiceLocator.getSettings().edit().putLastConnectionOk(false).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_connection_failed), text(R.id.tv_title_text));
        assertEquals(format.format(new Date(LAST)) + " " + activity.getString(R.string.suffix_failed), text(R.id.tv_last_connection));
        assertFalse(connectedColor == iconColor());

        ServiceLocator.getSettings().edit().putSyncing(true).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.status_syncing), text(R.id.tv_title_text));
        assertFalse(activity.findViewById(R.id.btn_sync).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_settings).isEnabled());
    }

    @Test
    public void syncRunsACheckInAndSettingsOpensTheSettings() {
        activity.findViewById(R.id.btn_sync).performClick();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").size());

        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
