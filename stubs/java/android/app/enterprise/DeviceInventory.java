// Stand-in for Samsung Knox SDK's android.app.enterprise.DeviceInventory (device serial number).
package android.app.enterprise;

import android.os.Build;

public class DeviceInventory {
    private final EnterpriseDeviceManager edm;

    DeviceInventory(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public String getSerialNumber() {
        edm.enforceLicense();
        return Build.getSerial();
    }
}
