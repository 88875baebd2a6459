/*
 * Base of the security actions, holding the settings node that subclass getters read their strings
 * from.
 */
package com.welririo.client.engine.d.b.security;

import com.welririo.client.engine.app.MessageNode;

public abstract class SecurityAction {

    protected MessageNode settings;

    SecurityAction(MessageNode aSettings) {
        settings = aSettings;
    }
}
