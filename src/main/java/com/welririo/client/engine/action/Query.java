/*
 * Builds the query message, which carries request flags written as 1 or 0 and an optional password
 * token encoded with Spongy Castle's Base64. newInstance returns a copy through duplicate and the
 * private copy constructor.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants.MessageType;

import org.spongycastle.util.encoders.Base64;

public class Query extends CloneableMessage {

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public Query() {
        super(MessageType.QUERY);
    }

    private Query(Query other) {
        super(other);
    }

    public void setSafeKeyRequested(boolean safeKeyRequested) {
        node.setSubNodeValue("SAFEKeyRequested", safeKeyRequested ? 1 : 0);
    }

    public void setAfwAuthenticationTokenRequested(boolean afwAuthenticationTokenRequested) {
        node.setSubNodeValue("AFWAuthenticationTokenRequested", afwAuthenticationTokenRequested ? 1 : 0);
    }

    /**
     * A null token leaves PasswordToken/Value unwritten, while Active is always written. The token
     * bytes go through Base64.toBase64String.
     */
    public void setPasswordToken(byte[] token, boolean active) {
        if (token != null) {
            node.setSubNodeValue("PasswordToken/Value", Base64.toBase64String(token));
        }
        // Active is written even when there is no token, so a call with null and false still
        // records an inactive PasswordToken.
        node.setSubNodeValue("PasswordToken/Active", active ? 1 : 0);
    }

    protected Query duplicate() {
        return new Query(this);
    }
}
