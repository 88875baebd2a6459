/*
 * Removes the management-related configuration from a device that is not a device owner, in two
 * separate calls. execute runs its removal steps in a fixed order: saved WiFi networks, settings
 * files, Exchange accounts, email accounts, and then active deployments and deployed files. The
 * failures the code expects from each step either become an UnenrollmentException that stops the
 * remaining steps, or are suppressed so the sequence goes on. finalizeUnenrollment is a separate
 * later call. It clears the settings store, disables device administration and shows a
 * notification that matches the unenroll command.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsException;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Set;

/**
 * Handles unenrolling a device from management.
 *
 */
final class DeviceUnenrollmentHandler  
	implements PolicyAction { 

  /**
   * Unenrolls a device from usual management. 
   * 
   * @throws UnenrollmentException exception during unenrollment process
   */
  @Override
  public void execute() throws UnenrollmentException {
    ArmLogger.debug(
      "UnenrollmentHandler",
      "startUnenrollment()");

    // This check runs before anything is removed, so a device owner gets code 105 and its device
    // state is left untouched.
    if (ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(ServiceLocator.getContext()))) {
      // unenrolling a device owner is not supported
      throw new UnenrollmentException(
          UnenrollmentException.FailureReason.DEVICE_OWNER, "Unable to unenroll device owner, use Wipe device to remove management");
    }
	    
    // The stored WiFi IDs are cleared only after removeNetworks returns. If it throws a
    // WifiException, the IDs stay in the store and the failure is reported as code 100.
    try {
      ArmLogger.debug(
        "UnenrollmentHandler",
        "startUnenrollment(), removing (old) WiFi configurations");
      
      // remove previously added wifi configurations
      SettingsStore store = ServiceLocator.getSettings();         
      
      // remove all previous added wifi configurations
      ServiceLocator.getNetworkConfigurator().removeNetworks(store.getWifiIds());         
      
      // remove the wifi settings related to the configurations
      store.edit().putWifiIds(null).apply();
    } catch (WifiException we) {
      ArmLogger.debug("UnenrollmentHandler", we);
      throw new UnenrollmentException(
          UnenrollmentException.FailureReason.WIFI_NETWORK_REMOVAL_FAILED, we.getMessage());
    }

    try {
      // Settings files are deleted only when write permission for external storage is granted.
      // Without that permission this step is skipped silently and unenrollment continues. A
      // SettingsException thrown here stops unenrollment with code 101.
      if (ContextCompat.checkSelfPermission(ServiceLocator.getContext(), 
          "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
        // settings file available, so delete settings files
        ArmLogger.debug(
          "UnenrollmentHandler",
          "startUnenrollment(), removing settings files");
        ServiceLocator.getSettingsFileHandler().removeSettings();
      }
    } catch (SettingsException se) {
      ArmLogger.debug("UnenrollmentHandler", se);
      throw new UnenrollmentException(UnenrollmentException.FailureReason.SETTINGS_REMOVAL_FAILED, se.getMessage());
    }

		// Only the Samsung ServiceException stops unenrollment, with code 102. The common
		// ServiceException is swallowed, and any other Throwable is only logged at verbose level,
		// so both of those let the later steps run.
		try {
      // remove the older platform Exchange accounts
      ArmLogger.debug("UnenrollmentHandler", "startUnenrollment(), removing (old) Exchange accounts");
			SafeManager.exchangeAccounts().removeAccounts();
		} catch (com.welririo.client.samsung.ServiceException se) {
			ArmLogger.debug("UnenrollmentHandler", se);
      throw new UnenrollmentException(UnenrollmentException.FailureReason.EXCHANGE_ACCOUNT_REMOVAL_FAILED, se.getMessage());			
		} catch (ServiceException se) {
			// ignored
		} catch (Throwable t) {
			ArmLogger.verbose("UnenrollmentHandler", t, "Unknown error during Exchange account removal");
		}

		// This step follows the same rule as the Exchange step: a Samsung ServiceException stops
		// unenrollment with code 103, and any other failure is ignored or logged.
		try {
      // remove the older platform Email accounts
      ArmLogger.debug("UnenrollmentHandler", "startUnenrollment(), removing (old) Email accounts");
			SafeManager.emailAccounts().removeAccounts();
		} catch (com.welririo.client.samsung.ServiceException se) {
			ArmLogger.debug("UnenrollmentHandler", se);
      throw new UnenrollmentException(UnenrollmentException.FailureReason.EMAIL_ACCOUNT_REMOVAL_FAILED, se.getMessage());
		} catch (ServiceException se) {
			// ignored
		} catch (Throwable t) {
			ArmLogger.verbose("UnenrollmentHandler", t, "Unknown error during email account removal");
		}
		
    ArmLogger.debug("UnenrollmentHandler", "startUnenrollment(), removing active deployments");
    
    // No try block surrounds these last two calls. They are reached only when every earlier step
    // returned normally or had its failure suppressed.
    ServiceLocator.getPolicyHandler().removeActiveDeployments();
    
    ServiceLocator.getFileDeployer().removeDeployedFiles();
  }

  /**
   * Finishes unenrollment by clearing all remaining data and showing unenrollment notification.
   * 
   * @param aCommandType command used to unenroll
   */
  @Override
  public void finalizeUnenrollment(SecurityAction aCommandType) {
    ArmLogger.debug(
      "UnenrollmentHandler",
      "finalizeUnenrollment()");

    // clear the remaining settings data
    ArmLogger.debug(
      "UnenrollmentHandler",
      "finalizeUnenrollment(), clearing current settings");
    // This clears the whole settings store, which goes further than execute, where only the WiFi
    // ID entry was reset.
    ServiceLocator.getSettings().clearSettings();
    
    // disable device manager 
    ArmLogger.debug(
      "UnenrollmentHandler",
      "finalizeUnenrollment(), disabling administration");
    ServiceLocator.getDevicePolicy().disableAdministrator();
    
    // create unenrollment notification
    ArmLogger.debug(
      "UnenrollmentHandler",
      "finalizeUnenrollment(), showing unenrollment notification");
    // aCommandType must not be null, because equals is called on it. UNENROLL_MAIN_PROFILE gets
    // the main-profile removal notification, and every other value gets the general unenrollment
    // notification.
    if (aCommandType.equals(SecurityAction.UNENROLL_MAIN_PROFILE)) {
      ServiceLocator.getNotificationHandler().showMainProfileRemovalNotification();
    } else {
      ServiceLocator.getNotificationHandler().showUnenrollmentNotification();
    }
  }
}
