// Stand-in for Samsung Knox SDK's android.app.enterprise.BluetoothPolicy (discoverable state), state kept in memory.
package android.app.enterprise;

public class BluetoothPolicy {
    private final EnterpriseDeviceManager edm;
    private boolean discoverable = true;

    BluetoothPolicy(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public boolean setDiscoverableState(boolean enable) {
        edm.enforceLicense();
        discoverable = enable;
        return true;
    }

    public boolean isDiscoverableEnabled() {
        edm.enforceLicense();
        return discoverable;
    }
}
