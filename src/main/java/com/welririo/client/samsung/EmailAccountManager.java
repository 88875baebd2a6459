package com.welririo.client.samsung;

import java.util.List;

/**
 * Email account operations keyed by string IDs. Every method except containsAccounts declares
 * ServiceException.
 */
public interface EmailAccountManager {

    void setDefaultAccount(String aAccountId) throws ServiceException;

    void setSyncEnabled(boolean aSyncEnabled, String aAccountId) throws ServiceException;

    void setPolicyEnabled(boolean aPolicyEnabled, String aAccountId) throws ServiceException;

    boolean hasAccount(String aAccountId) throws ServiceException;

    boolean containsAccounts(List<String> aAccountIds);

    List<String> getAccountNames() throws ServiceException;

    List<String> getAccountTypes() throws ServiceException;

    List<String> getAccountIds() throws ServiceException;

    List<String> getAccountAddresses() throws ServiceException;

    void removeAccounts(List<String> aAccountIds) throws ServiceException;

    /**
     * Returns whether creation succeeded. The sync state is fixed at creation from aSyncEnabled.
     */
    boolean createAccount(String aAddress, String aPassword, boolean aSyncEnabled) throws ServiceException;

    void removeAccount(String aAddress) throws ServiceException;

    void clearAccounts() throws ServiceException;

    void resetAccounts() throws ServiceException;

    void addAccounts(List<String> aList) throws ServiceException;
}
