/*
 * Carries out security actions sent to the device and records each one as a SecurityActionRecord
 * in the security action database. execute picks one handler per action type. A handler usually
 * saves a start record through createActionRecord, does the work, saves an end status with an
 * error code on failure, closes the store and calls Utils.wakeUpClient. Some actions finish later.
 * Account removal and log upload are finished by callbacks, which keep their store open until
 * then. AFW enrollment is handed off through an ordered broadcast. Client updates are completed by
 * finalizeClientUpdate, and wipes by finalizeWipe. Unenrollment work goes to the handler from
 * ServiceLocator, both in execute and in finalizeUnenrollment.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.apps.work.dpcsupport.RemoveAccountCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountSupport;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.client.engine.d.b.security.LogRequestAction;
import com.welririo.client.engine.d.b.security.UpdateClientAction;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.log.SendCallback;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class is responsible for executing security actions.
 */
class SecurityActionExecutor
  implements PolicyListener {

	/**
	 * The context is used to open the action database, read the owner type, resolve error strings
	 * and send broadcasts.
	 */
	private Context context;
  
  public SecurityActionExecutor(Context aContext) {
	  context = aContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(SecurityActionMessage aAction) {
    // Each type goes to one handler. An unrecognised type is only logged, so no record is created
    // for it.
    switch (aAction.getSecurityActionType()) {
      case REQUEST_LOGS:
        sendLogs(aAction);
        break;
      case LOCK:
        lockDevice(aAction);
        break;
      case UNENROLL:
      // Both unenroll types go to the same method, and the record keeps whichever type arrived.
      case UNENROLL_MAIN_PROFILE:
        unenroll(aAction);
        break;
      case WIPE:
        wipeDevice(aAction);
        break;
      case RESET_PASSCODE:
        resetPasscode(aAction, false);
        break;
      case RESET_PROFILE_PASSCODE:
        resetPasscode(aAction, true);
        break;
      case PLAY_ALARM_SOUND:
        playAlarmSound(aAction);
        break;
      case AFW_ENROLL:
        startAfwEnrollment(aAction);
        break;
      case REBOOT:
        rebootDevice(aAction);
        break;
      case UPDATE_CLIENT:
        updateClient(aAction);
        break;
      case REMOVE_MANAGED_ACCOUNT:
        removeManagedAccount(aAction);
        break;
      default:
        ArmLogger.warn(
          "SecurityActionExecutor",
          "Unrecognized security action type: " + aAction.getSecurityActionType());
    }
  }

  /**
   * The record is saved as IN_PROGRESS before any checks. Removal needs a device-owner or
   * profile-owner mode and an existing work account. Without both, the record fails at once with
   * error code 7. With both, the final status is written later by the removal callback.
   */
  private void removeManagedAccount(SecurityActionMessage aAction) {
	  final EventStore session = DatabaseFactory.createSecurityActionDatabase(context);
	  final ManagementMode type = Utils.getOwnerType(context);
	  final SecurityActionRecord record = createActionRecord(session, aAction.getSecurityActionId(), SecurityAction.REMOVE_MANAGED_ACCOUNT, SecurityActionStatus.IN_PROGRESS);
      
      final boolean created = Utils.hasWorkAccount(context);

      if ((type.equals(ManagementMode.DEVICE_OWNER) || type.equals(ManagementMode.PROFILE_OWNER)) && created) {
    		WorkAccountSupport events = 
    			new WorkAccountSupport(context, AdminReceiver.getAdminComponent(context));
    		// Removal is asynchronous, so the store stays open here and is closed only by finish
    		// inside the callback.
    		events.removeAccounts(new RemoveAccountCallback() {
					@Override public void onSuccess() {
            ArmLogger.debug(
              "SecurityActionExecutor",
								"Successfully removed managed Google Play account");
            record.setStatus(SecurityActionStatus.COMPLETED);
            finish(record);
					}
					@Override public void onError(RemoveAccountCallback.RemovalErrorCode errorCode) {
						ArmLogger.error("SecurityActionExecutor",
              "Error while removing managed Google Play account: " + errorCode.toString());
              record.setStatus(SecurityActionStatus.FAILED);
							// Error code 8 is used only for failures reported by the removal
							// callback, while code 7 is used when the preconditions are not met.
							// The description is the name of the error code.
							record.setErrorCode(8);
							record.setErrorDescription(errorCode.toString());
							finish(record);
					}
		    	// Both callback outcomes end here. It marks the status as not yet reported, stamps
		    	// the end time in UTC, saves the record, closes the shared store and wakes the
		    	// client.
		    	private void finish(SecurityActionRecord aRecord) {
			      aRecord.setCurrentStatusReported(false);
			      aRecord.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			      session.saveItem(aRecord);
			      session.close();
			      Utils.wakeUpClient();
		    	}
    		});
      } else {
        ArmLogger.warn(
          "SecurityActionExecutor", 
          "Unable to remove managed Google Play account, managementType: "
            + type.toString() + ", account created: " + created);
        record.setStatus(SecurityActionStatus.FAILED);
        record.setErrorCode(7);
        record.setErrorDescription(context.getString(R.string.error_afw_no_account));
        record.setCurrentStatusReported(false);
        record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        session.saveItem(record);
        session.close();
        Utils.wakeUpClient();
      }
  }

    /**
     * Start provisioning process.
     * @param aAction the security action
     */
    private void startAfwEnrollment(SecurityActionMessage aAction) {
      // Chooses between three paths. A device that supports managed users and is not an owner gets
      // managed-profile provisioning. Otherwise, a device without a work account gets account
      // provisioning. Otherwise the action is already complete. Both provisioning paths leave the
      // record IN_PROGRESS and pass its ID in the broadcast as deployment_id. Every path saves,
      // closes the store and wakes the client at the end.
      final EventStore session = DatabaseFactory.createSecurityActionDatabase(context);
      final ManagementMode type = Utils.getOwnerType(context);
      final SecurityActionRecord record = 
    		  createActionRecord(session, aAction.getSecurityActionId(), SecurityAction.AFW_ENROLL,
    		    SecurityActionStatus.IN_PROGRESS);

      final boolean created = Utils.hasWorkAccount(context);
      // The else-if below is reached when the feature is missing or the device is already an
      // owner. For example, a profile owner without a work account takes the provisioning_type 2
      // path, while a profile owner that has an account is marked COMPLETED.
      if (context.getPackageManager().hasSystemFeature(
		  PackageManager.FEATURE_MANAGED_USERS) && !(type.equals(ManagementMode.DEVICE_OWNER)
  	      || type.equals(ManagementMode.PROFILE_OWNER))) {
        if (Utils.isProvisioningActionSupported(context, 
          DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
          // The notification and the broadcast both carry the security action ID, so later steps
          // can refer back to this record.
          ServiceLocator.getNotificationHandler().showProvisionManagedProfileNotification(record.getSecurityActionId());

          Intent task = new Intent("com.welririo.client.AFW_ENROLL_ACTION");
          task.putExtra("deployment_id", record.getSecurityActionId());
          task.putExtra(
            "provisioning_type", 
            1);
          context.sendOrderedBroadcast(task, null);
        } else {
  	      // When the platform does not support the managed-profile provisioning action, the action
  	      // fails with error code 4 and no broadcast is sent.
  	      record.setStatus(SecurityActionStatus.FAILED);
  	      record.setErrorCode(4);
  	      record.setErrorDescription(
            context.getString(R.string.error_afw_provisioning_not_allowed));
  	      record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        }
      } else if (!created) {
        // This path sends provisioning_type 2, while the managed-profile path sends 1. Both use
        // the same broadcast action.
        ServiceLocator.getNotificationHandler().showProvisionManagedAccountNotification(record.getSecurityActionId());

        Intent task = new Intent("com.welririo.client.AFW_ENROLL_ACTION");
        task.putExtra(
          "provisioning_type", 
          2);
        task.putExtra("deployment_id", record.getSecurityActionId());
        context.sendOrderedBroadcast(task, null);
      } else {
        // An owner device that already has a work account has nothing left to do, so the action is
        // marked COMPLETED directly.
        record.setStatus(SecurityActionStatus.COMPLETED);
        record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      }
      // This saves the status over the record first written by createActionRecord.
      session.saveItem(record);
      session.close();
      Utils.wakeUpClient();	  
    } 
	  
  
  /**
   * Saves the record right away, with a UTC start time and a not-reported flag, so that an action
   * which never finishes still leaves a stored trace. The returned instance is updated and saved
   * again by the caller.
   */
  private SecurityActionRecord createActionRecord(
		  EventStore aSession, long aId, SecurityAction aType, SecurityActionStatus aStatus) {
    final SecurityActionRecord record = new SecurityActionRecord();
    record.setSecurityActionId(aId);
    record.setType(aType);
    record.setStartTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    record.setStatus(aStatus);
    record.setCurrentStatusReported(false);
    aSession.saveItem(record);
    return record;
  }

  /**
   * Produces COMPLETED, or FAILED with error code 1 when the device lock throws a PolicyException.
   */
  private void lockDevice(SecurityActionMessage aAction) {
    if (aAction == null) {
      throw new IllegalArgumentException("aAction can't be null!");
    }
    EventStore record = DatabaseFactory.createSecurityActionDatabase(context);
    
	SecurityActionRecord action =
      createActionRecord(record, aAction.getSecurityActionId(), SecurityAction.LOCK, 
		SecurityActionStatus.IN_PROGRESS);
    
    ManagementMode type = Utils.getOwnerType(context);
    // A profile owner locks the profile first. A failure here is ignored, and the device lock
    // below is still attempted in every mode.
    if (type.equals(ManagementMode.PROFILE_OWNER)) {
	  try {
		ServiceLocator.getProfilePolicy().lockDevice();
	  } catch (ServiceException | PolicyException e) {
	    // failure to lock the profile is ignored
	  }
    }
    
    try {
      ServiceLocator.getDevicePolicy().lockDevice();
      action.setStatus(SecurityActionStatus.COMPLETED);
    } catch (PolicyException e) {
      action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(context.getString(R.string.error_lock_insufficient_rights));
      action.setErrorCode(1);
    }

    action.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    record.saveItem(action);
    
    record.close();
    Utils.wakeUpClient();
  }
  
  /**
   * The record starts as ACCEPTED_BY_DEVICE rather than IN_PROGRESS. The unenrollment handler's
   * own cleanup is left to the later finalizeUnenrollment call.
   */
  private void unenroll(SecurityActionMessage aAction) {
    if (aAction == null) {
      throw new IllegalArgumentException("aAction can't be null!");
    }
    EventStore record = DatabaseFactory.createSecurityActionDatabase(context);
    SecurityActionRecord action =
      createActionRecord(
        record, aAction.getSecurityActionId(), aAction.getSecurityActionType(),
        SecurityActionStatus.ACCEPTED_BY_DEVICE);

    try {
      // On failure, the record gets the exception's detail and its reason code. For example, a
      // device owner fails with code 105.
      ServiceLocator.getUnenrollmentHandler().execute();
      action.setStatus(SecurityActionStatus.COMPLETED);
    } catch (UnenrollmentException unenrollException) {
      action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(unenrollException.getDetail());
      action.setErrorCode(unenrollException.getErrorCode());
    }

    action.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    record.saveItem(action);
    
    record.close();
    Utils.wakeUpClient();
  }

  /**
   * Finalize unenrollment.
   * @param aCommandType command used to unenroll
   */
  @Override
  public void finalizeUnenrollment(SecurityAction aCommandType) {
	  ArmLogger.debug(
		"SecurityActionExecutor",
	    "finalizeUnenrollment()");
	  ServiceLocator.getUnenrollmentHandler().finalizeUnenrollment(aCommandType);
  }

  /**
   * Finalize wipe.
   * @param aSecurityActionId ID of the wipe command
   */
  @Override
  public void finalizeWipe(long aSecurityActionId) {
  	// Tries to allow factory reset through the Samsung restriction policy before resetting the
  	// device. The record is updated here only when the reset throws, and it is found by the ID of
  	// the wipe command.
  	ArmLogger.debug(
	      "SecurityActionExecutor",
	      "finalizeWipe(), aSecurityActionId=" + aSecurityActionId);    
  		
    // A failure to set the restriction is logged at info level and does not stop the reset
    // attempt.
    try {
      // allow factory reset
      SafeManager.restrictionPolicy().setSetting(
        DeviceFeature.FACTORY_RESET,
        PolicyState.ALLOW);
    } catch (ServiceException | com.welririo.client.samsung.ServiceException kex) {
      ArmLogger.info(
        "SecurityActionExecutor",
        kex,
        "KNOX not supported or enabled");
    }
	  
    try {
      ServiceLocator.getDevicePolicy().resetDevice();
    } catch (PolicyException e) {
      EventStore record = 
          DatabaseFactory.createSecurityActionDatabase(context);

      // This reloads the record that wipeDevice stored as ACCEPTED_BY_DEVICE and marks it FAILED
      // with error code 1 and the exception message.
      SecurityActionRecord item = record.getById(aSecurityActionId);
      item.setStatus(SecurityActionStatus.FAILED);
      item.setErrorDescription(e.getMessage());
      item.setErrorCode(1);
      item.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      item.setCurrentStatusReported(false);
      record.saveItem(item);
      
      record.close();
      Utils.wakeUpClient();
    }
  }
  
  /**
   * Only records that the wipe was accepted. The reset itself happens in finalizeWipe.
   */
  private void wipeDevice(SecurityActionMessage aAction) {
    if (aAction == null) {
      throw new IllegalArgumentException("aAction can't be null!");
    }
    EventStore record = DatabaseFactory.createSecurityActionDatabase(context);
    createActionRecord(record, aAction.getSecurityActionId(), SecurityAction.WIPE, SecurityActionStatus.ACCEPTED_BY_DEVICE);

    record.close();
    Utils.wakeUpClient();
  }

  /**
   * Reset passcode either on device or profile level depending on given parameter.
   * @param aAction the action to execute
   * @param aProfileOnly true to reset profile passcode, false to reset device passcode
   */
  private void resetPasscode(SecurityActionMessage aAction, boolean aProfileOnly) {
    // aProfileOnly selects the action type that is recorded and whether the profile policy or the
    // device policy is used.
    EventStore record = DatabaseFactory.createSecurityActionDatabase(context);

    SecurityActionRecord action =
      createActionRecord(
        record, aAction.getSecurityActionId(), 
    		aProfileOnly ? SecurityAction.RESET_PROFILE_PASSCODE : SecurityAction.RESET_PASSCODE, 
    			SecurityActionStatus.IN_PROGRESS);

    // management mode of the device
    ManagementMode type = Utils.getOwnerType(context);
    // A mismatch between the mode and the request is raised as a ServiceException. The last catch
    // turns it into FAILED with error code 2 and the custom error string. For example, a
    // device-level reset from a profile owner fails without touching the passcode.
    try {

      // profile passcode can only be reset by the profile owner
      if (aProfileOnly && !type.equals(ManagementMode.PROFILE_OWNER)) {
        throw new ServiceException(context.getString(R.string.error_not_profile_owner));
    	  
      // device passcode can't be reset by the profile owner
      } else if (!aProfileOnly && type.equals(ManagementMode.PROFILE_OWNER)) {
        throw new ServiceException(context.getString(R.string.error_profile_owner_device_passcode_reset));
      }
      
      final DevicePolicy manager = ServiceLocator.getDevicePolicy();
      
      // From Android O onwards, a profile reset uses the reset-password token from the message. On
      // earlier versions it falls back to resetPasscode.
      if (aProfileOnly) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          action.setNewPasscode(
            ServiceLocator.getProfilePolicy().generateResetPasscode(aAction.getResetPasswordToken()));
        } else {
          action.setNewPasscode(ServiceLocator.getProfilePolicy().resetPasscode());
        }
      } else {
        // token based reset requires Android O and an owner management mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O 
        		&& !type.equals(ManagementMode.NORMAL)) {
        	action.setNewPasscode(manager.generateResetPasscode(aAction.getResetPasswordToken()));
        } else {
        	// A NORMAL management mode, or a version before Android O, uses the reset call without
        	// a token.
        	action.setNewPasscode(manager.resetPasscode());
        }
      }
      
      // The status is set before the lock. If lockDevice then throws a PolicyException, COMPLETED
      // is replaced by FAILED with code 1, while the new passcode stays set on the record.
      action.setStatus(SecurityActionStatus.COMPLETED);

      manager.lockDevice();

    } catch (PasswordPolicyException e) {
    	// The catches are tried in this order. A PasswordPolicyException keeps its own message
    	// with code 2, and any other PolicyException gets the insufficient-rights text with code
    	// 1.
    	action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(e.getMessage());
      action.setErrorCode(2);
    } catch (PolicyException e) {
      action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(context.getString(R.string.error_reset_passcode_insufficient_rights));
      action.setErrorCode(1);
    } catch (ServiceException se) {
      action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(context.getString(R.string.error_reset_passcode_custom_error, se.getMessage()));
      action.setErrorCode(2);
    }

    action.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    record.saveItem(action);

    record.close();
    Utils.wakeUpClient();
  }

  /**
   * Showing the alarm notification counts as completing the action. Any Exception from it becomes
   * FAILED with error code 2 and the exception message.
   */
  private void playAlarmSound(SecurityActionMessage aAction) {
	ArmLogger.debug(
	  "SecurityActionExecutor",
	    "playAlarmSound()");
	  
    if (aAction == null) {
      throw new IllegalArgumentException("aAction can't be null!");
    }
    
    EventStore record = DatabaseFactory.createSecurityActionDatabase(context);

    SecurityActionRecord action =
      createActionRecord(
        record, aAction.getSecurityActionId(), SecurityAction.PLAY_ALARM_SOUND, SecurityActionStatus.IN_PROGRESS);

    try {
      
      ServiceLocator.getNotificationHandler().showPlayAlarmSoundNotification();
      action.setStatus(SecurityActionStatus.COMPLETED);
      
    } catch (Exception e) {
    	
      action.setStatus(SecurityActionStatus.FAILED);
      action.setErrorDescription(e.getMessage());
      action.setErrorCode(2);
      
    }

    action.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    record.saveItem(action);

    record.close();
    Utils.wakeUpClient();
  }

  /**
   * The record is saved as IN_PROGRESS, and it is updated again only if the reboot call throws. In
   * that case it becomes FAILED with error code 5 and the client is woken up.
   */
  private void rebootDevice(SecurityActionMessage aAction) {
	ArmLogger.debug(
	  "SecurityActionExecutor",
	  "rebootDevice()");

	if (aAction == null) {
	  throw new IllegalArgumentException("aAction can't be null!");
	}
	 
	EventStore record = DatabaseFactory.createSecurityActionDatabase(context);
	
	// add in progress record to database
	SecurityActionRecord temp = 
		createActionRecord(
      record,
      aAction.getSecurityActionId(),
	    SecurityAction.REBOOT,
	    SecurityActionStatus.IN_PROGRESS);
	
	try {
	  ServiceLocator.getDevicePolicy().rebootDevice();
	} catch (Exception e) {
      ArmLogger.debug("SecurityActionExecutor", e);
      temp.setStatus(SecurityActionStatus.FAILED);
      temp.setErrorDescription(e.getMessage());
      temp.setErrorCode(5);
      temp.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      record.saveItem(temp);
      Utils.wakeUpClient();
	}
	// The store is closed on both paths. On success nothing else is written, so the record stays
	// IN_PROGRESS.
	record.close();
  }

  /**
   * Schedules the sending of logs from the device.
   * 
   * @param aAction
   *          security action, contains the email and description parameters.
   */
  private void sendLogs(SecurityActionMessage aAction) {
	  
	ArmLogger.debug(
	  "SecurityActionExecutor",
	  "sendLogs()");
	
    if (aAction == null) {
      throw new IllegalArgumentException("aAction can't be null!");
    }
    
    // The rule must be a LogRequestAction, because the cast fails for any other rule type.
    LogRequestAction rule = (LogRequestAction)aAction.getRule();
		
    // The callback constructor runs before sendLogs is called, so the IN_PROGRESS record already
    // exists when the upload starts.
    ServiceLocator.getLogSender().sendLogs(
    	rule.getDescription(), rule.getContactEmail(), new LogUploadCallback(aAction));
  }

  private void updateClient(SecurityActionMessage aAction) {
	ArmLogger.debug(
	  "SecurityActionExecutor",
		"updateClient()");

	if (aAction == null) {
	  throw new IllegalArgumentException("aAction can't be null!");
	}
	
    // The rule must be an UpdateClientAction. Its download URL and checksum are passed on to the
    // installation request below.
    UpdateClientAction action = (UpdateClientAction)aAction.getRule();
    EventStore session = DatabaseFactory.createSecurityActionDatabase(context);
    createActionRecord(
      session, 
      aAction.getSecurityActionId(),
      SecurityAction.UPDATE_CLIENT, 
      SecurityActionStatus.IN_PROGRESS);
    // The store is closed at once. The IN_PROGRESS record is completed later by
    // finalizeClientUpdate, not by this method.
    session.close();
    
    ServiceLocator.getApplicationManager().suggestApplicationInstallation(
      "com.welririo.client.v2", 
      context.getString(R.string.app_name),
      null,
      0L, // version code
      AppSource.CLIENT_UPDATE, 
      action.getDownloadUrl(),
      false,
      null, // no replaces
      action.getChecksum());
  }

  /**
   * Marks every IN_PROGRESS UPDATE_CLIENT record as COMPLETED and not yet reported. It returns
   * true when at least one record was changed. For example, two pending updates both become
   * COMPLETED and the result is true, while no pending update gives false.
   */
  @Override
  public boolean finalizeClientUpdate() {
	ArmLogger.debug(
	  "SecurityActionExecutor",
	  "finalizeClientUpdate()");

	// check if there are in progress client update actions
	EventStore record = DatabaseFactory.createSecurityActionDatabase(context);
	  
    // default return value is false
    boolean result = false;
    
    for (SecurityActionRecord item : record.query(SecurityAction.UPDATE_CLIENT,
        SecurityActionStatus.IN_PROGRESS)) {
      item.setStatus(SecurityActionStatus.COMPLETED);
      item.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      item.setCurrentStatusReported(false);
      record.saveItem(item);
      result = true;
    }
    record.close();

    ArmLogger.debug(
    	"SecurityActionExecutor",
        "finalizeClientUpdate(), completed=" + result);

    return result;
  }

  /**
   * Callback class related to sending logs.
   */
  private class LogUploadCallback
    implements SendCallback {
    /**
     * These hold the open store and the record created in the constructor. They stay open until
     * onSuccess or onError calls finish.
     */
    private EventStore session;
    private SecurityActionRecord record;

    /**
     * Constructor.
     * 
     * @param aAction
     *          the related security action
     */
    LogUploadCallback(SecurityActionMessage aAction) {
      // Creates the REQUEST_LOGS record as IN_PROGRESS when the callback is built.
      session = DatabaseFactory.createSecurityActionDatabase(context);
      record = createActionRecord(
      	  session,
          aAction.getSecurityActionId(),
          SecurityAction.REQUEST_LOGS, 
          SecurityActionStatus.IN_PROGRESS);
    }

    @Override
    public void onSuccess() {
    	record.setStatus(SecurityActionStatus.COMPLETED);
    	finish();
    }

    @Override
    public void onError(String aDescription) {
    	record.setStatus(SecurityActionStatus.FAILED);
    	record.setErrorDescription(aDescription);
    	// An upload error is stored with the description from the sender and error code 6.
    	record.setErrorCode(6);
    	finish();
    }

    /**
     * This is the single exit for both outcomes. The store is closed here, so the callback must
     * not finish twice.
     */
    private void finish() {
    	record.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
      session.saveItem(record);
      session.close();
      Utils.wakeUpClient();
    }
  }
}
