/*
 * Maps the SecurityActionType string of a settings node to an action: REQUEST_LOGS builds a
 * LogRequestAction and UPDATE_CLIENT an UpdateClientAction, both sharing the same node.
 */
package com.welririo.client.engine.d.b.security;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants;

public final class SecurityActionFactory {

    public static SecurityAction create(MessageNode aSettings) {
        Constants.SecurityAction type = Constants.SecurityAction.fromValue(aSettings.getString("SecurityActionType"));
        switch (type) {
            case REQUEST_LOGS:
                return new LogRequestAction(aSettings);
            case UPDATE_CLIENT:
                return new UpdateClientAction(aSettings);
            default:
                // Any other type gives null, which callers must check.
                return null;
        }
    }
}
