package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The confirmation of a server operation, opened from its notification. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ConfirmationActivity openNotification(int aId) {
        Intent intent = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(aId).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String text(ConfirmationActivity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    @Test
    public void confirmedInstallIsBroadcast() {
        ServiceLocator.getNotificationHandler().showApplicationInstallNotification("Maps", "Needed for work", "d-1", AppSource.PLAYSTORE);
        ConfirmationActivity activity = openNotification("d-1".hashCode());

        assertEquals(activity.getString(R.string.title_install_confirmation), text(activity, R.id.confirmation_title));
        assertEquals(activity.getString(R.string.summary_install_confirmation, "Maps", activity.getString(R.string.summary_install_confirmation_playstore)),
                text(activity, R.id.confirmation_summary));
        assertEquals(activity.getString(R.string.content_install_confirmation, "Needed for work"), text(activity, R.id.confirmation_content));
        assertEquals("com.welririo.client.systemservices.applications.INSTALL_DIALOG_SHOWN", lastBroadcast().getAction());

        activity.findViewById(R.id.btn_ok).performClick();
        Intent answer = lastBroadcast();
        assertEquals("com.welririo.client.OPERATION_CONFIRMED", answer.getAction());
        assertEquals("d-1", answer.getStringExtra("identifier"));
        assertEquals("app_install", answer.getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedUnenrolmentIsBroadcast() {
        ServiceLocator.getNotificationHandler().showUnenrollmentNotification();
        ConfirmationActivity activity = openNotification(70);
        assertEquals(activity.getString(R.string.dialog_unenroll_title), text(activity, R.id.confirmation_title));

        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals("com.welririo.client.OPERATION_DECLINED", lastBroadcast().getAction());
        assertEquals("undeployment", lastBroadcast().getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uninstallDialogClosesWhenTheInstallTimesOut() {
        ServiceLocator.getNotificationHandler().showApplicationUninstallNotification("Maps", "d-2");
        ConfirmationActivity activity = openNotification("d-2".hashCode());
        assertEquals(activity.getString(R.string.summary_uninstall_confirmation, "Maps"), text(activity, R.id.confirmation_summary));

        app.sendBroadcast(new Intent("com.welririo.client.systemservices.applications.INSTALL_TIMED_OUT")
                .putExtra("identifier", "d-2").putExtra("type", "app_uninstall"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
