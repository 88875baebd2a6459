/*
 * Builds the key renewal message, which holds only a PublicKey string. Its protected copy
 * constructor accepts any CloneableMessage, and newInstance uses it to copy this one.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants.MessageType;

public class RenewKey extends CloneableMessage {

    public RenewKey() {
        super(MessageType.RENEW_KEY);
    }

    protected RenewKey(CloneableMessage other) {
        super(other);
    }

    public void setPublicKey(String publicKey) {
        node.setSubNodeValue("PublicKey", publicKey);
    }

    @Override
    protected CloneableMessage newInstance() {
        return new RenewKey(this);
    }
}
