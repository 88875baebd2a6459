/*
 * Wraps an incoming security-action message. process requires a positive action ID and an action
 * type that does not map to UNKNOWN. The reset-password token is Base64-decoded on request, and
 * getRule hands the whole node to a factory that builds the matching action object. Neither the
 * token nor the rule is validated in process.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;
import android.util.Base64;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.d.b.security.SecurityAction;
import com.welririo.client.engine.d.b.security.SecurityActionFactory;
import com.welririo.common.Constants;
import com.welririo.common.Constants.MessageType;

public class SecurityActionMessage extends Message {

    public SecurityActionMessage(final MessageNode node) {
        super(node, MessageType.SECURITY_ACTION);
    }

    public Long getSecurityActionId() {
        return node.getLong("SecurityActionID");
    }

    public byte[] getResetPasswordToken() {
        final String encodedToken = node.getString("ResetPasswordToken");
        // An absent or empty token yields null rather than an empty array. Otherwise Android's
        // Base64 decoder runs with DEFAULT flags and throws IllegalArgumentException on malformed
        // input.
        return TextUtils.isEmpty(encodedToken) ? null : Base64.decode(encodedToken, Base64.DEFAULT);
    }

    public Constants.SecurityAction getSecurityActionType() {
        final String actionTypeCode = node.getString("SecurityActionType");
        return Constants.SecurityAction.fromValue(actionTypeCode);
    }

    public SecurityAction getRule() {
        // Passes the whole message node to the factory, so the action reads its fields from the
        // same node as the getters above.
        return SecurityActionFactory.create(node);
    }

    @Override
    public void process() throws MissingItemException {
        // Zero, negative and absent IDs are all reported as missing "SecurityActionID".
        if (getSecurityActionId() == null || getSecurityActionId() <= 0) {
            throw new MissingItemException("SecurityActionID", MessageType.SECURITY_ACTION);
        }

        if (getSecurityActionType() == Constants.SecurityAction.UNKNOWN) {
            throw new MissingItemException("SecurityActionType", MessageType.SECURITY_ACTION);
        }
    }
}
