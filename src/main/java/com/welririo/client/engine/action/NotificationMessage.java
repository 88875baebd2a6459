/*
 * Builds the status message for a single notification, holding its ID, Status and EndTime directly
 * in the message node rather than in child records as the deployment messages do. The identifier
 * used by DeploymentStatus sits in a separate field. That field is passed to the copy that
 * duplicate makes, which newInstance calls.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.NotificationMessageStatus;

public class NotificationMessage extends CloneableMessage implements DeploymentStatus {
    private String identifier;

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public NotificationMessage(String identifier) {
        super(MessageType.NOTIFICATION_MESSAGE_STATUS);
        this.identifier = identifier;
    }

    private NotificationMessage(NotificationMessage other, String identifier) {
        super(other);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }


    protected NotificationMessage duplicate() {
        return new NotificationMessage(this, identifier);
    }

    public void setEndTime(Long endTime) {
        node.setSubNodeValue("EndTime", endTime);
    }

    /**
     * Reads back the value that setNotificationMessageId wrote. This ID is separate from the
     * string returned by getIdentifier, which never enters the node.
     */
    public Long getNotificationMessageId() {
        return node.getLong("NotificationMessageID");
    }

    public void setNotificationMessageId(Long notificationMessageId) {
        node.setSubNodeValue("NotificationMessageID", notificationMessageId);
    }

    /**
     * Parsed from the stored Status text through NotificationMessageStatus.fromValue. A null passed to
     * the setter writes null.
     */
    public NotificationMessageStatus getStatus() {
        return NotificationMessageStatus.fromValue(node.getString("Status"));
    }

    public void setStatus(NotificationMessageStatus status) {
        node.setSubNodeValue("Status", status == null ? null : status.getValue());
    }
}
