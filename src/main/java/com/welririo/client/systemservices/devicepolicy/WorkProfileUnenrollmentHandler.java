/*
 * Handles unenrollment of a work profile. execute only checks that the device is in profile-owner
 * mode and removes nothing itself. Any other mode fails with code 104. finalizeUnenrollment asks
 * the device policy to reset the device.
 */
package com.welririo.client.systemservices.devicepolicy;

import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

class WorkProfileUnenrollmentHandler 
  implements PolicyAction {
	
  @Override
  public void execute() throws UnenrollmentException {
    ArmLogger.debug(
      "WorkProfileUnenrollmentHandler",
      "startUnenrollment()");
    
    // Any mode other than PROFILE_OWNER throws with the detail "not profile owner", so the caller
    // records a failure with code 104.
    if (!ManagementMode.PROFILE_OWNER.equals(
      Utils.getOwnerType(ServiceLocator.getContext()))) {
      // only the profile owner should start the unenrollment process
      throw new UnenrollmentException(
        UnenrollmentException.FailureReason.ADMIN_EXCEPTION_IN_WORK_PROFILE, "not profile owner");
    }
  }

  @Override
  public void finalizeUnenrollment(SecurityAction aCommandType) {
    ArmLogger.debug(
      "WorkProfileUnenrollmentHandler", "finalizeUnenrollment()");
    // A PolicyException from the reset is logged at info level and not passed on, so the caller is
    // not told whether the reset failed.
    try {
      ServiceLocator.getDevicePolicy().resetDevice();
    } catch (PolicyException pe) {
      ArmLogger.info("WorkProfileUnenrollmentHandler", pe);
    }
  }
}
