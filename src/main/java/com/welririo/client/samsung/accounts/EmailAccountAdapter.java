/*
 * Adds, edits and removes plain email accounts through the SAFE EmailAccountPolicy, taken once
 * from the enterprise_policy system service when the adapter is built. addAccount looks up an
 * existing account first and reuses its id, so repeated calls with the same address, user and
 * protocol do not add duplicates. updateAccount writes only to an account the policy can still
 * describe.
 */
package com.welririo.client.samsung.accounts;

import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.MailProtocol;

class EmailAccountAdapter implements EmailAccountOps {
    private final EmailAccountPolicy policy;

    public EmailAccountAdapter(final Context context) {
        // A null context is rejected before any system service lookup; the policy fetched below is
        // kept for the adapter's whole life.
        if(context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        final EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        this.policy = enterpriseDeviceManager.getEmailAccountPolicy();
    }

    public long getAccountId(final String email, final String accountName, final String protocol) {
        return this.policy.getAccountId(email, accountName, protocol);
    }

    @Override
    public long addAccount(String accountDescription, String senderName, String emailAddress, String userName, int receivingServerPort,
                           String receivingServerHostName, MailProtocol protocol, String sendingServerHostName, int sendingServerPort, String sendingServerUsername, String sendingServerPassword, EncryptionType receivingServerEncryptionType, EncryptionType sendingServerEncryptionType, boolean isDefault) {
        // A result of -1 means no account matches this address, user name and protocol. A found id
        // is returned as is, and the other arguments are not applied to that account.
        long accountId = this.getAccountId(emailAddress, userName, protocol.getValue());
        if(accountId != -1) {
            return accountId;
        }

        boolean sendingServerDomainSasl = true;
        boolean sendingServerLoginSasl = true;
        String uri = "";
        String protocolString = protocol.getValue();

        // The outgoing protocol is always smtp. Each EncryptionType becomes an SSL flag and a
        // STARTTLS flag: SSL gives (true, false), STARTTLS gives (false, true), and anything else
        // gives (false, false). Both SASL flags are always true.
        return this.policy.addNewAccount(accountDescription, protocolString, userName, receivingServerPort, emailAddress, receivingServerHostName, "smtp", sendingServerHostName, sendingServerPort,
                        sendingServerUsername, sendingServerPassword, sendingServerEncryptionType.equals(EncryptionType.SSL),
                        sendingServerEncryptionType.equals(EncryptionType.STARTTLS), sendingServerLoginSasl, receivingServerEncryptionType.equals(EncryptionType.SSL),
                        receivingServerEncryptionType.equals(EncryptionType.STARTTLS), sendingServerDomainSasl, uri, isDefault);
    }

    @Override
    public boolean updateAccount(long accountId, String accountDescription, boolean isDefault, String senderName) {
        boolean result = true;
        if(this.policy.getAccountDetails(accountId) != null) {
            // The &= operator does not short-circuit, so setSenderName still runs after
            // setAccountName fails; result stays true only if both setters succeed.
            result &= this.policy.setAccountName(accountDescription, accountId);

            result &= this.policy.setSenderName(senderName, accountId);
        } else {
            result = false;
        }

        // Default status is requested only after both setters succeeded, and its outcome then
        // becomes the return value. An unknown id returns false without any policy writes.
        if(result && isDefault) {
            result = this.policy.setAsDefaultAccount(accountId);
        }

        return result;
    }

    @Override
    public boolean deleteAccount(long accountId) {
        return this.policy.deleteAccount(accountId);
    }

    @Override
    public void removePendingAccount(String emailAddress, MailProtocol protocol, String userName) {
        this.policy.removePendingAccount(emailAddress, protocol.getValue(), userName);
    }
}
