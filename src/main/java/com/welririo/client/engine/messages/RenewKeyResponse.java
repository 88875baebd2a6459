/*
 * Wraps a key-renewal response whose only field, the symmetric key, must be present and non-empty
 * for process to pass.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.MessageType;

public class RenewKeyResponse extends Message {

    public RenewKeyResponse(final MessageNode node) {
        super(node, MessageType.RENEW_KEY_RESPONSE);
    }

    public String getSymmetricKey() {
        return node.getString("SymmetricKey");
    }

    @Override
    public void process() throws MissingItemException {
        // TextUtils.isEmpty treats both an absent key and an empty string as missing.
        if (TextUtils.isEmpty(getSymmetricKey())) {
            throw new MissingItemException("SymmetricKey", MessageType.RENEW_KEY_RESPONSE);
        }
    }

}
