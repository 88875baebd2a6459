package com.welririo.client.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.welririo.common.AppContext;
import com.welririo.common.ServiceRegistry;
import com.welririo.common.log.Logger;

public class ARMWakefulService extends IntentService {

    private final static String TAG = "ARMWakefulService";

    public ARMWakefulService() {
        super(ARMWakefulService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent aIntent) {
        Logger.debug(TAG, "onHandleIntent(), aIntent=" + aIntent);

        if (aIntent != null) {
            final Context ctx = getApplicationContext();
            AppContext.initialize(ctx);

            final String intentAction = aIntent.getAction();
            if ("com.welririo.client.engine.EXECUTE_BROADCASTED_REQUEST_ACTION"
                    .equals(intentAction)) {
                /*
                 * Request broadcasted to ActionReceiver, handled here on the
                 * IntentService worker thread.
                 */
                final String broadcastedAction = aIntent
                        .getStringExtra("broadcasted_action");
                if (ConnectivityManager.CONNECTIVITY_ACTION
                        .equals(broadcastedAction)) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    EngineController.getInstance(this).onConnectivityChanged(ctx,
                            connectionManager.getActiveNetworkInfo(),
                            telephonyManager.isNetworkRoaming());
                } else if ("com.welririo.client.SEND_INVENTORY_ACTION"
                        .equals(broadcastedAction)) {
                    ServiceRegistry.getInventorySender().send();
                } else if ("com.welririo.client.WAKE_UP_ACTION"
                        .equals(broadcastedAction)) {
                    final boolean wakeUpScheduled = aIntent.getBooleanExtra(
                            "is_wakeup_scheduled", false);
                    EngineController.getInstance(this).onWakeUp(ctx, wakeUpScheduled);
                } else if ("com.welririo.client.SMS_PERMISSIONS_GRANTED_ACTION"
                        .equals(broadcastedAction)) {
                    EngineController.getInstance(this).onSmsPermissionsGranted();
                } else {
                    throw new IllegalArgumentException("Unexpected intent, action=" + intentAction);
                }
            }

            ActionReceiver.completeWakefulIntent(aIntent);
        }
    }
}
