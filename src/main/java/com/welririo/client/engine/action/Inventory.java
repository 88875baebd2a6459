package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.ActivationState;
import com.welririo.common.AdminState;
import com.welririo.common.AppListType;
import com.welririo.common.BatteryHealth;
import com.welririo.common.DeviceFeature;
import com.welririo.common.FeatureState;
import com.welririo.common.HardwareFeature;
import com.welririo.common.LocationSource;
import com.welririo.common.MessageType;
import com.welririo.common.NetworkType;
import com.welririo.common.PasswordQuality;
import com.welririo.common.PolicyState;
import com.welririo.common.SensorType;
import com.welririo.common.SimState;
import com.welririo.common.StorageType;
import com.welririo.common.SupportState;
import com.welririo.common.ToggleState;
import com.welririo.common.UserRestriction;
import com.welririo.common.YesNo;

import java.util.List;

/**
 * Device inventory message. Each setter writes one value at a fixed path under the message node.
 */
public class Inventory extends CloneableMessage {

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public Inventory() {
        super(MessageType.INVENTORY);
        node.setSubNodeValue3("@Version", 3);
    }

    /**
     * Reached only through duplicate.
     */
    private Inventory(Inventory other) {
        super(other);
    }

    protected Inventory duplicate() {
        return new Inventory(this);
    }

    // version number and time
    public void setVersion(int version) {
        node.setSubNodeValue3("@Version", version);
    }

    public void setTime(long time) {
        node.setSubNodeValue3("@Time", time);
    }

    // client information
    public void setClientVersion(String clientVersion) {
        node.setSubNodeValue2("Client/Version", clientVersion);
    }

    public void setBuildNumber(int buildNumber) {
        node.setSubNodeValue3("Client/BuildNumber", buildNumber);
    }

    // device information
    public void setImei(String imei) {
        node.setSubNodeValue2("Device/IMEI", imei);
    }

    public void setManufacturer(String manufacturer) {
        node.setSubNodeValue2("Device/Manufacturer", manufacturer);
    }

    public void setDeviceType(String deviceType) {
        node.setSubNodeValue2("Device/DeviceType", deviceType);
    }

    public void setRamSize(Long ramSize) {
        node.setSubNodeValue3("Device/RamSize", ramSize);
    }

    public void setBoard(String board) {
        node.setSubNodeValue2("Device/Board", board);
    }

    public void setUptime(Long uptime) {
        node.setSubNodeValue3("General/Uptime", uptime);
    }

    public void setModel(String model) {
        node.setSubNodeValue2("Device/Model", model);
    }

    public void setHardwareSerialNumber(String hardwareSerialNumber) {
        node.setSubNodeValue2("Device/HardwareSerialNumber", hardwareSerialNumber);
    }

    public void setSerialNumber(String serialNumber) {
        node.setSubNodeValue2("Device/SerialNumber", serialNumber);
    }

    public void setAndroidId(String androidId) {
        node.setSubNodeValue2("Device/AndroidID", androidId);
    }

    public void setWifiMac(String wifiMac) {
        node.setSubNodeValue2("Device/WiFiMAC", wifiMac);
    }

    public void setBluetoothMac(String bluetoothMac) {
        node.setSubNodeValue2("Device/BluetoothMAC", bluetoothMac);
    }

    // Operating system information
    public void setOsVersion(String osVersion) {
        node.setSubNodeValue2("OperatingSystem/Version", osVersion);
    }

    public void setOsLanguage(String osLanguage) {
        node.setSubNodeValue2("OperatingSystem/Language", osLanguage);
    }

    public void setFirmware(String firmware) {
        node.setSubNodeValue2("OperatingSystem/Firmware", firmware);
    }

    // mobile network information
    public void setCurrentCountryCode(String currentCountryCode) {
        node.setSubNodeValue2("Telephony/CurrentCountryCode", currentCountryCode);
    }

    public void setHomeCountryCode(String homeCountryCode) {
        node.setSubNodeValue2("Telephony/HomeCountryCode", homeCountryCode);
    }

    public void setCurrentNetworkCode(String currentNetworkCode) {
        node.setSubNodeValue2("Telephony/CurrentNetworkCode", currentNetworkCode);
    }

    public void setHomeNetworkCode(String homeNetworkCode) {
        node.setSubNodeValue2("Telephony/HomeNetworkCode", homeNetworkCode);
    }

    public void setOperatorName(String operatorName) {
        node.setSubNodeValue2("Telephony/OperatorName", operatorName);
    }

    public void setCellId(Integer cellId) {
        node.setSubNodeValue3("Telephony/CellID", cellId);
    }

    public void setLocationAreaCode(Integer locationAreaCode) {
        node.setSubNodeValue3("Telephony/LocationAreaCode", locationAreaCode);
    }

