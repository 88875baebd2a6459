/*
 * Wraps a server error message that carries a code, a type and a text. The code and type getters
 * return UNKNOWN when their field is absent, so fromValue is never called with null. process
 * checks the code, then the type, then the text, and reports only the first one that is missing.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants;
import com.welririo.common.Constants.ErrorCode;
import com.welririo.common.Constants.ErrorType;
import com.welririo.common.Constants.MessageType;

public class ErrorResponse extends Message {

    public ErrorResponse(final MessageNode node) {
        super(node, MessageType.ERROR);
    }

    public String getErrorMessage() {
        return node.getString("ErrorMessage");
    }

    public ErrorType getErrorType() {
        final String code = node.getString("ErrorType");
        // An absent field is handled here; a present but unrecognised value is left for fromValue
        // to map.
        if (code == null) {
            return Constants.ErrorType.UNKNOWN;
        } else {
            return Constants.ErrorType.fromValue(code);
        }
    }

    public ErrorCode getErrorCode() {
        final String code = node.getString("ErrorCode");
        if (code == null) {
            return ErrorCode.UNKNOWN;
        } else {
            return ErrorCode.fromValue(code);
        }
    }

    @Override
    public void process() throws MissingItemException {
        // Because of this order, a message missing all three fields is reported only as missing
        // "ErrorCode".
        if (getErrorCode() == ErrorCode.UNKNOWN) {
            throw new MissingItemException("ErrorCode", MessageType.ERROR);
        }

        if (getErrorType() == ErrorType.UNKNOWN) {
            throw new MissingItemException("ErrorType", MessageType.ERROR);
        }

        if (TextUtils.isEmpty(getErrorMessage())) {
            throw new MissingItemException("ErrorMessage", MessageType.ERROR);
        }
    }

}
