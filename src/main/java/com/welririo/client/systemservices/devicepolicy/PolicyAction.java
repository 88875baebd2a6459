/*
 * Unenrollment step: execute runs it, and finalizeUnenrollment completes it for a security action.
 */
package com.welririo.client.systemservices.devicepolicy;

import com.welririo.common.Constants;

public interface PolicyAction {
    void execute() throws UnenrollmentException;

    void finalizeUnenrollment(Constants.SecurityAction commandType);
}
