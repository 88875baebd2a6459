// Stand-in for Samsung Knox SDK's android.app.enterprise.kioskmode.KioskMode (kiosk app, bars, task manager, multi window, hardware keys), state kept in memory.
package android.app.enterprise.kioskmode;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KioskMode {
    // One kiosk state per "enterprise_policy" service (per device).
    private static final Map<EnterpriseDeviceManager, KioskMode> INSTANCES = new WeakHashMap<>();

    private final EnterpriseDeviceManager edm;
    private String kioskPackage;
    private boolean multiWindowAllowed = true;
    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private boolean taskManagerAllowed = true;
    private final Set<Integer> blockedKeys = new LinkedHashSet<>();

    private KioskMode(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public static KioskMode getInstance(Context context) {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        if (edm == null) {
            return null;
        }
        synchronized (INSTANCES) {
            KioskMode instance = INSTANCES.get(edm);
            if (instance == null) {
                instance = new KioskMode(edm);
                INSTANCES.put(edm, instance);
            }
            return instance;
        }
    }

    public boolean isKioskModeEnabled() {
        edm.enforceLicense();
        return kioskPackage != null;
    }

    /**
     * The package kiosk mode runs, or null when kiosk mode is off.
     */
    public String getKioskHomePackage() {
        edm.enforceLicense();
        return kioskPackage;
    }

    public void enableKioskMode(String packageName) {
        edm.enforceLicense();
        kioskPackage = packageName;
    }

    public void disableKioskMode() {
        edm.enforceLicense();
        kioskPackage = null;
    }

    public boolean isMultiWindowModeAllowed() {
        edm.enforceLicense();
        return multiWindowAllowed;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        edm.enforceLicense();
        multiWindowAllowed = allow;
        return true;
    }

    public boolean isNavigationBarHidden() {
        edm.enforceLicense();
        return navigationBarHidden;
    }

    public boolean hideNavigationBar(boolean hide) {
        edm.enforceLicense();
        navigationBarHidden = hide;
        return true;
    }

    public boolean isStatusBarHidden() {
        edm.enforceLicense();
        return statusBarHidden;
    }

    public boolean hideStatusBar(boolean hide) {
        edm.enforceLicense();
        statusBarHidden = hide;
        return true;
    }

    public boolean isSystemBarHidden() {
        edm.enforceLicense();
        return navigationBarHidden && statusBarHidden;
    }

    public boolean isTaskManagerAllowed() {
        edm.enforceLicense();
        return taskManagerAllowed;
    }

    public boolean allowTaskManager(boolean allow) {
        edm.enforceLicense();
        taskManagerAllowed = allow;
        return true;
    }

    public List<Integer> getAllBlockedHardwareKeys() {
        edm.enforceLicense();
        return new ArrayList<>(blockedKeys);
    }

    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        edm.enforceLicense();
        if (allow) {
            blockedKeys.removeAll(keys);
        } else {
            blockedKeys.addAll(keys);
        }
        return new ArrayList<>(blockedKeys);
    }
}
