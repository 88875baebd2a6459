/*
 * Turns an input stream into a MessageNode tree in the format chosen by the implementation.
 */
package com.welririo.client.engine.app;

import java.io.InputStream;

public interface MessageParser {

    MessageNode parse(InputStream inputStream);

}
