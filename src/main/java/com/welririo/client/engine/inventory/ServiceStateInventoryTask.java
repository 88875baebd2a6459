/*
 * Reports the on/off state of location providers, the overall location service, NFC, Bluetooth and
 * the WiFi hotspot as inventory service states. Location states come from LocationTracker and the
 * hotspot state from WifiOperations, both obtained through ServiceLocator. NFC and Bluetooth use
 * the platform adapters, and a missing adapter is mapped to NOT_SUPPORTED.
 */
package com.welririo.client.engine.inventory;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.location.LocationTracker;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.client.systemservices.wifi.WifiOperations;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.FeatureState;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.LocationSource;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

final class ServiceStateInventoryTask implements InventoryCollector {
    private Context context;

    public ServiceStateInventoryTask(Context context) {
        this.context = context;
    }

    /**
     * NewApi is suppressed because BluetoothManager is used only behind the runtime API-level
     * check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void collect(Inventory inventory) {
        final String TAG = "ServiceStateInventoryTask";

        ArmLogger.debug(TAG, "Starting service state inventory collection...");
        LocationTracker locationManager = ServiceLocator.getLocationTracker();
        // The GPS, network and passive providers and the overall location service are each stored
        // under their own LocationSource key.
        inventory.addServiceState(LocationSource.GPS_LOCATION_PROVIDER, locationManager.getLocationProviderState(LocationProvider.GPS));
        inventory.addServiceState(LocationSource.NETWORK_LOCATION_PROVIDER, locationManager.getLocationProviderState(LocationProvider.NETWORK));
        inventory.addServiceState(LocationSource.PASSIVE_LOCATION_PROVIDER, locationManager.getLocationProviderState(LocationProvider.PASSIVE));
        inventory.addServiceState(LocationSource.LOCATION_SERVICE, locationManager.getLocationServiceState());

        NfcManager nfcManager = null;
        // Any exception from the NFC lookup leaves nfcManager null, and NFC is then reported as
        // NOT_SUPPORTED.
        try {
            nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        } catch (Exception e) {
            ArmLogger.warn(TAG, "Error while requesting NFC manager");
        }
        NfcAdapter nfcAdapter = nfcManager != null ? nfcManager.getDefaultAdapter() : null;
        // A missing manager or a missing default adapter both mean the device has no usable NFC.
        if (nfcManager == null || nfcAdapter == null) {
            inventory.addServiceState(LocationSource.NFC, FeatureState.NOT_SUPPORTED);
        }
        else {
            inventory.addServiceState(LocationSource.NFC, nfcAdapter.isEnabled() ? FeatureState.ENABLED : FeatureState.DISABLED);
        }

        BluetoothAdapter bluetoothAdapter = null;
        // BluetoothManager is used from API level 18; older devices use the static default
        // adapter. A null manager or adapter is reported as NOT_SUPPORTED.
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.JELLY_BEAN_MR2)) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            inventory.addServiceState(LocationSource.BLUETOOTH, FeatureState.NOT_SUPPORTED);
        } else {
            inventory.addServiceState(LocationSource.BLUETOOTH, bluetoothAdapter.isEnabled() ? FeatureState.ENABLED : FeatureState.DISABLED);
        }

        WifiOperations wifiMan = ServiceLocator.getWifiOperations();
        try {
            inventory.addServiceState(LocationSource.WIFI_HOTSPOT, wifiMan.isHotspotEnabled() ? FeatureState.ENABLED : FeatureState.DISABLED);
        } catch (WifiException e) {
            ArmLogger.warn(TAG, "Failed to retrieve WiFi hotspot state");
            // A failed hotspot query is recorded as UNKNOWN, unlike the NOT_SUPPORTED state used
            // for missing hardware.
            inventory.addServiceState(LocationSource.WIFI_HOTSPOT, FeatureState.UNKNOWN);
        }

        ArmLogger.debug(TAG, "...finished service state inventory collection");
    }
}
