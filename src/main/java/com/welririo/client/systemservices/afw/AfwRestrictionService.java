/*
 * Applies Android device-policy settings and user restrictions for an app that runs as profile
 * owner or device owner. Each UserRestriction maps either to a dedicated DevicePolicyManager
 * setter and getter or to a user-restriction key taken from its label. setRestrictionState and
 * getRestrictionState translate between PolicyState and those platform calls, and
 * resetRestrictionState and clearRestrictions drive setRestrictionState with per-restriction
 * defaults. applyAggregateRestrictions reads stored policy records and merges conflicting values.
 * It then pushes the result in a fixed order: runtime permission policy, then account-type
 * denials, then every restriction in enum order. Other methods enable or hide system packages and
 * toggle account management for single account types.
 */
package com.welririo.client.systemservices.afw;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.container.DeniedAccountRecord;
import com.welririo.client.engine.container.PolicyValueRecord;
import com.welririo.client.engine.container.RestrictionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.PolicyDatabase;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.ApiLevelUtils.ApiLevel;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.PermissionPolicy;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.common.ServiceException;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to control device owner and profile owner specific USER manager UserRestrictions on a device.
 */
@TargetApi(21)
class AfwRestrictionService implements RestrictionService {

  /**
   * Used after construction for owner-type checks, localized error messages and opening the policy
   * database.
   */
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;
  private final UserManager userManager;
  /**
   * Admin receiver component passed as the first argument to every DevicePolicyManager call;
   * obtained once in the constructor.
   */
  private final ComponentName adminComponent;

  /**
   * Fails fast with IllegalArgumentException on a null context, and with ServiceException when the
   * owner type is ManagementMode.NORMAL, so an instance only exists while the app is profile or
   * device owner.
   */
  public AfwRestrictionService(final Context context) throws ServiceException {
    if (context == null) {
      throw new IllegalArgumentException("Parameters can't be NULL");
    }
    if (ManagementMode.NORMAL.equals(Utils.getOwnerType(context))) {
      throw new ServiceException("Not profile or device owner");
    }
    this.context = context;
    devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    adminComponent = AdminReceiver.getAdminComponent(this.context);
  }

  /**
   * Clears all possible user restrictions.
   *
   * @throws PolicyException
   */
  @Override
  public void clearRestrictions() throws PolicyException {
    ArmLogger.debug("AFWRestrictionService", "clearRestrictions()");
    // Goes through resetRestrictionState, so this does not leave everything allowed:
    // install-unknown-sources, debugging features and backup service end up DENY, the rest
    // NOT_SET, and UNKNOWN is skipped.
    for (final UserRestriction userRestriction : UserRestriction.values()) {
      resetRestrictionState(userRestriction);
    }
  }

  /**
   * Resets restriction state to the default value.
   *
   * @throws PolicyException
   */
  public void resetRestrictionState(final UserRestriction aType) throws PolicyException {
    ArmLogger.verbose("AFWRestrictionService", "resetRestrictionState(), aType=" + aType);
    // UNKNOWN is skipped here because setRestrictionState has no case for it, and its switch would
    // throw UnsupportedOperationException.
    if (!aType.equals(UserRestriction.UNKNOWN)) {
      // Three restrictions default to DENY and every other one to NOT_SET; for BACKUP_SERVICE the
      // DENY default ends in setBackupServiceEnabled(false).
      setRestrictionState(aType, aType.equals(UserRestriction.INSTALL_UNKNOWN_SOURCES) || aType.equals(UserRestriction.DEBUGGING_FEATURES) || aType.equals(UserRestriction.BACKUP_SERVICE) ? PolicyState.DENY : PolicyState.NOT_SET);
    }
  }