    /**
     * Enum setters write getValue(), and a null enum writes null in its place.
     */
    public void setNetworkType(NetworkType networkType) {
        node.setSubNodeValue2("Telephony/NetworkType", networkType == null ? null : networkType.getValue());
    }

    /**
     * Booleans are written as 1 or 0, never as true/false. The same holds for the other boolean
     * setters here.
     */
    public void setRoaming(boolean roaming) {
        node.setSubNodeValue3("Telephony/IsRoaming", roaming ? 1 : 0);
    }

    public void setRoamingEnabled(boolean roamingEnabled) {
        node.setSubNodeValue3("Telephony/RoamingEnabled", roamingEnabled ? 1 : 0);
    }

    public void setIccid(String iccid) {
        node.setSubNodeValue2("Telephony/ICCID", iccid);
    }

    public void setImsi(String imsi) {
        node.setSubNodeValue2("Telephony/IMSI", imsi);
    }

    public void setSimState(SimState simState) {
        node.setSubNodeValue2("Telephony/SIMState", simState == null ? null : simState.getValue());
    }

    public void setPhoneNumber(String phoneNumber) {
        node.setSubNodeValue2("Telephony/PhoneNumber", phoneNumber);
    }

    // security information
    public void setRooted(boolean rooted) {
        node.setSubNodeValue3("Security/Rooted", rooted ? 1 : 0);
    }

    public void setStorageEncryptionRequired(SupportState storageEncryptionRequired) {
        node.setSubNodeValue2("Security/StorageEncryption/@Required",
                storageEncryptionRequired == null ? null : storageEncryptionRequired.getValue());
    }

    public void setStorageEncryptionStatus(ActivationState storageEncryptionStatus) {
        node.setSubNodeValue2("Security/StorageEncryption/Status",
                storageEncryptionStatus == null ? null : storageEncryptionStatus.getValue());
    }

    public void setDeviceAdministrationEnabled(boolean deviceAdministrationEnabled) {
        node.setSubNodeValue3("Security/DeviceAdministrationEnabled", deviceAdministrationEnabled ? 1 : 0);
    }

    public void setPasswordSufficient(boolean passwordSufficient) {
        node.setSubNodeValue3("Security/PasswordPolicy/@IsSufficient", passwordSufficient ? 1 : 0);
    }

    public void setPasswordSet(YesNo passwordSet) {
        node.setSubNodeValue2("Security/PasswordPolicy/@IsSet", passwordSet == null ? null : passwordSet.getValue());
    }

