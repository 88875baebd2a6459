/*
 * Turns a message's node tree into text, reporting failure through MessageException.
 */
package com.welririo.client.engine.app;

public interface MessageSerializer {

    String serialize(CloneableMessage aMessage) throws MessageException;

}
