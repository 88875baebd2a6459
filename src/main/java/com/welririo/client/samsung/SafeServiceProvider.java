/*
 * Interface giving access to the security, e-mail policy, account id, mailbox, Exchange and
 * settings managers. Its imported ServiceException shadows the same-package class, so these calls
 * throw the common type, unlike the managers' own methods.
 */
package com.welririo.client.samsung;

import com.welririo.common.ServiceException;

/**
 * Entry point for the managers above. Every accessor and lifecycle call may throw ServiceException.
 */
public interface SafeServiceProvider {

    void initialize() throws ServiceException;

    void validateSafeSupported() throws ServiceException;

    boolean isReady() throws ServiceException;

    SecurityManager getSecurityManager() throws ServiceException;

    EmailAccountManager getEmailAccountManager() throws ServiceException;

    AccountIdProvider getAccountIdProvider() throws ServiceException;

    MailboxManager getMailboxManager() throws ServiceException;

    ExchangeAccountManager getExchangeAccountManager() throws ServiceException;

    SettingsManager getSettingsManager() throws ServiceException;

}