    public void setPasswordMinLength(Integer passwordMinLength) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinLength", passwordMinLength);
    }

    public void setPasswordQuality(PasswordQuality passwordQuality) {
        node.setSubNodeValue2("Security/PasswordPolicy/QualityRequirement",
                passwordQuality == null ? null : passwordQuality.getValue());
    }

    public void setMaxScreenLockTimeout(Integer maxScreenLockTimeout) {
        node.setSubNodeValue3("Security/PasswordPolicy/MaxScreenLockTimeout", maxScreenLockTimeout);
    }

    public void setMaxPasswordAttempts(Integer maxPasswordAttempts) {
        node.setSubNodeValue3("Security/PasswordPolicy/MaxPasswordAttempts", maxPasswordAttempts);
    }

    public void setMinLetters(Integer minLetters) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinLetters", minLetters);
    }

    public void setMinLowerCaseLetters(Integer minLowerCaseLetters) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinLowerCaseLetters", minLowerCaseLetters);
    }

    public void setMinUpperCaseLetters(Integer minUpperCaseLetters) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinUpperCaseLetters", minUpperCaseLetters);
    }

    public void setMinNonLetters(Integer minNonLetters) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinNonLetters", minNonLetters);
    }

    public void setMinNumbers(Integer minNumbers) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinNumbers", minNumbers);
    }

    public void setMinSymbols(Integer minSymbols) {
        node.setSubNodeValue3("Security/PasswordPolicy/MinSymbols", minSymbols);
    }

    public void setPasswordExpirationAge(Integer passwordExpirationAge) {
        node.setSubNodeValue3("Security/PasswordPolicy/ExpirationAge", passwordExpirationAge);
    }

    public void setPasswordHistoryRestriction(Integer passwordHistoryRestriction) {
        node.setSubNodeValue3("Security/PasswordPolicy/HistoryRestriction", passwordHistoryRestriction);
    }

    /**
     * Unlike the other enum setters there is no null check, so safe must be non-null.
     */
    public void setSafe(AdminState safe) {
        node.setSubNodeValue2("Security/SAFE", safe.getValue());
    }

    // display information
    public void setResolution(String resolution) {
        node.setSubNodeValue2("Display/Resolution", resolution);
    }

    public void setPhysicalSize(Double physicalSize) {
        node.setSubNodeValue3("Display/PhysicalSize", physicalSize);
    }

    public void setRefreshRate(Float refreshRate) {
        node.setSubNodeValue3("Display/RefreshRate", refreshRate);
    }

    public void setDensity(String density) {
        node.setSubNodeValue2("Display/Density", density);
    }

    // CPU information
    public void setCpuArchitecture(String cpuArchitecture) {
        node.setSubNodeValue2("CPU/Architecture", cpuArchitecture);
    }

    public void setCpuCoreCount(Integer cpuCoreCount) {
        node.setSubNodeValue3("CPU/CoreCount", cpuCoreCount);
    }

    public void setCpuMaxFrequency(Integer cpuMaxFrequency) {
        node.setSubNodeValue3("CPU/MaxFrequency", cpuMaxFrequency);
    }

    public void setCpuInstructionSet(String cpuInstructionSet) {
        node.setSubNodeValue2("CPU/InstructionSet", cpuInstructionSet);
    }

    // power information
    public void setChargeLevel(Float chargeLevel) {
        node.setSubNodeValue3("Battery/ChargeLevel", chargeLevel);
    }

    public void setBatteryTechnology(String batteryTechnology) {
        node.setSubNodeValue2("Battery/Technology", batteryTechnology);
    }

    public void setVoltage(Float voltage) {
        node.setSubNodeValue3("Battery/Voltage", voltage);
    }

    public void setTemperature(Float temperature) {
        node.setSubNodeValue3("Battery/Temperature", temperature);
    }

    public void setBatteryHealth(BatteryHealth batteryHealth) {
        node.setSubNodeValue2("Battery/Health", batteryHealth == null ? null : batteryHealth.getValue());
    }

    /**
     * A null or empty list returns before the ApplicationRestrictions node is created, so no empty
     * container is written. listType may be null.
     */
    public void addApplicationRestrictions(List<String> list, AppListType listType) {
        if (list == null || list.isEmpty()) {
            return;
        }

        // Repeated calls share the container from getOrCreateNode, and @RestrictionsType is
        // written again on each call with this listType.
        MessageNode restrictionNode = node.getOrCreateNode("ApplicationRestrictions", true);
        restrictionNode.setSubNodeValue2("@RestrictionsType", listType == null ? null : listType.getValue());
        // Writes one Application child per entry, in list order. A package listed twice is written
        // twice.
        for (String packageName : list) {
            MessageNode subNode = restrictionNode.addSubNode("Application");
            subNode.setSubNodeValue2("@PackageName", packageName);
        }
    }

    /**
     * If either argument is null, nothing is written and no Restrictions container is created.
     */
    public void addRestriction(DeviceFeature type, PolicyState value) {
        if (value == null || type == null) {
            return;
        }

        // Shares the "Restrictions" container with addRestrictionByAccess. Entries from the two
        // methods differ only in their @Type value.
        MessageNode restrictionNode = node.getOrCreateNode("Restrictions", true);
        MessageNode subNode = restrictionNode.addSubNode("Restriction");
        subNode.setSubNodeValue2("@Type", type.getValue());
        subNode.setSubNodeValue2("@Value", value.getValue());
    }

    public void addRestrictionByAccess(UserRestriction type, PolicyState value) {
        if (value == null || type == null) {
            return;
        }

        MessageNode restrictionNode = node.getOrCreateNode("Restrictions", true);
        MessageNode subNode = restrictionNode.addSubNode("Restriction");
        subNode.setSubNodeValue2("@Type", type.getValue());
        subNode.setSubNodeValue2("@Value", value.getValue());
    }

    /**
     * The arguments go in unchecked. Each call adds another Account entry.
     */
    public void addExchangeAccount(String emailAddress, String accountName) {
        MessageNode restrictionNode = node.getOrCreateNode("ExchangeAccounts", true);
        MessageNode subNode = restrictionNode.addSubNode("Account");
        subNode.setSubNodeValue2("EmailAddress", emailAddress);
        subNode.setSubNodeValue2("AccountName", accountName);
    }

    /**
     * powerUsage is a primitive float, so it is written on every call.
     */
    public void addSensor(SensorType sensorType, String name, String vendor, float powerUsage) {
        MessageNode restrictionNode = node.getOrCreateNode("Sensors", true);
        MessageNode subNode = restrictionNode.addSubNode("Sensor");
        subNode.setSubNodeValue2("@Type", sensorType == null ? null : sensorType.getValue());
        subNode.setSubNodeValue2("@Name", name);
        subNode.setSubNodeValue2("@Vendor", vendor);
        subNode.setSubNodeValue3("@PowerUsage", powerUsage);
    }

    /**
     * hasFlash is always written as 1 or 0. focalLength and megaPixels may be null.
     */
    public void addCamera(boolean hasFlash, Float focalLength, Double megaPixels) {
        MessageNode restrictionNode = node.getOrCreateNode("Cameras", true);
        MessageNode subNode = restrictionNode.addSubNode("Camera");
        subNode.setSubNodeValue3("@HasFlash", hasFlash ? 1 : 0);
        subNode.setSubNodeValue3("@FocalLength", focalLength);
        subNode.setSubNodeValue3("@MegaPixels", megaPixels);
    }

    /**
     * Each call appends one Software entry with no duplicate check. isLauncher is written as 1 or
     * 0.
     */
    public void addInstalledSoftware(String name, String identifier,
                                     String version, Long size, boolean isLauncher) {
        MessageNode restrictionNode = node.getOrCreateNode("InstalledSoftware", true);
        MessageNode subNode = restrictionNode.addSubNode("Software");
        subNode.setSubNodeValue2("Name", name);
        subNode.setSubNodeValue2("Identifier", identifier);
        subNode.setSubNodeValue2("Version", version);
        subNode.setSubNodeValue3("Size", size);
        subNode.setSubNodeValue3("IsLauncher", isLauncher ? 1 : 0);
    }

    public void addDisk(StorageType type, Long freeSpace, Long totalSpace, String volume) {
        MessageNode restrictionNode = node.getOrCreateNode("Disks", true);
        MessageNode subNode = restrictionNode.addSubNode("Disk");
        subNode.setSubNodeValue3("@FreeSpace", freeSpace);
        subNode.setSubNodeValue3("@TotalSpace", totalSpace);
        subNode.setSubNodeValue2("@Type", type == null ? null : type.getValue());
        subNode.setSubNodeValue2("@Volume", volume);
    }

    public void addAccessPoint(String ssid, ToggleState status) {
        MessageNode restrictionNode = node.getOrCreateNode("AccessPoints", true);
        MessageNode subNode = restrictionNode.addSubNode("AccessPoint");
        subNode.setSubNodeValue2("@SSID", ssid);
        subNode.setSubNodeValue2("@Status", status == null ? null : status.getValue());
    }

    /**
     * feature must be non-null, because getValue() is called without a check.
     */
    public void addDeviceFeature(HardwareFeature feature) {
        MessageNode restrictionNode = node.getOrCreateNode("DeviceFeatures", true);
        MessageNode subNode = restrictionNode.addSubNode("DeviceFeature");
        subNode.setSubNodeValue2("@FeatureKey", feature.getValue());
    }

    /**
     * type and state must both be non-null. Neither is checked.
     */
    public void addServiceState(LocationSource type, FeatureState state) {
        MessageNode restrictionNode = node.getOrCreateNode("ServiceStates", true);
        MessageNode subNode = restrictionNode.addSubNode("ServiceState");
        subNode.setSubNodeValue2("@Type", type.getValue());
        subNode.setSubNodeValue2("@State", state.getValue());
    }

    /**
     * Entries are added with addSubNode, so each call appends a full File entry. Exists is written
     * as the string "1" or "0".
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
        // Size and SHA1 are written only for files that exist. Otherwise the sha1 and size
        // arguments are ignored.
        if (exists) {
            subNode.setSubNodeValue3("Size", size);
            subNode.setSubNodeValue2("SHA1", sha1);
        }
    }

    /**
     * All arguments are primitive, so every attribute is always written. networkType is a raw int,
     * not an enum.
     */
    public void addNetworkUsage(int networkType, long startTime, long endTime, long totalBytesReceived,
                                long roamingBytesReceived, long totalBytesSent, long roamingBytesSent) {
        MessageNode fileNode = node.getOrCreateNode("NetworkUsages", true);
        MessageNode subNode = fileNode.addSubNode("NetworkUsage");
        subNode.setSubNodeValue3("@NetworkType", networkType);
        subNode.setSubNodeValue3("@StartTime", startTime);
        subNode.setSubNodeValue3("@EndTime", endTime);
        subNode.setSubNodeValue3("@TotalBytesReceived", totalBytesReceived);
        subNode.setSubNodeValue3("@RoamingBytesReceived", roamingBytesReceived);
        subNode.setSubNodeValue3("@TotalBytesSent", totalBytesSent);
        subNode.setSubNodeValue3("@RoamingBytesSent", roamingBytesSent);
    }

    /**
     * Writes to the OperatingSystem group, alongside setOsVersion and setFirmware.
     */
    public void setSecurityPatchLevel(String securityPatchLevel) {
        node.setSubNodeValue2("OperatingSystem/SecurityPatchLevel", securityPatchLevel);
    }
}
