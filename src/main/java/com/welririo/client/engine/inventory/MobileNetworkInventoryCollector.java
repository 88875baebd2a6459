/*
 * Fills the inventory with mobile-network and SIM details read from TelephonyManager. These are
 * the current and home country and network codes, the operator name, the cell location, the phone
 * number, IMSI and ICCID, the network type, the SIM state and the roaming state. The device's
 * data-roaming setting comes from system settings. The five code and name strings default to empty
 * and are always written to the inventory, even when TelephonyManager is unavailable. The two
 * static helpers split a combined MCC+MNC string.
 */
package com.welririo.client.engine.inventory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.NetworkType;
import com.welririo.common.Constants.ActivationState;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Collector for telephony and SIM data; the context supplies the system services, the permission
 * checks and the content resolver.
 */
final class MobileNetworkInventoryCollector implements InventoryCollector {
    private Context context;

    public MobileNetworkInventoryCollector(Context context) {
        this.context = context;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void collect(Inventory inventory) {
        final String TAG = "MobileNetworkInventoryCollector";

        ArmLogger.debug(TAG, "Starting mobile network inventory collection...");
        String currentCountry = "";
        String currentOperator = "";
        String homeCountry = "";
        String homeOperator = "";
        String networkOperatorName = "";

        // Basic telephony information
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without TelephonyManager, only the empty code strings and the roaming setting below
        // reach the inventory.
        if (telephonyManager == null) {
            ArmLogger.error(TAG, "TelephonyManager is not available");
        } else {
            ArmLogger.verbose(TAG, "PHONE TYPE: %s", telephonyManager.getPhoneType());
            ArmLogger.verbose(TAG, "NETWORK TYPE: %s", telephonyManager.getNetworkType());

            // getNetworkOperator yields the serving network's MCC+MNC; an empty value leaves the
            // current codes as empty strings.
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                currentCountry = getMccFromMccMncString(networkOperator);
                currentOperator = getMncFromMccMncString(networkOperator);
            }

            // Home codes are read from the SIM only when it reports SIM_STATE_READY; in any other
            // state they stay empty.
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String simOperator = telephonyManager.getSimOperator();
                if (!TextUtils.isEmpty(simOperator)) {
                    homeCountry = getMccFromMccMncString(simOperator);
                    homeOperator = getMncFromMccMncString(simOperator);
                }
            }

            // Cell location is gathered only for GSM and CDMA phone types; any other type sets no
            // cell ID or location area code.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                collectGsmCellLocation(telephonyManager, inventory);
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                collectCdmaCellLocation(telephonyManager, inventory);
            }

            if ((telephonyManager.getNetworkOperatorName() != null)) {
                networkOperatorName = telephonyManager.getNetworkOperatorName();
            }

            String phoneNumber = null;
            String imsi = null;
            String iccid = null;
            // All three SIM values need READ_PHONE_STATE. A SecurityException part-way through
            // keeps any value already read; for example, a failure in getSubscriberId keeps the
            // phone number but leaves IMSI and ICCID null.
            if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    phoneNumber = telephonyManager.getLine1Number();
                    imsi = telephonyManager.getSubscriberId();
                    iccid = telephonyManager.getSimSerialNumber();
                } catch (SecurityException e) {
                    ArmLogger.warn(TAG, e, "Security exception while retrieving SIM card data");
                }
            }

            // Empty or null values are never written, so the inventory keeps whatever it held for
            // these fields.
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                inventory.setPhoneNumber(phoneNumber);
            }
            if (!TextUtils.isEmpty(imsi)) {
                inventory.setImsi(imsi);
            }
            if (!TextUtils.isEmpty(iccid)) {
                inventory.setIccid(iccid);
            }

            // Raw telephony codes are mapped through the NetworkType and ActivationState fromCode
            // helpers before they are stored.
            inventory.setNetworkType(NetworkType.fromCode(telephonyManager.getNetworkType()));
            inventory.setSimState(ActivationState.fromCode(telephonyManager.getSimState()));
            inventory.setRoaming(telephonyManager.isNetworkRoaming());
        }

        inventory.setCurrentCountryCode(currentCountry);
        inventory.setCurrentNetworkCode(currentOperator);
        inventory.setHomeCountryCode(homeCountry);
        inventory.setHomeNetworkCode(homeOperator);
        inventory.setOperatorName(networkOperatorName);

        try {
            // The DATA_ROAMING setting is read from Settings.Global from API level 17 onwards and
            // from Settings.Secure before that; a stored 1 means enabled.
            if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.JELLY_BEAN_MR1)) {
                inventory.setRoamingEnabled(Settings.Global.getInt(
                        context.getContentResolver(),
                        Settings.Global.DATA_ROAMING) == 1);
            } else {
                inventory.setRoamingEnabled(Settings.Secure.getInt(
                        context.getContentResolver(),
                        Settings.Secure.DATA_ROAMING) == 1);
            }
        } catch (Settings.SettingNotFoundException e) {
            // When the setting is missing, roaming-enabled is left unset instead of being reported
            // as false.
            ArmLogger.warn(TAG, "Couldn't read data roaming state. Device has no mobile radio?");
        }

        ArmLogger.debug(TAG, "...finished mobile network inventory collection");
    }

    /**
     * Sets the cell ID from the CDMA base station ID, but only when coarse location permission is
     * granted and the ID is not -1, the value treated as unknown.
     */
    private void collectCdmaCellLocation(TelephonyManager manager, Inventory inventory) {
        int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) manager.getCellLocation();

            if (cdmaLocation != null) {
                int baseStationId = cdmaLocation.getBaseStationId();

                if (baseStationId != -1) {
                    inventory.setCellId(baseStationId);
                }
            }
        }
    }

    /**
     * Sets the location area code and the cell ID independently, each only when it is not -1, and
     * only when coarse location permission is granted.
     */
    private void collectGsmCellLocation(TelephonyManager manager, Inventory inventory) {
        int permissionState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            GsmCellLocation gsmLocation = (GsmCellLocation) manager.getCellLocation();

            if (gsmLocation != null) {
                int cid = gsmLocation.getCid();
                int lac = gsmLocation.getLac();

                if (lac != -1) {
                    inventory.setLocationAreaCode(lac);
                }
                if (cid != -1) {
                    inventory.setCellId(cid);
                }
            }
        }
    }

    // Expects to receive MCC and MNC in a single string
    private static String getMncFromMccMncString(String mccMnc) {
        String retMnc = "";
        // Accepts 5- or 6-character strings: a 3-digit MCC followed by a 2- or 3-digit MNC. For
        // "310260" this returns "260", and for "23415" it returns "15". Any other length returns
        // "" and logs a warning.
        if ( (mccMnc.length() >= 5) && (mccMnc.length() <= 6) ) {
            retMnc = mccMnc.substring(3);
        }
        else {
            ArmLogger.warn("MobileNetworkInventoryCollector", "getMncFromMccMncString(), incorrect length of "+mccMnc);
        }
        return retMnc;
    }

    // Expects to receive MCC and MNC in a single string
    private static String getMccFromMccMncString(String mccMnc) {
        String retMcc = "";
        // Uses the same length rule as the MNC helper; for both "310260" and "31026" it returns
        // the first three characters, "310".
        if ( (mccMnc.length() >= 5) && (mccMnc.length() <= 6) ) {
            retMcc = mccMnc.substring(0, 3);
        }
        else {
            ArmLogger.warn("MobileNetworkInventoryCollector", "getMccFromMccMncString(), incorrect length of "+mccMnc);
        }
        return retMcc;
    }
}
