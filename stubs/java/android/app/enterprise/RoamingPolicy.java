// Stand-in for Samsung Knox SDK's android.app.enterprise.RoamingPolicy (roaming calls/data/push/sync), state kept in memory.
package android.app.enterprise;

public class RoamingPolicy {
    private final EnterpriseDeviceManager edm;
    private boolean voiceCalls = true;
    private boolean data = true;
    private boolean push = true;
    private boolean sync = true;

    RoamingPolicy(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public void setRoamingVoiceCalls(boolean enable) {
        edm.enforceLicense();
        voiceCalls = enable;
    }

    public void setRoamingData(boolean enable) {
        edm.enforceLicense();
        data = enable;
    }

    public void setRoamingPush(boolean enable) {
        edm.enforceLicense();
        push = enable;
    }

    public void setRoamingSync(boolean enable) {
        edm.enforceLicense();
        sync = enable;
    }

    public boolean isRoamingVoiceCallsEnabled() {
        edm.enforceLicense();
        return voiceCalls;
    }

    public boolean isRoamingDataEnabled() {
        edm.enforceLicense();
        return data;
    }
}
