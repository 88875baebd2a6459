/*
 * Holds the node tree and message type shared by every message. The node is kept exactly as
 * passed, and toString() prints that tree.
 */
package com.welririo.client.engine.app;

import com.welririo.common.Constants;

abstract class MessageBase {

    /**
     * Simple name of the runtime subclass, for example "SettingsMessage" for a SettingsMessage
     * instance.
     */
    final protected String typeName = getClass().getSimpleName();

    final protected MessageNode node;
    private final Constants.MessageType type;

    public MessageBase(MessageNode aNode, Constants.MessageType aType) {
        node = aNode;
        type = aType;
    }

    public Constants.MessageType getType() {
        return type;
    }

    public MessageNode getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
