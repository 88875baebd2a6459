/*
 * Interface for Exchange account operations: create an account from full server, sync,
 * authentication and signature settings, register an added account by timestamp and e-mail id with
 * domain user and domain name, remove one by e-mail id, or remove all. Each call returns a boolean
 * and declares ServiceException.
 */
package com.welririo.client.samsung;

import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.MailProtocol;

public interface ExchangeAccountManager {

    boolean removeAccounts() throws ServiceException;

    boolean addExchangeAccount(long aTimeStamp, String aResultEmailId,
                               String aDomainUserAccount, String aDomainName) throws ServiceException;

    boolean removeExchangeAccount(String aEmailId) throws ServiceException;

    /**
     * Incoming and outgoing servers take separate encryption types and authentication flags.
     */
    boolean createExchangeAccount(String aAlias, String aEmailAddress,
                                  String aUserName, String aPassword, int aSyncLookBackInDay,
                                  String aEasVersion, MailProtocol aMailProtocol, String aDisplayKey,
                                  int aSyncIntervalInMinute, String aNetworkAuthenticationPassword,
                                  String aNetworkAuthenticationId, EncryptionType aIncomingServerEncryption,
                                  EncryptionType aOutgoingServerEncryption, boolean aIsIncomingServerRequiresAuthentication,
                                  boolean aIsOutgoingServerRequiresAuthentication, String aSignature,
                                  String aDomainValue) throws ServiceException;

}
