/*
 * Security action built for UPDATE_CLIENT that reads the DownloadURL and Checksum strings from its
 * settings node on each call.
 */
package com.welririo.client.engine.d.b.security;

import com.welririo.client.engine.app.MessageNode;

public class UpdateClientAction extends SecurityAction {

    UpdateClientAction(MessageNode aSettings) {
        super(aSettings);
    }

    public String getChecksum() {
        return settings.getString("Checksum");
    }

    public String getDownloadUrl() {
        return settings.getString("DownloadURL");
    }
}
