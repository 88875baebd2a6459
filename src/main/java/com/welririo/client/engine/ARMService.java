package com.welririo.client.engine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.welririo.common.log.Logger;

public class ARMService extends Service implements
        OnSharedPreferenceChangeListener {

    private final static String TAG = "ARMService";

    private EngineController engine;

    private BroadcastReceiver receiver;

    @Override
    public IBinder onBind(final Intent intent) {
        Logger.verbose(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.verbose(TAG, "onCreate()");
        super.onCreate();

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        if (receiver == null) {
            Logger.info(TAG, "Registering broadcast receiver");
            
            IntentFilter filters = new IntentFilter();
            filters.addAction("com.welririo.client.SEND_INVENTORY_ACTION");
            filters.addAction("com.welririo.client.WAKE_UP_ACTION");
            filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filters.addAction("com.welririo.client.ACTION_SAFE_KEY_RECEIVED");
            filters.addAction("com.welririo.client.SMS_PERMISSIONS_GRANTED_ACTION");
            
            receiver = new ActionReceiver();
            registerReceiver(receiver, filters);
        }
    }

    @Override
    public void onDestroy() {
        Logger.verbose(TAG, "onDestroy()");

        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        engine.shutdown(getBaseContext());

        super.onDestroy();
        
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onLowMemory() {
        Logger.verbose(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRebind(final Intent intent) {
        Logger.verbose(TAG, "onRebind()");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Logger.verbose(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        Logger.verbose(TAG, "onStartCommand(), intent=%s, flags=%s, startId=%s",
                intent, flags, startId);

        if (engine == null) {
            Logger.debug(TAG, "Initializing engine...");

            engine = EngineController.getInstance(this);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        if (engine != null) {
            engine.onPreferenceChanged(getApplicationContext(), key);
        }
    }
}
