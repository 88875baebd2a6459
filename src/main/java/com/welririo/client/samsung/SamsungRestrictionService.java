/*
 * Maps each DeviceFeature to calls on the device's enterprise policy objects, so that a feature
 * can be set to a PolicyState, read back as one, or reset. The constructor fetches the enterprise
 * device manager from the Context and caches its application, restriction, phone, location, Wi-Fi,
 * roaming and Bluetooth policies in final fields that setSetting and getSetting both use.
 * setSetting turns the requested state into one allow flag and calls the matching setter, while
 * getSetting turns the matching getter's answer back into a state. resetSettings drives setSetting
 * with NOT_SET for every feature, and isSettingsSupported drives getSetting until some feature
 * reads as restricted. A SecurityException from the policy objects reaches callers as a
 * ServiceException of type SAFE_NOT_ENABLED.
 */
package com.welririo.client.samsung;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BluetoothPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.WifiPolicy;
import android.content.Context;

import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.PolicyState;

import java.util.List;

/**
 * Holds no mutable state beyond the policy handles cached at construction, so each call reads or
 * writes the device directly.
 */
class SamsungRestrictionService implements SettingsManager{

	/**
	 * Policy handles fetched once in the constructor; only applicationPolicy is checked for null
	 * before use, in the setter and in the uninstall getter.
	 */
	private final ApplicationPolicy applicationPolicy;
	private final EnterpriseDeviceManager deviceManager;
	private final RestrictionPolicy restrictionPolicy;
	private final PhoneRestrictionPolicy phoneRestrictionPolicy;
	private final LocationPolicy locationPolicy;
	private final WifiPolicy wifiPolicy;
	private final RoamingPolicy roamingPolicy;
	private final BluetoothPolicy bluetoothPolicy;

	public SamsungRestrictionService(final Context aContext) {

		// A null Context is rejected before any lookup, so getSystemService is never called on
		// null.
		if (aContext == null) {
			throw new IllegalArgumentException("Parameter can't be null");
		}
		// The service is looked up by its string name and cast, and every policy field below is
		// fetched from this one manager.
		deviceManager = (EnterpriseDeviceManager) aContext.getSystemService("enterprise_policy");

        applicationPolicy = deviceManager.getApplicationPolicy();
        restrictionPolicy = deviceManager.getRestrictionPolicy();
        bluetoothPolicy = deviceManager.getBluetoothPolicy();
        phoneRestrictionPolicy = deviceManager.getPhoneRestrictionPolicy();
        locationPolicy = deviceManager.getLocationPolicy();
        wifiPolicy = deviceManager.getWifiPolicy();
        roamingPolicy = deviceManager.getRoamingPolicy();

		// A missing application policy is only logged, and construction still completes. The
		// application-policy features are then skipped.
		if (applicationPolicy == null) {
			ArmLogger.warn("SAFERestrictionService", "Unable to get an instance of application policy service");
		}
	}



	/**
	 * Resets all restriction values.
	 */
	@Override
	public void resetSettings() throws ServiceException {
		ArmLogger.debug("SAFERestrictionService", "clearRestrictions()");

		// Every feature except UNKNOWN goes through setSetting with NOT_SET, which setSetting
		// treats as allow, so a reset lifts restrictions; for GPS_STATE it only unlocks state
		// changes. A ServiceException or UnsupportedOperationException stops the loop, leaving the
		// features before it already reset.
		for (DeviceFeature item : DeviceFeature.values()) {
			if(item != DeviceFeature.UNKNOWN){
			   setSetting(item, PolicyState.NOT_SET);
			}
		}
	}


