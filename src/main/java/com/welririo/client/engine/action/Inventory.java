/*
 * Builds the device inventory message by writing values into the message node at slash-separated
 * paths, grouped under Client, Device, General, OperatingSystem, Telephony, Security, Display, CPU
 * and Battery. Each scalar setter writes one path. Each add method gets a shared container with
 * getOrCreateNode and appends a new child entry to it with addSubNode. Booleans are encoded as 1
 * or 0, and enum values are written through getValue. A new instance starts with @Version 3, while
 * copies made through newInstance and duplicate take their contents from the other message through
 * the CloneableMessage copy constructor.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.EncryptionStatus;
import com.welririo.common.Constants.AvailabilityState;
import com.welririo.common.Constants.AppListType;
import com.welririo.common.Constants.BatteryHealth;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.FeatureState;
import com.welririo.common.Constants.HardwareFeature;
import com.welririo.common.Constants.LocationSource;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.NetworkType;
import com.welririo.common.Constants.PasswordQuality;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.SensorType;
import com.welririo.common.Constants.ActivationState;
import com.welririo.common.Constants.StorageType;
import com.welririo.common.Constants.SupportState;
import com.welririo.common.Constants.ToggleState;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.common.Constants.YesNo;

import java.util.List;

public class Inventory extends CloneableMessage {

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public Inventory() {
        super(MessageType.INVENTORY);
        // @Version is written at construction, so the message carries a version even if setVersion
        // is never called; setVersion writes the same path.
        node.setSubNodeValue("@Version", 3);
    }

    private Inventory(Inventory other) {
        super(other);
    }

    protected Inventory duplicate() {
        return new Inventory(this);
    }

    // version number and time
    public void setVersion(int version) {
        node.setSubNodeValue("@Version", version);
    }

    public void setTime(long time) {
        node.setSubNodeValue("@Time", time);
    }

    // client information
    public void setClientVersion(String clientVersion) {
        node.setSubNodeValue("Client/Version", clientVersion);
    }

    public void setBuildNumber(int buildNumber) {
        node.setSubNodeValue("Client/BuildNumber", buildNumber);
    }

    // device information
    public void setImei(String imei) {
        node.setSubNodeValue("Device/IMEI", imei);
    }

    public void setManufacturer(String manufacturer) {
        node.setSubNodeValue("Device/Manufacturer", manufacturer);
    }

    public void setDeviceType(String deviceType) {
        node.setSubNodeValue("Device/DeviceType", deviceType);
    }

    /**
     * Boxed parameters such as this Long are handed to setSubNodeValue unchanged, so a null goes
     * straight through; no range or unit conversion happens in this class.
     */
    public void setRamSize(Long ramSize) {
        node.setSubNodeValue("Device/RamSize", ramSize);
    }

    public void setBoard(String board) {
        node.setSubNodeValue("Device/Board", board);
    }

    /**
     * Writes under General rather than Device, even though it sits among the device setters.
     */
    public void setUptime(Long uptime) {
        node.setSubNodeValue("General/Uptime", uptime);
    }

    public void setModel(String model) {
        node.setSubNodeValue("Device/Model", model);
    }

    public void setHardwareSerialNumber(String hardwareSerialNumber) {
        node.setSubNodeValue("Device/HardwareSerialNumber", hardwareSerialNumber);
    }

    public void setSerialNumber(String serialNumber) {
        node.setSubNodeValue("Device/SerialNumber", serialNumber);
    }

    public void setAndroidId(String androidId) {
        node.setSubNodeValue("Device/AndroidID", androidId);
    }

    public void setWifiMac(String wifiMac) {
        node.setSubNodeValue("Device/WiFiMAC", wifiMac);
    }

    public void setBluetoothMac(String bluetoothMac) {
        node.setSubNodeValue("Device/BluetoothMAC", bluetoothMac);
    }

    // Operating system information
    public void setOsVersion(String osVersion) {
        node.setSubNodeValue("OperatingSystem/Version", osVersion);
    }

    public void setOsLanguage(String osLanguage) {
        node.setSubNodeValue("OperatingSystem/Language", osLanguage);
    }

    public void setFirmware(String firmware) {
        node.setSubNodeValue("OperatingSystem/Firmware", firmware);
    }

    // mobile network information
    public void setCurrentCountryCode(String currentCountryCode) {
        node.setSubNodeValue("Telephony/CurrentCountryCode", currentCountryCode);
    }

    public void setHomeCountryCode(String homeCountryCode) {
        node.setSubNodeValue("Telephony/HomeCountryCode", homeCountryCode);
    }

    public void setCurrentNetworkCode(String currentNetworkCode) {
        node.setSubNodeValue("Telephony/CurrentNetworkCode", currentNetworkCode);
    }

    public void setHomeNetworkCode(String homeNetworkCode) {
        node.setSubNodeValue("Telephony/HomeNetworkCode", homeNetworkCode);
    }

    public void setOperatorName(String operatorName) {
        node.setSubNodeValue("Telephony/OperatorName", operatorName);
    }

    public void setCellId(Integer cellId) {
        node.setSubNodeValue("Telephony/CellID", cellId);
    }

    public void setLocationAreaCode(Integer locationAreaCode) {
        node.setSubNodeValue("Telephony/LocationAreaCode", locationAreaCode);
    }

    /**
     * As with the other enum setters, a null networkType is passed on as null instead of calling
     * getValue.
     */
    public void setNetworkType(NetworkType networkType) {
        node.setSubNodeValue("Telephony/NetworkType", networkType == null ? null : networkType.getValue());
    }

    /**
     * Written as 1 for true and 0 for false. The primitive parameter means the value is written on
     * every call.
     */
    public void setRoaming(boolean roaming) {
        node.setSubNodeValue("Telephony/IsRoaming", roaming ? 1 : 0);
    }

    public void setRoamingEnabled(boolean roamingEnabled) {
        node.setSubNodeValue("Telephony/RoamingEnabled", roamingEnabled ? 1 : 0);
    }

    public void setIccid(String iccid) {
        node.setSubNodeValue("Telephony/ICCID", iccid);
    }

    public void setImsi(String imsi) {
        node.setSubNodeValue("Telephony/IMSI", imsi);
    }

    public void setSimState(ActivationState simState) {
        node.setSubNodeValue("Telephony/SIMState", simState == null ? null : simState.getValue());
    }

    public void setPhoneNumber(String phoneNumber) {
        node.setSubNodeValue("Telephony/PhoneNumber", phoneNumber);
    }

    // security information
    public void setRooted(boolean rooted) {
        node.setSubNodeValue("Security/Rooted", rooted ? 1 : 0);
    }

    public void setStorageEncryptionRequired(SupportState storageEncryptionRequired) {
        // Required is written on the StorageEncryption path next to the Status child that
        // setStorageEncryptionStatus writes.
        node.setSubNodeValue("Security/StorageEncryption/@Required",
                storageEncryptionRequired == null ? null : storageEncryptionRequired.getValue());
    }

    public void setStorageEncryptionStatus(EncryptionStatus storageEncryptionStatus) {
        node.setSubNodeValue("Security/StorageEncryption/Status",
                storageEncryptionStatus == null ? null : storageEncryptionStatus.getValue());
    }

    public void setDeviceAdministrationEnabled(boolean deviceAdministrationEnabled) {
        node.setSubNodeValue("Security/DeviceAdministrationEnabled", deviceAdministrationEnabled ? 1 : 0);
    }

    /**
     * IsSufficient is a boolean flag encoded as 1 or 0, while the IsSet flag below takes a YesNo
     * enum value through getValue.
     */
    public void setPasswordSufficient(boolean passwordSufficient) {
        node.setSubNodeValue("Security/PasswordPolicy/@IsSufficient", passwordSufficient ? 1 : 0);
    }

    public void setPasswordSet(YesNo passwordSet) {
        node.setSubNodeValue("Security/PasswordPolicy/@IsSet", passwordSet == null ? null : passwordSet.getValue());
    }

    /**
     * This and the following password policy values are boxed Integers written unchanged under
     * Security/PasswordPolicy, with no bounds checks here.
     */
    public void setPasswordMinLength(Integer passwordMinLength) {
        node.setSubNodeValue("Security/PasswordPolicy/MinLength", passwordMinLength);
    }

    public void setPasswordQuality(PasswordQuality passwordQuality) {
        node.setSubNodeValue("Security/PasswordPolicy/QualityRequirement",
                passwordQuality == null ? null : passwordQuality.getValue());
    }

    public void setMaxScreenLockTimeout(Integer maxScreenLockTimeout) {
        node.setSubNodeValue("Security/PasswordPolicy/MaxScreenLockTimeout", maxScreenLockTimeout);
    }

    public void setMaxPasswordAttempts(Integer maxPasswordAttempts) {
        node.setSubNodeValue("Security/PasswordPolicy/MaxPasswordAttempts", maxPasswordAttempts);
    }

    public void setMinLetters(Integer minLetters) {
        node.setSubNodeValue("Security/PasswordPolicy/MinLetters", minLetters);
    }

    public void setMinLowerCaseLetters(Integer minLowerCaseLetters) {
        node.setSubNodeValue("Security/PasswordPolicy/MinLowerCaseLetters", minLowerCaseLetters);
    }

    public void setMinUpperCaseLetters(Integer minUpperCaseLetters) {
        node.setSubNodeValue("Security/PasswordPolicy/MinUpperCaseLetters", minUpperCaseLetters);
    }

    public void setMinNonLetters(Integer minNonLetters) {
        node.setSubNodeValue("Security/PasswordPolicy/MinNonLetters", minNonLetters);
    }

    public void setMinNumbers(Integer minNumbers) {
        node.setSubNodeValue("Security/PasswordPolicy/MinNumbers", minNumbers);
    }

    public void setMinSymbols(Integer minSymbols) {
        node.setSubNodeValue("Security/PasswordPolicy/MinSymbols", minSymbols);
    }

    public void setPasswordExpirationAge(Integer passwordExpirationAge) {
        node.setSubNodeValue("Security/PasswordPolicy/ExpirationAge", passwordExpirationAge);
    }

    public void setPasswordHistoryRestriction(Integer passwordHistoryRestriction) {
        node.setSubNodeValue("Security/PasswordPolicy/HistoryRestriction", passwordHistoryRestriction);
    }

    public void setSafe(AvailabilityState safe) {
        node.setSubNodeValue("Security/SAFE", safe.getValue());
    }

    // display information
    public void setResolution(String resolution) {
        node.setSubNodeValue("Display/Resolution", resolution);
    }

    /**
     * The physical size Double and refresh rate Float below are written as given, with no rounding
     * or scaling.
     */
    public void setPhysicalSize(Double physicalSize) {
        node.setSubNodeValue("Display/PhysicalSize", physicalSize);
    }

    public void setRefreshRate(Float refreshRate) {
        node.setSubNodeValue("Display/RefreshRate", refreshRate);
    }

    public void setDensity(String density) {
        node.setSubNodeValue("Display/Density", density);
    }

    // CPU information
    public void setCpuArchitecture(String cpuArchitecture) {
        node.setSubNodeValue("CPU/Architecture", cpuArchitecture);
    }

    public void setCpuCoreCount(Integer cpuCoreCount) {
        node.setSubNodeValue("CPU/CoreCount", cpuCoreCount);
    }

    public void setCpuMaxFrequency(Integer cpuMaxFrequency) {
        node.setSubNodeValue("CPU/MaxFrequency", cpuMaxFrequency);
    }

    public void setCpuInstructionSet(String cpuInstructionSet) {
        node.setSubNodeValue("CPU/InstructionSet", cpuInstructionSet);
    }

    // power information
    public void setChargeLevel(Float chargeLevel) {
        // ChargeLevel, Voltage and Temperature are passed through as Floats without any scaling in
        // this class.
        node.setSubNodeValue("Battery/ChargeLevel", chargeLevel);
    }

    public void setBatteryTechnology(String batteryTechnology) {
        node.setSubNodeValue("Battery/Technology", batteryTechnology);
    }

    public void setVoltage(Float voltage) {
        node.setSubNodeValue("Battery/Voltage", voltage);
    }

    public void setTemperature(Float temperature) {
        node.setSubNodeValue("Battery/Temperature", temperature);
    }

    public void setBatteryHealth(BatteryHealth batteryHealth) {
        node.setSubNodeValue("Battery/Health", batteryHealth == null ? null : batteryHealth.getValue());
    }

    public void addApplicationRestrictions(List<String> list, AppListType listType) {
        if (list == null || list.isEmpty()) {
            return;
        }

        MessageNode restrictionNode = node.getOrCreateNode("ApplicationRestrictions", true);
        restrictionNode.setSubNodeValue("@RestrictionsType", listType == null ? null : listType.getValue());
        for (String packageName : list) {
            MessageNode subNode = restrictionNode.addSubNode("Application");
            subNode.setSubNodeValue("@PackageName", packageName);
        }
    }

    /**
     * Skips the call when either argument is null, so no half-filled Restriction entry is
     * appended.
     */
    public void addRestriction(DeviceFeature type, PolicyState value) {
        if (value == null || type == null) {
            return;
        }

        MessageNode restrictionNode = node.getOrCreateNode("Restrictions", true);
        MessageNode subNode = restrictionNode.addSubNode("Restriction");
        subNode.setSubNodeValue("@Type", type.getValue());
        subNode.setSubNodeValue("@Value", value.getValue());
    }

    public void addRestrictionByAccess(UserRestriction type, PolicyState value) {
        if (value == null || type == null) {
            return;
        }

        MessageNode restrictionNode = node.getOrCreateNode("Restrictions", true);
        MessageNode subNode = restrictionNode.addSubNode("Restriction");
        subNode.setSubNodeValue("@Type", type.getValue());
        subNode.setSubNodeValue("@Value", value.getValue());
    }

    /**
     * Checks no arguments, so each call appends an Account entry; calling twice with the same
     * address gives two entries.
     */
    public void addExchangeAccount(String emailAddress, String accountName) {
        MessageNode restrictionNode = node.getOrCreateNode("ExchangeAccounts", true);
        MessageNode subNode = restrictionNode.addSubNode("Account");
        subNode.setSubNodeValue("EmailAddress", emailAddress);
        subNode.setSubNodeValue("AccountName", accountName);
    }

    /**
     * powerUsage is a primitive float and is always written. A null sensor type is passed on as
     * null, while name and vendor are written as given.
     */
    public void addSensor(SensorType sensorType, String name, String vendor, float powerUsage) {
        MessageNode restrictionNode = node.getOrCreateNode("Sensors", true);
        MessageNode subNode = restrictionNode.addSubNode("Sensor");
        subNode.setSubNodeValue("@Type", sensorType == null ? null : sensorType.getValue());
        subNode.setSubNodeValue("@Name", name);
        subNode.setSubNodeValue("@Vendor", vendor);
        subNode.setSubNodeValue("@PowerUsage", powerUsage);
    }

    /**
     * hasFlash is encoded as 1 or 0, while focal length and megapixels are boxed values passed
     * through unchanged.
     */
    public void addCamera(boolean hasFlash, Float focalLength, Double megaPixels) {
        MessageNode restrictionNode = node.getOrCreateNode("Cameras", true);
        MessageNode subNode = restrictionNode.addSubNode("Camera");
        subNode.setSubNodeValue("@HasFlash", hasFlash ? 1 : 0);
        subNode.setSubNodeValue("@FocalLength", focalLength);
        subNode.setSubNodeValue("@MegaPixels", megaPixels);
    }

    /**
     * Each call appends one Software entry, with isLauncher encoded as 1 or 0 and size as a boxed
     * Long that may be null.
     */
    public void addInstalledSoftware(String name, String identifier,
                                     String version, Long size, boolean isLauncher) {
        MessageNode restrictionNode = node.getOrCreateNode("InstalledSoftware", true);
        MessageNode subNode = restrictionNode.addSubNode("Software");
        subNode.setSubNodeValue("Name", name);
        subNode.setSubNodeValue("Identifier", identifier);
        subNode.setSubNodeValue("Version", version);
        subNode.setSubNodeValue("Size", size);
        subNode.setSubNodeValue("IsLauncher", isLauncher ? 1 : 0);
    }

    /**
     * Free and total space are written as given, and nothing here checks that free space is no
     * larger than total space.
     */
    public void addDisk(StorageType type, Long freeSpace, Long totalSpace, String volume) {
        MessageNode restrictionNode = node.getOrCreateNode("Disks", true);
        MessageNode subNode = restrictionNode.addSubNode("Disk");
        subNode.setSubNodeValue("@FreeSpace", freeSpace);
        subNode.setSubNodeValue("@TotalSpace", totalSpace);
        subNode.setSubNodeValue("@Type", type == null ? null : type.getValue());
        subNode.setSubNodeValue("@Volume", volume);
    }

    /**
     * A null status is passed on as null; the SSID is written as given.
     */
    public void addAccessPoint(String ssid, ToggleState status) {
        MessageNode restrictionNode = node.getOrCreateNode("AccessPoints", true);
        MessageNode subNode = restrictionNode.addSubNode("AccessPoint");
        subNode.setSubNodeValue("@SSID", ssid);
        subNode.setSubNodeValue("@Status", status == null ? null : status.getValue());
    }

    public void addDeviceFeature(HardwareFeature feature) {
        MessageNode restrictionNode = node.getOrCreateNode("DeviceFeatures", true);
        MessageNode subNode = restrictionNode.addSubNode("DeviceFeature");
        subNode.setSubNodeValue("@FeatureKey", feature.getValue());
    }

    public void addServiceState(LocationSource type, FeatureState state) {
        MessageNode restrictionNode = node.getOrCreateNode("ServiceStates", true);
        MessageNode subNode = restrictionNode.addSubNode("ServiceState");
        subNode.setSubNodeValue("@Type", type.getValue());
        subNode.setSubNodeValue("@State", state.getValue());
    }

    /**
     * The fixed fields are added with addSubNode, and Exists is the string "1" or "0" rather than
     * an integer. Size and SHA1 are written only when exists is true. For example, exists=false
     * with size 1024 leaves Exists "0" and no Size or SHA1 child.
     */
    public void addFile(String name, String deploymentPath, String downloadUrl, String guid,
                        boolean exists, String sha1, long size) {
        MessageNode fileNode = node.getOrCreateNode("Files", true);
        MessageNode subNode = fileNode.addSubNode("File");
        subNode.addSubNode("Name", name);
        subNode.addSubNode("DeploymentPath", deploymentPath);
        subNode.addSubNode("DownloadURL", downloadUrl);
        subNode.addSubNode("GUID", guid);
        subNode.addSubNode("Exists", exists ? "1" : "0");
        if (exists) {
            subNode.setSubNodeValue("Size", size);
            subNode.setSubNodeValue("SHA1", sha1);
        }
    }

    /**
     * networkType is a raw int here, not the NetworkType enum that setNetworkType uses. All seven
     * values are primitives, so every attribute is written on each call.
     */
    public void addNetworkUsage(int networkType, long startTime, long endTime, long totalBytesReceived,
                                long roamingBytesReceived, long totalBytesSent, long roamingBytesSent) {
        MessageNode fileNode = node.getOrCreateNode("NetworkUsages", true);
        MessageNode subNode = fileNode.addSubNode("NetworkUsage");
        subNode.setSubNodeValue("@NetworkType", networkType);
        subNode.setSubNodeValue("@StartTime", startTime);
        subNode.setSubNodeValue("@EndTime", endTime);
        subNode.setSubNodeValue("@TotalBytesReceived", totalBytesReceived);
        subNode.setSubNodeValue("@RoamingBytesReceived", roamingBytesReceived);
        subNode.setSubNodeValue("@TotalBytesSent", totalBytesSent);
        subNode.setSubNodeValue("@RoamingBytesSent", roamingBytesSent);
    }

    /**
     * Writes under OperatingSystem, next to the version, language and firmware values set above.
     */
    public void setSecurityPatchLevel(String securityPatchLevel) {
        node.setSubNodeValue("OperatingSystem/SecurityPatchLevel", securityPatchLevel);
    }
}
