/*
 * Checked exception whose text names the missing mandatory path and the message type.
 */
package com.welririo.client.engine.app;

import com.welririo.common.Constants;

public class MissingItemException extends Exception {

    public MissingItemException(String aPath, Constants.MessageType aType) {
        super("Missing a mandatory item (" + aPath + ") for message type " + aType);
    }

}