  @TargetApi(28)
  @Override
  public void setRestrictionState(final UserRestriction aType, final PolicyState aValue) throws PolicyException {
    ArmLogger.verbose("AFWRestrictionService", "setRestrictionState(), aType=" + aType + ", aValue=" + aValue);
    // UNKNOWN cannot be mapped to add/clear or enable/disable, so it is rejected before any
    // platform call.
    if (aValue == PolicyState.UNKNOWN) {
      throw new IllegalArgumentException("UNKNOWN not allowed for RestrictionValue parameter");
    }
    // A restriction newer than the running platform is logged and ignored instead of calling an
    // API that does not exist there; the caller gets no error.
    if (Build.VERSION.SDK_INT < aType.getMinSdkVersion()) {
      ArmLogger.debug("AFWRestrictionService", "Current API level " + Build.VERSION.SDK_INT + " is too low for restriction " + aType + " (min " + aType.getMinSdkVersion() + ") -> skipping");
    } else {
      ManagementMode ownerType = aType.getOwnerType();
      // A restriction tied to one management mode is applied only when the app runs in that mode,
      // and an owner type of UNKNOWN means any mode; on a mismatch the method returns without
      // doing anything.
      if (ownerType == ManagementMode.UNKNOWN || Utils.getOwnerType(context) == ownerType) {
        // ALLOW and NOT_SET both give clear=true, so only DENY imposes a restriction. Example:
        // DENY on CAMERA gives clear=false and then setCameraDisabled(admin, true).
        final boolean clear = aValue == PolicyState.ALLOW || aValue == PolicyState.NOT_SET;
        try {
          switch (aType) {
            case BACKUP_SERVICE:
              ArmLogger.verbose("AFWRestrictionService", "setBackupServiceEnabled: " + clear);
              // This setter takes an enabled flag, so clear is passed unchanged; the other
              // dedicated setters below take a disabled flag and receive !clear.
              devicePolicyManager.setBackupServiceEnabled(adminComponent, clear);
              break;
            case SCREEN_CAPTURE:
              ArmLogger.verbose("AFWRestrictionService", "setScreenCaptureDisabled: " + !clear);
              devicePolicyManager.setScreenCaptureDisabled(adminComponent, !clear);
              break;
            case CAMERA:
              ArmLogger.verbose("AFWRestrictionService", "setCameraDisabled: " + !clear);
              devicePolicyManager.setCameraDisabled(adminComponent, !clear);
              break;
            case AUDIO:
              ArmLogger.verbose("AFWRestrictionService", "setMasterVolumeMuted: " + !clear);
              devicePolicyManager.setMasterVolumeMuted(adminComponent, !clear);
              break;
            case PARENT_WEB_LINKS:
              final String userRestrictionParentWebLinks = aType.getLabel();
              if (aValue == PolicyState.ALLOW) {
                ArmLogger.verbose("AFWRestrictionService", "setRestrictionState() addUserRestriction: " + userRestrictionParentWebLinks);
                devicePolicyManager.addUserRestriction(adminComponent, userRestrictionParentWebLinks);
              } else {
                ArmLogger.verbose("AFWRestrictionService", "setRestrictionState() clearUserRestriction: " + userRestrictionParentWebLinks);
                devicePolicyManager.clearUserRestriction(adminComponent, userRestrictionParentWebLinks);
              }
              break;
            case CROSS_PROFILE_CONTACTS_SEARCH:
              ArmLogger.verbose("AFWRestrictionService", "setCrossProfileContactsSearchDisabled: " + !clear);
              devicePolicyManager.setCrossProfileContactsSearchDisabled(adminComponent, !clear);
              break;
            case CROSS_PROFILE_CALLER_ID:
              ArmLogger.verbose("AFWRestrictionService", "setCrossProfileCallerIdDisabled: " + !clear);
              devicePolicyManager.setCrossProfileCallerIdDisabled(adminComponent, !clear);
              break;
            case BLUETOOTH_CONTACT_SHARING:
              ArmLogger.verbose("AFWRestrictionService", "setBluetoothContactSharingDisabled: " + !clear);
              devicePolicyManager.setBluetoothContactSharingDisabled(adminComponent, !clear);
              break;
            // Generic case: the enum label is used as the user-restriction key, clear removes it
            // and DENY adds it.
            case APPS_CONTROL:
            case CONFIG_CREDENTIALS:
            case CONFIG_VPN:
            case CROSS_PROFILE_COPY_PASTE:
            case DEBUGGING_FEATURES:
            case INSTALL_UNKNOWN_SOURCES:
            case MODIFY_ACCOUNTS:
            case OUTGOING_BEAM:
            case SHARE_LOCATION:
            case UNINSTALL_APPS:
            case VERIFY_APPS:
            case USER_ICON_MODIFICATION:
            case WALLPAPER_MODIFICATION:
            case ADD_USER:
            case ADJUST_VOLUME:
            case CONFIG_BLUETOOTH:
            case CONFIG_CELL_BROADCAST:
            case CONFIG_MOBILE_NETWORKS:
            case CONFIG_TETHERING:
            case CONFIG_WIFI:
            case CREATE_WINDOWS:
            case DATA_ROAMING:
            case FACTORY_RESET:
            case FUN:
            case MOUNT_PHYSICAL_MEDIA:
            case NETWORK_RESET:
            case OUTGOING_CALLS:
            case REMOVE_USER:
            case SAFE_BOOT:
            case SMS:
            case UNMUTE_MICROPHONE:
            case USB_FILE_TRANSFER:
            case ADD_MANAGED_PROFILE:
            case AUTOFILL:
            case BLUETOOTH:
            case BLUETOOTH_SHARING:
            case REMOVE_MANAGED_PROFILE:
            case AIRPLANE_MODE:
            case AMBIENT_DISPLAY:
            case CONFIG_BRIGHTNESS:
            case CONFIG_DATE_TIME:
            case CONFIG_LOCALE:
            case CONFIG_LOCATION:
            case CONFIG_SCREEN_TIMEOUT:
            case PRINTING:
            case SHARE_INTO_MANAGED_PROFILE:
            case SYSTEM_ERROR_DIALOGS:
            case UNIFIED_PASSWORD:
            case USER_SWITCH:
              final String userRestriction = aType.getLabel();
              if (clear) {
                ArmLogger.verbose("AFWRestrictionService", "setRestrictionState() clearUserRestriction: " + userRestriction);
                devicePolicyManager.clearUserRestriction(adminComponent, userRestriction);
              } else {
                ArmLogger.verbose("AFWRestrictionService", "setRestrictionState() addUserRestriction: " + userRestriction);
                devicePolicyManager.addUserRestriction(adminComponent, userRestriction);
              }
              break;
            // A UserRestriction constant without a case here throws UnsupportedOperationException,
            // which is not turned into a PolicyException.
            default:
              throw new UnsupportedOperationException("Unknown RestrictionType: " + aType);
          }
        } catch (final SecurityException e) {
          ArmLogger.warn("AFWRestrictionService", e);
          throw new PolicyException(context.getString(R.string.error_unknown));
        }
      }
    }
  }

