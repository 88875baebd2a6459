/*
 * Declares the plain email account operations that the handler built in SafeManager receives,
 * keeping the SAFE EmailAccountPolicy behind them. addAccount returns a long account id, which
 * deleteAccount and updateAccount take. removePendingAccount instead identifies the account by
 * address, protocol and server user name.
 */
package com.welririo.client.samsung.accounts;

import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.MailProtocol;

public interface EmailAccountOps {
    long addAccount(String accountDescription, String senderName, String emailAddress,
                    String userName, int receivingServerPort, String receivingServerHostName,
                    MailProtocol protocol, String sendingServerHostName, int sendingServerPort, String sendingServerUsername, String sendingServerPassword,
                    EncryptionType receivingServerEncryptionType, EncryptionType sendingServerEncryptionType, boolean setAsDefault);
    void removePendingAccount(String emailAddress, MailProtocol protocol, String serverUsername);
    boolean deleteAccount(long accountId);
    boolean updateAccount(long accountId, String accountDescription, boolean isDefault, String senderName);
}
