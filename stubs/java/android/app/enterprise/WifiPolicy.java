// Stand-in for Samsung Knox SDK's android.app.enterprise.WifiPolicy (open AP and Wi-Fi state change), state kept in memory.
package android.app.enterprise;

public class WifiPolicy {
    private final EnterpriseDeviceManager edm;
    private boolean openWifiAp = true;
    private boolean stateChange = true;

    WifiPolicy(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public boolean allowOpenWifiAp(boolean allow) {
        edm.enforceLicense();
        openWifiAp = allow;
        return true;
    }

    public boolean setWifiStateChangeAllowed(boolean allow) {
        edm.enforceLicense();
        stateChange = allow;
        return true;
    }

    public boolean isOpenWifiApAllowed() {
        edm.enforceLicense();
        return openWifiAp;
    }

    public boolean isWifiStateChangeAllowed() {
        edm.enforceLicense();
        return stateChange;
    }
}
