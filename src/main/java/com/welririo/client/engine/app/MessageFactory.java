/*
 * Turns a type string and an already parsed MessageNode tree into the matching Message subclass.
 * The string is mapped to a Constants.MessageType, and the switch picks the constructor. The
 * result then gets its flag and request id. Callers therefore receive a ready object without
 * touching the package-private setFlag().
 */
package com.welririo.client.engine.app;

import com.welririo.client.engine.messages.AcknowledgeResponse;
import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.client.engine.messages.AppDeploymentMessage;
import com.welririo.client.engine.messages.ErrorResponse;
import com.welririo.client.engine.messages.FileDeploymentMessage;
import com.welririo.client.engine.messages.NotificationMessage;
import com.welririo.client.engine.messages.PolicyDeploymentMessage;
import com.welririo.client.engine.messages.RegistrationResponse;
import com.welririo.client.engine.messages.RenewKeyResponse;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.common.Constants;
import com.welririo.common.log.ArmLogger;

public final class MessageFactory {

    /**
     * Creates a Message instance of a given type, associates the given root MessageNode to it and sets its flag and
     * request id.
     *
     * @throws UnsupportedOperationException if aType is not implemented or is unknown.
     */
    public static Message create(String aMessageType, boolean flag, MessageNode aMessageNode, String aRequestId) {
        ArmLogger.debug("MessageFactory", "createMessage(), aMessageType=" + aMessageType + ", aRequestId=" + aRequestId);
        // Converting the raw string is left to Constants.MessageType.fromValue(). Only the enum
        // constants that have a case below produce a message.
        Constants.MessageType messageType = Constants.MessageType.fromValue(aMessageType);
        Message result;
        switch (messageType) {
            case APP_DEPLOYMENT:
                // Each constructor receives the node tree as given and reads its fields from it.
                result = new AppDeploymentMessage(aMessageNode);
                break;
            case RENEW_KEY_RESPONSE:
                result = new RenewKeyResponse(aMessageNode);
                break;
            case ACKNOWLEDGE:
                result = new AcknowledgeResponse(aMessageNode);
                break;
            case ERROR:
                result = new ErrorResponse(aMessageNode);
                break;
            case POLICY_DEPLOYMENT:
                result = new PolicyDeploymentMessage(aMessageNode);
                break;
            case REGISTRATION_RESPONSE:
                result = new RegistrationResponse(aMessageNode);
                break;
            case SECURITY_ACTION:
                result = new SecurityActionMessage(aMessageNode);
                break;
            case SETTINGS:
                result = new SettingsMessage(aMessageNode);
                break;
            case NOTIFICATION_MESSAGE:
                result = new NotificationMessage(aMessageNode);
                break;
            case FILE_DEPLOYMENT:
                result = new FileDeploymentMessage(aMessageNode);
                break;
            case AFW_APP_CONFIG:
                result = new AfwAppConfig(aMessageNode);
                break;
            // Any MessageType without a case here, even a valid one, ends creation with an
            // exception rather than a null result.
            default:
                throw new UnsupportedOperationException("Unrecognized message type: " + aMessageType);
        }
        // setFlag() is package-private in Message, so setting it here works only because this
        // factory shares its package.
        result.setFlag(flag);
        result.setRequestId(aRequestId);
        return result;
    }

}
