/*
 * Wraps a registration response. process requires a status that does not map to UNKNOWN. Only when
 * the status is ALLOWED does it also require a non-empty client GUID and symmetric key. DenyReason
 * is readable but never checked.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.AccessState;
import com.welririo.common.Constants.MessageType;

public class RegistrationResponse extends Message {

    public RegistrationResponse(final MessageNode node) {
        super(node, MessageType.REGISTRATION_RESPONSE);
    }

    public AccessState getStatus() {
        final String accessCode = node.getString("Status");
        return AccessState.fromValue(accessCode);
    }

    public String getDenyReason() {
        return node.getString("DenyReason");
    }

    public String getClientGuid() {
        return node.getString("ClientGUID");
    }

    public String getSymmetricKey() {
        return node.getString("SymmetricKey");
    }

    @Override
    public void process() throws MissingItemException {
        // Status is mandatory
        if (getStatus() == AccessState.UNKNOWN) {
            // The exceptions here are tagged with MessageType.REGISTER, not the
            // REGISTRATION_RESPONSE type passed to the constructor.
            throw new MissingItemException("Status", MessageType.REGISTER);
        }

        // Any known status other than ALLOWED passes with no client GUID or key at all.
        if (getStatus() == AccessState.ALLOWED) {
            // ClientGUID is mandatory
            if (TextUtils.isEmpty(getClientGuid())) {
                throw new MissingItemException("ClientGUID", MessageType.REGISTER);
            }

            // SymmetricKey is mandatory
            if (TextUtils.isEmpty(getSymmetricKey())) {
                throw new MissingItemException("SymmetricKey", MessageType.REGISTER);
            }
        }
    }
}