	/**
	 * Sets the restriction value.
	 */
	@Override
    public void setSetting(DeviceFeature aType, PolicyState aValue) throws ServiceException {

		ArmLogger.verbose("SAFERestrictionService", "setRestrictionState(), aType=" + aType + ", aValue=" + aValue);

		// UNKNOWN is refused before the switch, and this IllegalArgumentException is not turned
		// into a ServiceException.
		if(aValue == PolicyState.UNKNOWN){
			throw new IllegalArgumentException("UNKNOWN not allowed for RestrictionValue parameter");
		}
		
		try {
			// Only ALLOW and NOT_SET give true; DENY, ENABLED and DISABLED all give false. For
			// example setSetting(CAMERA, NOT_SET) calls setCameraState(true), and
			// setSetting(CAMERA, DENY) calls setCameraState(false).
			boolean boolValue = aValue == PolicyState.ALLOW || aValue == PolicyState.NOT_SET;

			switch (aType) {
				// These two features are accepted but change nothing on the device.
				case DENY_ADMIN_REMOVAL_APPLICATIONS:
					// ignore this case for now
					break;
				case DENY_FORCE_STOP:
					// ignore this case for now
					break;
				case NATIVE_BROWSER:
					// Without an application policy the four app features and
					// APPLICATION_UNINSTALL do nothing and return normally instead of failing.
					if (applicationPolicy == null) break;
					if (boolValue) {
						applicationPolicy.enableAndroidBrowser();
					} else {
						applicationPolicy.disableAndroidBrowser();
					}
					break;
				case PLAY_STORE:
					if (applicationPolicy == null) break;
					if (boolValue) {
						applicationPolicy.enableAndroidMarket();
					} else {
						applicationPolicy.disableAndroidMarket();
					}
					break;
				case VOICE_DIALER:
					if (applicationPolicy == null) break;
					if (boolValue) {
						applicationPolicy.enableVoiceDialer();
					} else {
						applicationPolicy.disableVoiceDialer();
					}
					break;
				case YOUTUBE:
					if (applicationPolicy == null) break;
					if (boolValue) {
						applicationPolicy.enableYouTube();
					} else {
						applicationPolicy.disableYouTube();
					}
					break;

				case BACKUP:
					restrictionPolicy.setBackup(boolValue);
					break;
				case GOOGLE_CRASH_REPORT:
					restrictionPolicy.allowGoogleCrashReport(boolValue);
					break;
				case POWER_OFF:
					restrictionPolicy.allowPowerOff(boolValue);
					break;
				case SAFE_MODE:
					restrictionPolicy.allowSafeMode(boolValue);
					break;
				case SETTING_CHANGES:
					restrictionPolicy.allowSettingsChanges(boolValue);
					break;
				case STOP_SYSTEM_APP:
					restrictionPolicy.allowStopSystemApp(boolValue);
					break;
				case TETHERING:
					restrictionPolicy.setTethering(boolValue);
					break;
				case USB_HOST_STORAGE:
					restrictionPolicy.allowUsbHostStorage(boolValue);
					break;
				case USB_DEBUGGING:
					restrictionPolicy.setUsbDebuggingEnabled(boolValue);
					break;
				case ANDROID_BEAM:
					restrictionPolicy.allowAndroidBeam(boolValue);
					break;
				case ROAMING_VOICE_CALLS:
					roamingPolicy.setRoamingVoiceCalls(boolValue);
				    break;
				case CELLULAR_DATA:
					restrictionPolicy.setCellularData(boolValue);
				    break;
				case BACKGROUND_DATA:
					restrictionPolicy.setBackgroundData(boolValue);
				    break;
				case NON_MARKET_APPS:
					restrictionPolicy.setAllowNonMarketApps(boolValue);
				    break;
				case INCOMING_MMS:
					phoneRestrictionPolicy.allowIncomingMms(boolValue);
				    break;
				case OUTGOING_MMS:
					phoneRestrictionPolicy.allowOutgoingMms(boolValue);
				    break;
				case OUTGOING_SMS:
					phoneRestrictionPolicy.allowOutgoingSms(boolValue);
				    break;
				case INCOMING_SMS:
					phoneRestrictionPolicy.allowIncomingSms(boolValue);
				    break;
				case VOICE_CALLS:
					// The flag is inverted: allowing voice calls turns emergency-only mode off,
					// and DENY turns it on.
					phoneRestrictionPolicy.setEmergencyCallOnly(!boolValue);
				    break;
				case ROAMING_DATA:
					// Roaming data, push and sync always receive the same flag, while getSetting
					// reads back only the data setting.
					roamingPolicy.setRoamingData(boolValue);
					roamingPolicy.setRoamingPush(boolValue);
					roamingPolicy.setRoamingSync(boolValue);
				    break;
				case GPS_STATE:
					// GPS_STATE ignores boolValue and looks at the state itself; ALLOW and DENY
					// match neither branch and change nothing.
					if (aValue == PolicyState.NOT_SET) {
						locationPolicy.setGPSStateChangeAllowed(true);
					} else if (aValue == PolicyState.ENABLED || aValue == PolicyState.DISABLED) {
						// unlock GPS state changes, set the GPS state and then lock it again
						locationPolicy.setGPSStateChangeAllowed(true);
						// The lock is lifted before startGPS and restored after it; getSetting
						// reports ENABLED or DISABLED only while changes are locked, so without
						// the final call the feature would read back as NOT_SET.
						locationPolicy.startGPS(aValue == PolicyState.ENABLED);
						locationPolicy.setGPSStateChangeAllowed(false);
					}
				    break;
				case LOCATION_PROVIDERS:
					// The same flag goes to every provider the device lists; a null list leaves
					// all providers untouched.
					List<String> providers = locationPolicy.getAllLocationProviders();
				    if(providers != null){
				    	for(String provider : providers){
				    		locationPolicy.setLocationProviderState(provider, boolValue);
				    	}
				    }
				    
				    break;
				case OPEN_WIFI_AP_CONNECTIONS:
					wifiPolicy.allowOpenWifiAp(boolValue);
				    break;
				case WIFI_STATE_CHANGE:
					wifiPolicy.setWifiStateChangeAllowed(boolValue);
				    break;
				case APPLICATION_UNINSTALL:
					if (applicationPolicy == null) break;
					// The uninstall mode is written as 1 for allow and 0 for deny; getSetting
					// treats any value other than 1 as DENY.
					applicationPolicy.setApplicationUninstallationMode(boolValue ? 1 : 0);
					break;	
				case ADMIN_REMOVAL:
					deviceManager.setAdminRemovable(boolValue);
				    break;		
				case BLUETOOTH_DISCOVERY:
					bluetoothPolicy.setDiscoverableState(boolValue);
				    break;
				case CAMERA:
					restrictionPolicy.setCameraState(boolValue);
				    break;
				case SD_CARD:
					restrictionPolicy.setSdCardState(boolValue);
				    break;
				case WIFI:
					restrictionPolicy.allowWiFi(boolValue);
					break;
				case OTA_UPGRADE:
					restrictionPolicy.allowOTAUpgrade(boolValue);
					break;
				case CLIPBOARD:
					restrictionPolicy.setClipboardEnabled(boolValue);
					break;	
				case FIRMWARE_FLASHING:
					// the firmware recovery method is missing on some devices
					try {
						// On a device without this method the call throws NoSuchMethodError; it is
						// logged and setSetting then returns normally.
						restrictionPolicy.allowFirmwareRecovery(boolValue);
					} catch (NoSuchMethodError e) {
						ArmLogger.warn("SAFERestrictionService", "allowFirmwareRecovery() not supported in this device.");
					}
				    break;
				case AUDIO_RECORD:
					restrictionPolicy.allowAudioRecord(boolValue);
				    break;
				case MICROPHONE:
					restrictionPolicy.setMicrophoneState(boolValue);
				    break;
				case BLUETOOTH:
					restrictionPolicy.allowBluetooth(boolValue);
				    break;
				case FACTORY_RESET:
					restrictionPolicy.allowFactoryReset(boolValue);
				    break;
				case SCREEN_CAPTURE:
					restrictionPolicy.setScreenCapture(boolValue);
				    break;
				case SD_CARD_WRITE:
					restrictionPolicy.allowSDCardWrite(boolValue);
				    break;	
				// A feature with no case here, UNKNOWN included, ends in an
				// UnsupportedOperationException that is not wrapped.
				default:
					throw new UnsupportedOperationException("Unknown RestrictionType: " + aType);
			}					
		} catch (SecurityException exception) {
			// The SecurityException is logged and rethrown as a ServiceException; calls that
			// already ran in the same case, such as earlier roaming setters, stay applied.
			ArmLogger.debug("SAFERestrictionService", exception);
			throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Setting restriction state");
		}
	}


