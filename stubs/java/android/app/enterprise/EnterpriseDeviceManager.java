// Stand-in for Samsung Knox SDK's android.app.enterprise.EnterpriseDeviceManager (the "enterprise_policy" service: SDK version, policies, admin removal).
package android.app.enterprise;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseDeviceManager {

    /**
     * Declared oldest first: callers compare ordinal().
     */
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_4,
        ENTERPRISE_SDK_VERSION_5_6
    }

    private final Context context;
    // Set only by an activated Knox licence; the stand-in's licence manager refuses every key.
    private boolean licenseActive;
    private final Map<String, Boolean> adminRemovable = new HashMap<>();
    private ApplicationPolicy applicationPolicy;
    private DeviceInventory deviceInventory;
    private RestrictionPolicy restrictionPolicy;
    private BluetoothPolicy bluetoothPolicy;
    private PhoneRestrictionPolicy phoneRestrictionPolicy;
    private LocationPolicy locationPolicy;
    private WifiPolicy wifiPolicy;
    private RoamingPolicy roamingPolicy;
    private EmailAccountPolicy emailAccountPolicy;
    private ExchangeAccountPolicy exchangeAccountPolicy;

    public EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    /**
     * Policy calls are refused with SecurityException while no Knox licence is active.
     */
    public void enforceLicense() {
        if (!licenseActive) {
            throw new SecurityException("Knox licence not activated for " + context.getPackageName());
        }
    }

    /**
     * The Knox SDK is present on Samsung devices only.
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new NoClassDefFoundError("android.app.enterprise.EnterpriseDeviceManager is not present on " + Build.MANUFACTURER + " devices");
        }
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_6;
    }

    public synchronized ApplicationPolicy getApplicationPolicy() {
        if (applicationPolicy == null) {
            applicationPolicy = new ApplicationPolicy(this, context);
        }
        return applicationPolicy;
    }

    public synchronized DeviceInventory getDeviceInventory() {
        if (deviceInventory == null) {
            deviceInventory = new DeviceInventory(this);
        }
        return deviceInventory;
    }

    public synchronized RestrictionPolicy getRestrictionPolicy() {
        if (restrictionPolicy == null) {
            restrictionPolicy = new RestrictionPolicy(this);
        }
        return restrictionPolicy;
    }

    public synchronized BluetoothPolicy getBluetoothPolicy() {
        if (bluetoothPolicy == null) {
            bluetoothPolicy = new BluetoothPolicy(this);
        }
        return bluetoothPolicy;
    }

    public synchronized PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        if (phoneRestrictionPolicy == null) {
            phoneRestrictionPolicy = new PhoneRestrictionPolicy(this);
        }
        return phoneRestrictionPolicy;
    }

    public synchronized LocationPolicy getLocationPolicy() {
        if (locationPolicy == null) {
            locationPolicy = new LocationPolicy(this, context);
        }
        return locationPolicy;
    }

    public synchronized WifiPolicy getWifiPolicy() {
        if (wifiPolicy == null) {
            wifiPolicy = new WifiPolicy(this);
        }
        return wifiPolicy;
    }

    public synchronized RoamingPolicy getRoamingPolicy() {
        if (roamingPolicy == null) {
            roamingPolicy = new RoamingPolicy(this);
        }
        return roamingPolicy;
    }

    public synchronized EmailAccountPolicy getEmailAccountPolicy() {
        if (emailAccountPolicy == null) {
            emailAccountPolicy = new EmailAccountPolicy(this, context);
        }
        return emailAccountPolicy;
    }

    public synchronized ExchangeAccountPolicy getExchangeAccountPolicy() {
        if (exchangeAccountPolicy == null) {
            exchangeAccountPolicy = new ExchangeAccountPolicy(this, context);
        }
        return exchangeAccountPolicy;
    }

    public boolean getAdminRemovable(String packageName) {
        enforceLicense();
        Boolean removable = adminRemovable.get(packageName);
        return removable == null || removable;
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        enforceLicense();
        adminRemovable.put(packageName, removable);
        return true;
    }

    public boolean getAdminRemovable() {
        return getAdminRemovable(context.getPackageName());
    }

    public boolean setAdminRemovable(boolean removable) {
        return setAdminRemovable(removable, context.getPackageName());
    }
}
