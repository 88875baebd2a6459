package com.welririo.client.samsung;

import com.welririo.common.ClientException;

/**
 * Entry point for the managers above. Every accessor and lifecycle call may throw ClientException.
 */
public interface SafeServiceProvider {

    void initialize() throws ClientException;

    void release() throws ClientException;

    boolean isReady() throws ClientException;

    SecurityManager getSecurityManager() throws ClientException;

    EmailAccountManager getEmailAccountManager() throws ClientException;

    AccountIdProvider getAccountIdProvider() throws ClientException;

    MailboxManager getMailboxManager() throws ClientException;

    ExchangeAccountManager getExchangeAccountManager() throws ClientException;

    SettingsManager getSettingsManager() throws ClientException;

}