  @TargetApi(28)
  @Override
  public PolicyState getRestrictionState(final UserRestriction aType) throws PolicyException {
    final PolicyState rs;
    // Below the restriction's minimum API level NOT_SET is returned without touching the platform.
    // This is the only path that returns NOT_SET, so a restriction reset to NOT_SET on a newer
    // platform reads back as ALLOW.
    if (Build.VERSION.SDK_INT < aType.getMinSdkVersion()) {
      ArmLogger.verbose("AFWRestrictionService", "Current API level " + Build.VERSION.SDK_INT + " is too low for restriction " + aType + " (min " + aType.getMinSdkVersion() + ") -> returning NOT_SET");
      rs = PolicyState.NOT_SET;
    } else {
      // Unlike setRestrictionState there is no owner-type filter, so a restriction bound to the
      // other management mode is still read from the platform.
      try {
        switch (aType) {
          case BACKUP_SERVICE:
            // Backup is read as an enabled flag, so enabled maps to ALLOW, while the other
            // dedicated getters report a disabled flag where true maps to DENY.
            rs = devicePolicyManager.isBackupServiceEnabled(adminComponent) ? PolicyState.ALLOW : PolicyState.DENY;
            break;
          case SCREEN_CAPTURE:
            rs = devicePolicyManager.getScreenCaptureDisabled(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case CAMERA:
            rs = devicePolicyManager.getCameraDisabled(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case PARENT_WEB_LINKS:
            rs = userManager.hasUserRestriction(aType.getLabel()) ? PolicyState.ALLOW : PolicyState.DENY;
            break;
          case AUDIO:
            rs = devicePolicyManager.isMasterVolumeMuted(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case CROSS_PROFILE_CONTACTS_SEARCH:
            rs = devicePolicyManager.getCrossProfileContactsSearchDisabled(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case CROSS_PROFILE_CALLER_ID:
            rs = devicePolicyManager.getCrossProfileCallerIdDisabled(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case BLUETOOTH_CONTACT_SHARING:
            rs = devicePolicyManager.getBluetoothContactSharingDisabled(adminComponent) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          case APPS_CONTROL:
          case CONFIG_CREDENTIALS:
          case CONFIG_VPN:
          case CROSS_PROFILE_COPY_PASTE:
          case DEBUGGING_FEATURES:
          case INSTALL_UNKNOWN_SOURCES:
          case MODIFY_ACCOUNTS:
          case OUTGOING_BEAM:
          case SHARE_LOCATION:
          case UNINSTALL_APPS:
          case VERIFY_APPS:
          case USER_ICON_MODIFICATION:
          case WALLPAPER_MODIFICATION:
          case ADD_USER:
          case ADJUST_VOLUME:
          case CONFIG_BLUETOOTH:
          case CONFIG_CELL_BROADCAST:
          case CONFIG_MOBILE_NETWORKS:
          case CONFIG_TETHERING:
          case CONFIG_WIFI:
          case CREATE_WINDOWS:
          case DATA_ROAMING:
          case FACTORY_RESET:
          case FUN:
          case MOUNT_PHYSICAL_MEDIA:
          case NETWORK_RESET:
          case OUTGOING_CALLS:
          case REMOVE_USER:
          case SAFE_BOOT:
          case SMS:
          case UNMUTE_MICROPHONE:
          case USB_FILE_TRANSFER:
          case ADD_MANAGED_PROFILE:
          case AUTOFILL:
          case BLUETOOTH:
          case BLUETOOTH_SHARING:
          case REMOVE_MANAGED_PROFILE:
          case AIRPLANE_MODE:
          case AMBIENT_DISPLAY:
          case CONFIG_BRIGHTNESS:
          case CONFIG_DATE_TIME:
          case CONFIG_LOCALE:
          case CONFIG_LOCATION:
          case CONFIG_SCREEN_TIMEOUT:
          case PRINTING:
          case SHARE_INTO_MANAGED_PROFILE:
          case SYSTEM_ERROR_DIALOGS:
          case UNIFIED_PASSWORD:
          case USER_SWITCH:
            // The label being an active user restriction means DENY; its absence means ALLOW.
            rs = userManager.hasUserRestriction(aType.getLabel()) ? PolicyState.DENY : PolicyState.ALLOW;
            break;
          default:
            // Any type without a case, such as UNKNOWN once its minimum API level is met, throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("Unknown RestrictionType: " + aType);
        }
      } catch (final SecurityException e) {
        ArmLogger.warn("AFWRestrictionService", e);
        throw new PolicyException("AFW error");
      }
    }
    ArmLogger.verbose("AFWRestrictionService", "getRestrictionState(), aType=" + aType + ", result=" + rs);
    return rs;
  }

  @Override
  public boolean areRestrictionsApplied() throws PolicyException {
    // Returns true as soon as any restriction reads as applied; a PolicyException from
    // getRestrictionState aborts the scan and propagates.
    boolean applied = false;
    for (final UserRestriction r : UserRestriction.values()) {
      // Stops at the first restriction found applied
      if (applied) {
        break;
      }
      if (r != UserRestriction.UNKNOWN) {
        final PolicyState rs = getRestrictionState(r);
        // Restrictions at these ordinals count as applied when allowed, all others when denied
        switch (r.ordinal()) {
          case 5:
          case 6:
          case 15:
          case 57:
            applied = rs == PolicyState.ALLOW;
            break;
          default:
            applied = rs == PolicyState.DENY;
            break;
        }
      }
    }
    return applied;
  }

  @TargetApi(23)
  public void setDefaultRuntimePermissionPolicy(final PermissionPolicy policy) {
    ArmLogger.debug("AFWRestrictionService", "setDefaultRuntimePermissionPolicy(): " + policy);
    // Passes the enum's numeric code straight to the platform; applyAggregateRestrictions reaches
    // this only on Marshmallow or later.
    devicePolicyManager.setPermissionPolicy(adminComponent, policy.getCode());
  }

  @Override
  public void setAllowedSystemApplications(final List<MessageNode> aApps) throws PolicyException {
    ArmLogger.debug("AFWRestrictionService", "setAllowedSystemApplications()");
    for (final MessageNode ai : aApps) {
      // Each package has its own try, so a null or rejected package name is logged and the loop
      // moves on, while a SecurityException stops the whole batch with a PolicyException.
      try {
        final String packageName = ai.getValue();
        devicePolicyManager.enableSystemApp(adminComponent, packageName);
        ArmLogger.debug("AFWRestrictionService", "setAllowedSystemApplications(), enabled system app: " + packageName);
      } catch (final NullPointerException e) {
        ArmLogger.warn("AFWRestrictionService", e.getMessage());
      } catch (final IllegalArgumentException e) {
        ArmLogger.warn("AFWRestrictionService", e.getMessage());
      } catch (final SecurityException e) {
        ArmLogger.warn("AFWRestrictionService", e);
        throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
      }
    }
  }

  @Override
  public void setBlacklistedSystemApplications(final List<MessageNode> aApps) throws PolicyException {
    ArmLogger.debug("AFWRestrictionService", "setBlacklistedSystemApplications()");
    // One try wraps the whole loop, so a logged NullPointerException or IllegalArgumentException
    // ends processing of the remaining packages, and a SecurityException becomes a
    // PolicyException.
    try {
      for (final MessageNode ai : aApps) {
        final String packageName = ai.getValue();
        devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);
        ArmLogger.debug("AFWRestrictionService", "setBlacklistedSystemApplications(), hiding application: " + packageName);
      }
    } catch (final NullPointerException e) {
      ArmLogger.warn("AFWRestrictionService", e.getMessage());
    } catch (final IllegalArgumentException e) {
      ArmLogger.warn("AFWRestrictionService", e.getMessage());
    } catch (final SecurityException e) {
      ArmLogger.warn("AFWRestrictionService", e);
      throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
    }
  }

  /**
   * aDeny true disables account management for the given type. Every failure, SecurityException
   * included, is only logged, so callers such as applyAggregateRestrictions cannot tell whether
   * the change took effect.
   */
  public void setAccountTypeDenied(String accountType, boolean aDeny) {
    ArmLogger.debug("AFWRestrictionService", "setAccountTypeDenied() for account type: " + accountType + ". aDeny = " + aDeny);
    try {
      devicePolicyManager.setAccountManagementDisabled(adminComponent, accountType, aDeny);
    } catch (final NullPointerException e) {
      ArmLogger.error("AFWRestrictionService", e.getMessage());
    } catch (final IllegalArgumentException e) {
      ArmLogger.error("AFWRestrictionService", e.getMessage());
    } catch (final SecurityException e) {
      ArmLogger.error("AFWRestrictionService", e);
    }
  }

  public String[] getAccountTypesWithManagementDisabled() {
    ArmLogger.debug("AFWRestrictionService", "getAccountTypesWithManagementDisabled()");
    // Starts as an empty array so that any caught failure yields an empty result instead of an
    // exception.
    String[] areDenied = new String[]{};
    try {
      areDenied = devicePolicyManager.getAccountTypesWithManagementDisabled();
    } catch (final NullPointerException e) {
      ArmLogger.error("AFWRestrictionService", e.getMessage());
    } catch (final IllegalArgumentException e) {
      ArmLogger.error("AFWRestrictionService", e.getMessage());
    } catch (final SecurityException e) {
      ArmLogger.error("AFWRestrictionService", e);
    }
    return areDenied;
  }

  @Override
  public void applyAggregateRestrictions() throws PolicyException {
    ArmLogger.debug("AFWRestrictionService", "setAggregateAFWRestrictions()");
    // The database is closed in the finally block at the end, on both normal return and exception.
    PolicyDatabase db = DatabaseFactory.createAfwRestrictionDatabase(context);
    try {
      // On API 23 and later the permission policy is computed first; with no deployments the
      // target stays DEFAULT.
      if (ApiLevelUtils.isAtLeast(ApiLevel.MARSHMALLOW)) {
        List<PolicyValueRecord> deployments = db.getPolicyDeployments();
        PermissionPolicy targetPermissionPolicy = PermissionPolicy.DEFAULT;
        for (PolicyValueRecord deployment : deployments) {
          PermissionPolicy policyValue = deployment.getPolicyValue();
          // Merge rule: once DENIED is reached it sticks, GRANTED can only be replaced by DENIED,
          // and any other current value takes the next record's value. Example: GRANTED, DEFAULT,
          // DENIED stays GRANTED after the second record and becomes DENIED after the third.
          if (!PermissionPolicy.DENIED.equals(targetPermissionPolicy)) {
            if (!PermissionPolicy.GRANTED.equals(targetPermissionPolicy) || PermissionPolicy.DENIED.equals(policyValue)) {
              targetPermissionPolicy = policyValue;
            }
          }
        }
        setDefaultRuntimePermissionPolicy(targetPermissionPolicy);
      }
      if (ApiLevelUtils.isAtLeast(ApiLevel.LOLLIPOP)) {

        // The desired denied account types are reconciled with what the platform reports, and only
        // the differences are changed. Example: shouldBeDenied [a, b] with areDenied [b, c] allows
        // c, denies a and leaves b alone.
        final List<String> shouldBeDenied = new ArrayList<String>();
        List<DeniedAccountRecord> policyResults = db.getPolicyResults();
        for (DeniedAccountRecord result : policyResults) {
          shouldBeDenied.add(result.getDeniedAccountType());
        }
        final List<String> areDenied = Arrays.asList(getAccountTypesWithManagementDisabled());
        ArmLogger.debug("AFWRestrictionService", "Updating deny account restrictions, shouldBeDenied=" + Utils.listToString(shouldBeDenied) + ", areDenied=" + Utils.listToString(areDenied));
        // Allow account types that no longer need to be denied
        for (final String accountType : areDenied) {
          if (!shouldBeDenied.contains(accountType)) {
            ArmLogger.debug("AFWRestrictionService", "Allowing account type " + accountType);
            setAccountTypeDenied(accountType, false);
          }
        }
        // Deny account types that should be denied but are not yet
        for (final String accountType : shouldBeDenied) {
          if (!areDenied.contains(accountType)) {
            ArmLogger.debug("AFWRestrictionService", "Denying account type " + accountType);
            setAccountTypeDenied(accountType, true);
          }
        }
      }
      List<RestrictionRecord> policies = db.getPolicies();
      Map<UserRestriction, PolicyState> restrictionValues = new HashMap<UserRestriction, PolicyState>();
      for (RestrictionRecord policy : policies) {
        final UserRestriction restrictionType = policy.getRestrictionType();
        final PolicyState restrictionValue = policy.getRestrictionValue();
        // For conflicting records on one restriction, ALLOW always wins, DENY beats every value
        // but ALLOW, and otherwise the later record replaces the earlier one. Example: NOT_SET,
        // DENY, NOT_SET, ALLOW ends as ALLOW.
        if (restrictionValues.containsKey(restrictionType)) {
          final PolicyState pRestrictionSet = restrictionValues.get(restrictionType);
          if (PolicyState.ALLOW.equals(pRestrictionSet) || (PolicyState.DENY.equals(pRestrictionSet) && !PolicyState.ALLOW.equals(restrictionValue))) {
            continue;
          }
        }
        restrictionValues.put(restrictionType, restrictionValue);
      }

      // Every restriction is touched. Those present in the records get the merged value and all
      // others go back to their reset defaults, so dropping a record undoes its effect on the next
      // run.
      for (final UserRestriction r : UserRestriction.values()) {
        if (restrictionValues.containsKey(r)) {
          setRestrictionState(r, restrictionValues.get(r));
        } else {
          resetRestrictionState(r);
        }
      }
    } finally {
      db.close();
    }
  }
}
