package com.welririo.client.engine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.engine.action.Query;
import com.welririo.client.engine.messages.NotificationMessage;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.spongycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The rules of the XML codec (ServiceLocator.getMessageSerializer() / getMessageParser()) and MessageFactory. */
@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    @Test
    public void clientMessageHasSortedChildrenAndCdataValues() throws Exception {
        Inventory inventory = new Inventory();
        inventory.setManufacturer("A&B");
        inventory.setImei("35<1>");

        String xml = ServiceLocator.getMessageSerializer().serialize(inventory);

        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Message Version=\"3\"><Device>"
                + "<IMEI><![CDATA[35<1>]]></IMEI><Manufacturer><![CDATA[A&B]]></Manufacturer></Device></Message>", xml);
    }

    @Test
    public void passwordTokenIsSentButNotLogged() throws Exception {
        byte[] secret = "token-secret".getBytes(StandardCharsets.UTF_8);
        Query query = new Query();
        query.setPasswordToken(secret, true);

        String token = Base64.toBase64String(secret);
        assertTrue(ServiceLocator.getMessageSerializer().serialize(query).contains("<Value><![CDATA[" + token + "]]></Value>"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }
    }

    @Test
    public void serverMessageIsReadByPathAndValidated() throws Exception {
        String xml = "<Response>\n  <NotificationMessageID>4</NotificationMessageID>\n  <Message><![CDATA[a<b]]></Message>\n</Response>";
        MessageNode root = ServiceLocator.getMessageParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        NotificationMessage message = (NotificationMessage) MessageFactory.create("NotificationMessage", false, root, "r1");
        message.process();
        assertEquals(Long.valueOf(4), message.getNotificationMessageId());
        assertEquals("a<b", message.getMessage());
        assertEquals("r1", message.getRequestId());

        root.getNode("Message").detach();
        assertThrows(MissingItemException.class, message::process);
        assertThrows(UnsupportedOperationException.class, () -> MessageFactory.create("Query", false, root, "r2"));
    }
}
