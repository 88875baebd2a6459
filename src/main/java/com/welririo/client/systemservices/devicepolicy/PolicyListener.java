/*
 * Receives security action messages and the follow-up steps after a client update, a wipe or
 * unenrollment.
 */
package com.welririo.client.systemservices.devicepolicy;

import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.common.Constants;

public interface PolicyListener {
    void execute(SecurityActionMessage securityActionMessage);

    boolean finalizeClientUpdate();

    void finalizeWipe(long startMillis);

    void finalizeUnenrollment(Constants.SecurityAction commandType);
}
