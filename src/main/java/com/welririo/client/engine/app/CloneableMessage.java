package com.welririo.client.engine.app;

import com.welririo.common.Constants;

/**
 * A CloneableMessage can be cloned to new objects by calling "Object clone()".
 * <p>
 * To implement this behavior, extend CloneableMessage class and implement newInstance(). Sub-classes
 * should provide a copy constructor.
 *
 */
public abstract class CloneableMessage extends MessageBase {

    /**
     * Delegates to copy(), so clone() returns whatever the subclass's newInstance() builds.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Starts a new message with an empty, parentless root node named "Message".
     */
    protected CloneableMessage(Constants.MessageType aType) {
        super(new MessageNode(null, "Message"), aType);
    }

    /**
     * Copies the other message's node tree with cloneTree(), so the two messages never share
     * nodes.
     */
    protected CloneableMessage(CloneableMessage aOther) {
        super(aOther.node.cloneTree(), aOther.getType());
    }

    abstract protected CloneableMessage newInstance();

    /**
     * Final, so clone() and copy() always go through newInstance().
     */
    final public CloneableMessage copy() {
        CloneableMessage result = newInstance();
        return result;
    }

}
