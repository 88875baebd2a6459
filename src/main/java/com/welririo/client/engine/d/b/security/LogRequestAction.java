/*
 * Security action built for REQUEST_LOGS that reads the ContactEmail and Description strings from
 * its settings node on each call.
 */
package com.welririo.client.engine.d.b.security;

import com.welririo.client.engine.app.MessageNode;

public class LogRequestAction extends SecurityAction {

    LogRequestAction(MessageNode aSettings) {
        super(aSettings);
    }

    public String getContactEmail() {
        return settings.getString("ContactEmail");
    }

    public String getDescription() {
        return settings.getString("Description");
    }
}
