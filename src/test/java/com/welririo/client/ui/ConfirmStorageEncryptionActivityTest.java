package com.welririo.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.TextView;

import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The storage encryption request of a policy deployment, opened from its notification. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmStorageEncryptionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;
    private ConfirmStorageEncryptionActivity activity;

    @Before
    public void setUp() {
        DeploymentRecord record = new DeploymentRecord();
        record.setGuid("enc-1");
        record.setDeploymentId(7L);
        record.setType(PolicyType.STORAGE_ENCRYPTION);
        record.setDeploymentType(DeploymentAction.DEPLOYMENT);
        record.setStatus(PolicyStatus.IN_PROGRESS);
        record.setCurrentStatusReported(true);
        AppStore store = DatabaseFactory.createDeploymentDatabase(app);
        store.saveItem(record);
        store.close();
        notificationManager = app.getSystemService(NotificationManager.class);
        ServiceLocator.getNotificationHandler().showStorageEncryptionNotification("enc-1");
        Intent intent = shadowOf(shadowOf(notificationManager).getNotification(110).contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(ConfirmStorageEncryptionActivity.class, intent).setup().get();
    }

    private static DeploymentRecord stored() {
        AppStore store = DatabaseFactory.createDeploymentDatabase(RuntimeEnvironment.getApplication());
        try {
            return store.getByGuid("enc-1");
        } finally {
            store.close();
        }
    }

    @Test
    public void declinedEncryptionFailsTheDeployment() {
        assertEquals(activity.getString(R.string.dialog_storage_encryption_required_title),
                ((TextView) activity.findViewById(R.id.confirmation_title)).getText().toString());
        activity.findViewById(R.id.btn_cancel).performClick();

        DeploymentRecord record = stored();
        assertEquals(PolicyStatus.FAILED, record.getStatus());
        assertEquals(Integer.valueOf(200), record.getErrorCode());
        assertNull(shadowOf(notificationManager).getNotification(110));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startedEncryptionCompletesTheDeployment() {
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, started.intent.getAction());
        assertFalse(activity.isFinishing());

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(PolicyStatus.COMPLETED, stored().getStatus());
        assertNull(shadowOf(notificationManager).getNotification(110));
        assertTrue(activity.isFinishing());
    }
}
