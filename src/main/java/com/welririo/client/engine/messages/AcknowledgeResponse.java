/*
 * Wraps an acknowledge message; process is empty, so every acknowledge passes validation without
 * any field check.
 */
package com.welririo.client.engine.messages;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.MessageType;

public class AcknowledgeResponse extends Message {

    public AcknowledgeResponse(final MessageNode node) {
        super(node, MessageType.ACKNOWLEDGE);
    }

    @Override
    public void process() {
    }

}
