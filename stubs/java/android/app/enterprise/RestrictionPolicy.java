// Stand-in for Samsung Knox SDK's android.app.enterprise.RestrictionPolicy (device restrictions), state kept in memory.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
    private final EnterpriseDeviceManager edm;
    // Restriction name -> allowed; a restriction never set is allowed.
    private final Map<String, Boolean> allowed = new HashMap<>();

    RestrictionPolicy(EnterpriseDeviceManager edm) {
        this.edm = edm;
    }

    private boolean set(String name, boolean allow) {
        edm.enforceLicense();
        allowed.put(name, allow);
        return true;
    }

    private boolean get(String name) {
        edm.enforceLicense();
        Boolean value = allowed.get(name);
        return value == null || value;
    }

    public boolean setBackup(boolean allow) {
        return set("backup", allow);
    }

    public boolean allowGoogleCrashReport(boolean allow) {
        return set("googleCrashReport", allow);
    }

    public boolean allowPowerOff(boolean allow) {
        return set("powerOff", allow);
    }

    public boolean allowSafeMode(boolean allow) {
        return set("safeMode", allow);
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    public boolean allowStopSystemApp(boolean allow) {
        return set("stopSystemApp", allow);
    }

    public boolean setTethering(boolean allow) {
        return set("tethering", allow);
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return set("usbHostStorage", allow);
    }

    public boolean setUsbDebuggingEnabled(boolean allow) {
        return set("usbDebugging", allow);
    }

    public boolean allowAndroidBeam(boolean allow) {
        return set("androidBeam", allow);
    }

    public boolean setCellularData(boolean allow) {
        return set("cellularData", allow);
    }

    public boolean setBackgroundData(boolean allow) {
        return set("backgroundData", allow);
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return set("nonMarketApps", allow);
    }

    public boolean setCameraState(boolean allow) {
        return set("camera", allow);
    }

    public boolean setSdCardState(boolean allow) {
        return set("sdCard", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return set("otaUpgrade", allow);
    }

    public boolean setClipboardEnabled(boolean allow) {
        return set("clipboard", allow);
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return set("firmwareRecovery", allow);
    }

    public boolean allowAudioRecord(boolean allow) {
        return set("audioRecord", allow);
    }

    public boolean setMicrophoneState(boolean allow) {
        return set("microphone", allow);
    }

    public boolean allowBluetooth(boolean allow) {
        return set("bluetooth", allow);
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean setScreenCapture(boolean allow) {
        return set("screenCapture", allow);
    }

    public boolean allowSDCardWrite(boolean allow) {
        return set("sdCardWrite", allow);
    }

    public boolean isBackupAllowed(boolean showMsg) {
        return get("backup");
    }

    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return get("settingsChanges");
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return get("camera");
    }

    public boolean isWiFiEnabled(boolean showMsg) {
        return get("wifi");
    }

    public boolean isClipboardAllowed(boolean showMsg) {
        return get("clipboard");
    }

    public boolean isMicrophoneEnabled(boolean showMsg) {
        return get("microphone");
    }

    public boolean isBluetoothEnabled(boolean showMsg) {
        return get("bluetooth");
    }

    public boolean isScreenCaptureEnabled(boolean showMsg) {
        return get("screenCapture");
    }

    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        return get("firmwareRecovery");
    }

    public boolean isGoogleCrashReportAllowed() {
        return get("googleCrashReport");
    }

    public boolean isPowerOffAllowed() {
        return get("powerOff");
    }

    public boolean isSafeModeAllowed() {
        return get("safeMode");
    }

    public boolean isStopSystemAppAllowed() {
        return get("stopSystemApp");
    }

    public boolean isTetheringEnabled() {
        return get("tethering");
    }

    public boolean isUsbHostStorageAllowed() {
        return get("usbHostStorage");
    }

    public boolean isUsbDebuggingEnabled() {
        return get("usbDebugging");
    }

    public boolean isAndroidBeamAllowed() {
        return get("androidBeam");
    }

    public boolean isCellularDataAllowed() {
        return get("cellularData");
    }

    public boolean isBackgroundDataEnabled() {
        return get("backgroundData");
    }

    public boolean isNonMarketAppAllowed() {
        return get("nonMarketApps");
    }

    public boolean isSdCardEnabled() {
        return get("sdCard");
    }

    public boolean isOTAUpgradeAllowed() {
        return get("otaUpgrade");
    }

    public boolean isAudioRecordAllowed() {
        return get("audioRecord");
    }

    public boolean isFactoryResetAllowed() {
        return get("factoryReset");
    }

    public boolean isSDCardWriteAllowed() {
        return get("sdCardWrite");
    }
}
