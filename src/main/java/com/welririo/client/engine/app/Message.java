package com.welririo.client.engine.app;

import com.welririo.common.Constants;

/**
 * Base class for messages from the factory. It can carry a request id, a flag, and a copy of the
 * request it answers.
 */
abstract public class Message extends MessageBase {

    /**
     * A copy of the request this message answers to, if one has been set.
     */
    private CloneableMessage request;
    private String requestId;
    /**
     * A boolean value that can only be set from package side.
     */
    private boolean flag;

    protected Message(MessageNode aNode, Constants.MessageType aType) {
        super(aNode, aType);
    }


    /**
     * Stores the result of aMessage.copy(), not aMessage itself. A null argument throws
     * NullPointerException.
     */
    public void setRequest(CloneableMessage aMessage) {
        request = aMessage.copy();
    }

    public void setRequestId(String aRequestId) {
        requestId = aRequestId;
    }

    /**
     * A boolean flag used to indicate certain settings for this Message.
     * <p>
     * This is considered to be package-private.
     *
     * @param aFlag the flag value to set
     */
    void setFlag(boolean aFlag) {
        flag = aFlag;
    }

    /**
     * A boolean flag used to indicate certain settings for this Message.
     *
     * @return a boolean flag
     */
    public boolean isFlag() {
        return flag;
    }

    public CloneableMessage getRequest() {
        return request;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Subclasses throw MissingItemException when a mandatory item is absent.
     */
    public abstract void process() throws MissingItemException;

}