	/**
	 * Returns the restriction value read from the device.
	 */
	@Override
	public PolicyState getSetting(DeviceFeature aType) throws ServiceException {

		ArmLogger.verbose("SAFERestrictionService", "getRestrictionState(), aType=" + aType);

		// Every case assigns this, but the firmware case can set it to null, so callers may
		// receive null.
		PolicyState value = null;

		try {
			switch (aType) {
				// Six features are never read from the device and always report UNKNOWN, even
				// though setSetting changes four of them.
				case DENY_FORCE_STOP:
					// ignore this case for now
					value = PolicyState.UNKNOWN;
					break;
				case DENY_ADMIN_REMOVAL_APPLICATIONS:
					// ignore this case for now
					value = PolicyState.UNKNOWN;
					break;	
				case NATIVE_BROWSER:
					// ignore this case for now
					value = PolicyState.UNKNOWN;
					break;
				case PLAY_STORE:
					value = PolicyState.UNKNOWN;
					// ignore this case for now
					break;
				case VOICE_DIALER:
					value = PolicyState.UNKNOWN;
					// ignore this case for now
					break;
				case YOUTUBE:
					value = PolicyState.UNKNOWN;
					// ignore this case for now
					break;
				case LOCATION_PROVIDERS:
					// Reads as ALLOW if at least one provider is on, and as DENY if all are off or
					// the list is null or empty. For example, with two providers listed as off
					// then on, the loop reaches the second and stops with ALLOW.
					value = PolicyState.DENY;
				    List<String> providers = locationPolicy.getAllLocationProviders();
				    if(providers != null){
						    for(String provider : providers){
						    	if(locationPolicy.getLocationProviderState(provider)){
						    		value = PolicyState.ALLOW;
						    		break;
						    	}
						    }
				    }

					break;
				case BACKUP:
					// Each boolean getter maps true to ALLOW and false to DENY, so these features
					// never read as NOT_SET.
					value = restrictionPolicy.isBackupAllowed(false) ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case GOOGLE_CRASH_REPORT:
					value = restrictionPolicy.isGoogleCrashReportAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case POWER_OFF:
					value = restrictionPolicy.isPowerOffAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case SAFE_MODE:
					value = restrictionPolicy.isSafeModeAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case SETTING_CHANGES:
					value = restrictionPolicy.isSettingsChangesAllowed(false) ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case STOP_SYSTEM_APP:
					value = restrictionPolicy.isStopSystemAppAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case TETHERING:
					value = restrictionPolicy.isTetheringEnabled()  ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case USB_HOST_STORAGE:
					value = restrictionPolicy.isUsbHostStorageAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case USB_DEBUGGING:
					value = restrictionPolicy.isUsbDebuggingEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case ANDROID_BEAM:
					value = restrictionPolicy.isAndroidBeamAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case ROAMING_VOICE_CALLS:
					value = roamingPolicy.isRoamingVoiceCallsEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case CELLULAR_DATA:
					value = restrictionPolicy.isCellularDataAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case BACKGROUND_DATA:
					value = restrictionPolicy.isBackgroundDataEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case NON_MARKET_APPS:
					value = restrictionPolicy.isNonMarketAppAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case INCOMING_MMS:
					value = phoneRestrictionPolicy.isIncomingMmsAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case OUTGOING_MMS:
					value = phoneRestrictionPolicy.isOutgoingMmsAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;				    
				case OUTGOING_SMS:
					value = phoneRestrictionPolicy.isOutgoingSmsAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case INCOMING_SMS:
					value = phoneRestrictionPolicy.isIncomingSmsAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case VOICE_CALLS:
					// Mirrors the inverted setter: emergency-only mode on reads as DENY.
					value = phoneRestrictionPolicy.getEmergencyCallOnly(false) ? PolicyState.DENY : PolicyState.ALLOW;
				    break;													
				case ROAMING_DATA:
					value = roamingPolicy.isRoamingDataEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case GPS_STATE:
					// GPS state is only enforced while GPS state changes are locked
					if (locationPolicy.isGPSStateChangeAllowed()) {
						// While changes are allowed, GPS reads as NOT_SET whether it is on or off,
						// matching what setSetting leaves after a reset.
						value = PolicyState.NOT_SET;
					} else {
						value = locationPolicy.isGPSOn() ? PolicyState.ENABLED : PolicyState.DISABLED;
					}
				    break;		
				case OPEN_WIFI_AP_CONNECTIONS:
					value = wifiPolicy.isOpenWifiApAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case WIFI_STATE_CHANGE:
					value = wifiPolicy.isWifiStateChangeAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case APPLICATION_UNINSTALL:
					// Without an application policy this reads UNKNOWN; otherwise only mode 1 is
					// ALLOW.
					value = applicationPolicy == null ? PolicyState.UNKNOWN : (applicationPolicy.getApplicationUninstallationMode() == 1 ? PolicyState.ALLOW: PolicyState.DENY);
					break;	
				case ADMIN_REMOVAL:
					value = deviceManager.getAdminRemovable() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case BLUETOOTH_DISCOVERY:
					value = bluetoothPolicy.isDiscoverableEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case CAMERA:
					value = restrictionPolicy.isCameraEnabled(false) ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case SD_CARD:
					value = restrictionPolicy.isSdCardEnabled() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;		
				case WIFI:
					value = restrictionPolicy.isWiFiEnabled(false) ? PolicyState.ALLOW: PolicyState.DENY;
				    break;				
				case OTA_UPGRADE:
					value = restrictionPolicy.isOTAUpgradeAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
					break;	
				case CLIPBOARD:
					value = restrictionPolicy.isClipboardAllowed(false) ? PolicyState.ALLOW: PolicyState.DENY;
					break;
				case AUDIO_RECORD:
					value = restrictionPolicy.isAudioRecordAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case MICROPHONE:
					value = restrictionPolicy.isMicrophoneEnabled(false) ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case BLUETOOTH:
					value = restrictionPolicy.isBluetoothEnabled(false) ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case FACTORY_RESET:
					value = restrictionPolicy.isFactoryResetAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case SCREEN_CAPTURE:
					value = restrictionPolicy.isScreenCaptureEnabled(false) ? PolicyState.ALLOW: PolicyState.DENY;
				    break;
				case SD_CARD_WRITE:
					value = restrictionPolicy.isSDCardWriteAllowed() ? PolicyState.ALLOW: PolicyState.DENY;
				    break;	
				case FIRMWARE_FLASHING:
					// the firmware recovery method is missing on some devices
					try {
						value = restrictionPolicy.isFirmwareRecoveryAllowed(false) ? PolicyState.ALLOW : PolicyState.DENY;
					} catch (NoSuchMethodError e) {
						// On devices lacking the method the result is null rather than UNKNOWN,
						// and isSettingsSupported then counts the feature as not restricted.
						value = null;
					}
				    break;	
				default:
					throw new UnsupportedOperationException("Unknown RestrictionType: " + aType);
			}
		} catch (SecurityException exception) {
			// Unlike in setSetting, the SecurityException is not logged before it is wrapped.
			throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Getting restriction state");
		}

		ArmLogger.verbose("SAFERestrictionService", "getRestrictionState(), value=" + value);

		return value;
	}


