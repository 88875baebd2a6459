/*
 * Builds an outgoing security-action status report by writing each value into the inherited
 * message node under a fixed path. The identifier is the one value kept outside the node; it is
 * returned through the status interface. Because the identifier is not in the node, cloning goes
 * through duplicate() so that a copy keeps it. The enum setters store the enum's string value, and
 * a null enum is passed on as a null value.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.SecurityAction;

public class ActionReport extends CloneableMessage implements DeploymentStatus {

    /**
     * Set only through the constructors. The private copy constructor is what carries it into a
     * clone, since the node copy made by the superclass cannot hold it.
     */
    private String identifier;

    /**
     * Cloning goes through duplicate() so the identifier survives. The superclass copy constructor only
     * sees the node and cannot carry a subclass field.
     */
    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public ActionReport(final String identifier) {
        super(Constants.MessageType.SECURITY_ACTION_STATUS);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Pairs the superclass copy of the other report's node with an explicitly passed identifier.
     * duplicate() passes this report's own identifier, so a clone reports the same identifier as
     * its source.
     */
    private ActionReport(final ActionReport other, final String identifier) {
        super(other);
        this.identifier = identifier;
    }

    protected ActionReport duplicate() {
        return new ActionReport(this, identifier);
    }

    public void setStartTime(final Long time) {
        node.setSubNodeValue("StartTime", time);
    }

    public void setEndTime(final Long time) {
        node.setSubNodeValue("EndTime", time);
    }

    public Long getActionId() {
        return node.getLong("ActionID");
    }

    public void setActionId(final Long deploymentId) {
        node.setSubNodeValue("ActionID", deploymentId);
    }

    /**
     * Reads the same "Type" path that setType writes, then maps the stored string back to an enum
     * through fromValue. The getter name differs from the setter name.
     */
    public SecurityAction getActionType() {
        final String actionTypeCode = node.getString("Type");
        return SecurityAction.fromValue(actionTypeCode);
    }

    public void setType(final SecurityAction type) {
        node.setSubNodeValue("Type", type == null ? null : type.getValue());
    }

    public SecurityActionStatus getStatus() {
        final String statusCode = node.getString("Status");
        return SecurityActionStatus.fromValue(statusCode);
    }

    public void setStatus(final SecurityActionStatus state) {
        node.setSubNodeValue("Status", state == null ? null : state.getValue());
    }

    public void setErrorCode(final Integer code) {
        // The slash in the path places Code beneath the same Error parent that setErrorMessage
        // uses, so the code and the text sit together.
        node.setSubNodeValue("Error/Code", code);
    }

    public void setErrorMessage(final String errorMessage) {
        node.setSubNodeValue("Error/Message", errorMessage);
    }

    public void setNewPasscode(final String newPasscode) {
        node.setSubNodeValue("NewPasscode", newPasscode);
    }

}
