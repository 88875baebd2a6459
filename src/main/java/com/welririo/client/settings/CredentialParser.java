package com.welririo.client.settings;

import android.text.TextUtils;
import android.util.Base64;

import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Reads enrollment credentials from the text of an enrollment SMS. The text carries the
 * credentials the same way as the install referrer (see ARMBootReceiver): Base64 of
 * "user:password". After a successful parse, the user name is the credential key and the
 * password its value.
 */
class CredentialParser {

    private String credentialKey;

    private String credentialValue;

    /**
     * @return true if the message holds credentials, which are then available from the getters.
     */
    public boolean parse(String aMessage) {
        credentialKey = null;
        credentialValue = null;
        String text = aMessage == null ? null : aMessage.trim();
        if (TextUtils.isEmpty(text) || !Utils.isBase64(text)) {
            return false;
        }
        String[] credentials = new String(Base64.decode(text, Base64.DEFAULT)).split(":");
        if (credentials.length == 2 && credentials[0].length() > 0 && credentials[1].length() > 0) {
            credentialKey = credentials[0];
            credentialValue = credentials[1];
            return true;
        }
        ArmLogger.debug("CredentialParser", "parse(), message holds no credentials");
        return false;
    }

    public String getCredentialKey() {
        return credentialKey;
    }

    public String getCredentialValue() {
        return credentialValue;
    }
}
