/*
 * Hands out the XML implementations of MessageParser and MessageSerializer, with a new instance on
 * each call.
 */
package com.welririo.client.engine.app;

public final class MessageCodecFactory {

    public static MessageParser createParser() {
        return new XmlMessageParser();
    }

    public static MessageSerializer createSerializer() {
        return new XmlMessageSerializer();
    }

}
