/*
 * Wraps a notification message with an ID and a text. process requires a positive ID and a
 * non-empty text, checked in that order.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.MessageType;

public class NotificationMessage extends Message {

    public NotificationMessage(final MessageNode node) {
        super(node, MessageType.NOTIFICATION_MESSAGE);
    }

    public Long getNotificationMessageId() {
        return node.getLong("NotificationMessageID");
    }

    public String getMessage() {
        return node.getString("Message");
    }

    @Override
    public void process() throws MissingItemException {
        // A null ID and a non-positive ID are both reported as missing, so an ID of 0 fails the
        // same way as an absent one.
        if (getNotificationMessageId() == null || getNotificationMessageId() <= 0) {
            throw new MissingItemException("NotificationMessageID", MessageType.NOTIFICATION_MESSAGE);
        }

        if (TextUtils.isEmpty(getMessage())) {
            throw new MissingItemException("Message", MessageType.NOTIFICATION_MESSAGE);
        }
    }
}