	/**
	 * Returns true as soon as any feature reads as restricted, and false if none does. Every
	 * getSetting call reached must succeed, because a ServiceException or
	 * UnsupportedOperationException from any feature escapes the loop.
	 */
	@Override
	public boolean isSettingsSupported() throws ServiceException {
		boolean isSupported = false;

		for(DeviceFeature item : DeviceFeature.values()){
			// The check sits at the top, so the loop ends on the iteration after a match and skips
			// the remaining features.
			if(isSupported){
				break;
			}

			if (item == DeviceFeature.UNKNOWN) {
				continue;
			}

			// Features are read from the device in enum order; on a device with nothing restricted
			// every feature is read and false is returned.
			PolicyState value = getSetting(item);
			
			switch (item) {
				case YOUTUBE:
				case VOICE_DIALER:
				case PLAY_STORE:
				case NATIVE_BROWSER:
					//we will always get UNKNOWN for this feature from it's getRestrictionState
					break;
				case GPS_STATE:
					//we will always get NOT_SET if GPS state changing is allowed
					isSupported = (value == PolicyState.ENABLED || value == PolicyState.DISABLED);					
					break;
				case DENY_FORCE_STOP:
					//we will always get UNKNOWN for this feature from it's getRestrictionState
					break;
				case DENY_ADMIN_REMOVAL_APPLICATIONS:
					//we will always get UNKNOWN for this feature from it's getRestrictionState
					break;	
				default:
					// Only DENY counts; ALLOW, UNKNOWN and null do not. For example,
					// APPLICATION_UNINSTALL with no application policy reads UNKNOWN and leaves
					// isSupported false.
					isSupported = value == PolicyState.DENY;					
					break;
			}			
		}

		return isSupported;
	}
}
