// Stand-in for Samsung Knox SDK's android.app.enterprise.PhoneRestrictionPolicy (SMS/MMS, emergency-only calls), state kept in memory.
package android.app.enterprise;

public class PhoneRestrictionPolicy {
    private final EnterpriseDeviceManager edm;
    private boolean incomingMms = true;
    private boolean outgoingMms = true;
    private boolean incomingSms = true;
    private boolean outgoingSms = true;
    private boolean emergencyCallOnly = false;

    PhoneRestrictionPolicy(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    public boolean allowIncomingMms(boolean allow) {
        edm.enforceLicense();
        incomingMms = allow;
        return true;
    }

    public boolean allowOutgoingMms(boolean allow) {
        edm.enforceLicense();
        outgoingMms = allow;
        return true;
    }

    public boolean allowOutgoingSms(boolean allow) {
        edm.enforceLicense();
        outgoingSms = allow;
        return true;
    }

    public boolean allowIncomingSms(boolean allow) {
        edm.enforceLicense();
        incomingSms = allow;
        return true;
    }

    public boolean setEmergencyCallOnly(boolean enable) {
        edm.enforceLicense();
        emergencyCallOnly = enable;
        return true;
    }

    public boolean getEmergencyCallOnly(boolean showMsg) {
        edm.enforceLicense();
        return emergencyCallOnly;
    }

    public boolean isIncomingMmsAllowed() {
        edm.enforceLicense();
        return incomingMms;
    }

    public boolean isOutgoingMmsAllowed() {
        edm.enforceLicense();
        return outgoingMms;
    }

    public boolean isOutgoingSmsAllowed() {
        edm.enforceLicense();
        return outgoingSms;
    }

    public boolean isIncomingSmsAllowed() {
        edm.enforceLicense();
        return incomingSms;
    }
}
