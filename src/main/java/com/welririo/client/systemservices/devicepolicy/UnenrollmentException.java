package com.welririo.client.systemservices.devicepolicy;

/**
 * Exception to be used with failed unenrollments.
 */
public class UnenrollmentException
  extends Exception {
	
  /** Enumeration of all supported unenrollment errors. */
  public enum FailureReason {
    /**
     * These codes, 100–105, become the action's error code in SecurityActionExecutor.unenroll.
     */
    WIFI_NETWORK_REMOVAL_FAILED(100, "Failed to remove previously added WiFi configurations"),
    SETTINGS_REMOVAL_FAILED(101, "Failed to remove client settings from the device"),
    EXCHANGE_ACCOUNT_REMOVAL_FAILED(102, "Failed to remove Exchange accounts from the device"),
    EMAIL_ACCOUNT_REMOVAL_FAILED(103, "Failed to remove Email accounts from the device"),
    ADMIN_EXCEPTION_IN_WORK_PROFILE(104, "Failed to remove work profile"),
    DEVICE_OWNER(105, "Unable to unenroll device owner, use Wipe device to remove management");

    private String description;
    private int code;

    private FailureReason(int aCode, String aDescription) {
      description = aDescription;
      code = aCode;
    }
    /** @return the error code of this reason */
    public int getCode() {
      return code;
    }
  }
  private FailureReason reason;
  private String detail;

  /**
   * Constructor. Creates a new instance of the exception with the given data.
   * 
   * @param aReason
   *          the reason why the unenrollment failed
   * @param aDetail
   *          description of the failure reason
   */
  public UnenrollmentException(FailureReason aReason, String aDetail) {
    reason = aReason;
    detail = aDetail;
  }

  /**
   * @return the code of this unenrollment failure
   */
  public int getErrorCode() {
    // Requires a non-null reason; a null reason makes this throw NullPointerException.
    return reason.getCode();
  }

  /**
   * @return a description of this unenrollment failure
   */
  public String getDetail() {
    return detail;
  }
}
