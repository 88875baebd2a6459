/*
 * Builds the registration message, which carries an enrollment key and a public key stored as
 * strings in the message node; newInstance copies it through the private copy constructor.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants.MessageType;

public class Register extends CloneableMessage {

    public Register() {
        super(MessageType.REGISTER);
    }

    private Register(Register other) {
        super(other);
    }

    public void setEnrollmentKey(String enrollmentKey) {
        node.setSubNodeValue("EnrollmentKey", enrollmentKey);
    }

    public void setPublicKey(String publicKey) {
        node.setSubNodeValue("PublicKey", publicKey);
    }

    @Override
    protected CloneableMessage newInstance() {
        return new Register(this);
    }
}
