/*
 * Checked exception carrying only a message text, thrown when serialization fails.
 */
package com.welririo.client.engine.app;

public class MessageException extends Exception {

    public MessageException(String msg) {
        super(msg);
    }
}
