package com.welririo.client.engine.d.b.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welririo.client.engine.app.MessageFactory;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Security-action settings read from a server message as the program does (parser, MessageFactory,
 * SecurityActionMessage.process and getRule).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecurityActionFactoryTest {

    private static SecurityAction rule(String aType, String aFields) throws Exception {
        String xml = "<Message><SecurityActionID>31</SecurityActionID><SecurityActionType>" + aType
                + "</SecurityActionType>" + aFields + "</Message>";
        MessageNode root = ServiceLocator.getMessageParser().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        SecurityActionMessage message =
                (SecurityActionMessage) MessageFactory.create("SecurityAction", false, root, "r1");
        message.process();
        return message.getRule();
    }

    @Test
    public void logRequestAndClientUpdateParseTheirSettings() throws Exception {
        LogRequestAction logs = (LogRequestAction) rule("24",
                "<ContactEmail>admin@example.com</ContactEmail><Description>battery drain</Description>");
        assertEquals("admin@example.com", logs.getContactEmail());
        assertEquals("battery drain", logs.getDescription());

        UpdateClientAction update = (UpdateClientAction) rule("25",
                "<Checksum>abc123</Checksum><DownloadURL>http://127.0.0.1:8080/client.apk</DownloadURL>");
        assertEquals("abc123", update.getChecksum());
        assertEquals("http://127.0.0.1:8080/client.apk", update.getDownloadUrl());
    }

    @Test
    public void actionsWithoutSettingsHaveNoRule() throws Exception {
        assertNull(rule("12", ""));
    }
}
