/*
 * Creates and removes mail accounts by pairing each device account made through the
 * EmailAccountOps store with a record in the email policy database. createExchangeAccount
 * validates input, adds the device account, saves a policy record, and on a nonzero row id calls
 * addExchangeAccount. addExchangeAccount finds that record by email, server and protocol, stores
 * the id on it and pushes name, default flag and display name back to the device account. The
 * removal methods delete the device account, or the pending one when no id is stored, and then the
 * record. A SecurityException from the store is rethrown as SAFE_NOT_ENABLED.
 */
package com.welririo.client.samsung;

import android.content.Context;
import android.text.TextUtils;

import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EmailPolicyStore;
import com.welririo.client.engine.container.AccountRecord;
import com.welririo.client.samsung.ServiceException.ErrorType;
import com.welririo.client.samsung.accounts.EmailAccountOps;
import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.MailProtocol;
import com.welririo.common.log.ArmLogger;

class EmailAccountHandler implements ExchangeAccountManager
{
    private static final String LOG_TAG = "SAFEEmailAccountHandler";
    /**
     * Device account store, non-null by the constructor check and used by every method.
     */
    private final EmailAccountOps accountStore;
    /**
     * Used only to open the email policy database.
     */
    private Context context;

    public EmailAccountHandler(final Context context, final EmailAccountOps accountService)
    {

        // Only the account service is checked; a null context is accepted here.
        if (accountService == null)
        {
            throw new IllegalArgumentException("Parameters can't be null");
        }

        this.accountStore = accountService;
        this.context = context;
    }

    @Override
    public boolean createExchangeAccount(String aEmailAddress,
            String aUsername,
            String aLogin,
            String aHost,
            int aPort,
            String aPassword,
            MailProtocol aProtocol,
            String aOutgoingHost,
            int aOutgoingPort,
            String aOutgoingLogin,
            String aOutgoingPassword,
            EncryptionType aEncryptionStandard,
            EncryptionType aOutgoingEncryption,
            boolean aPlainTextAuth,
            boolean makeDefaultAccount,
            String aDisplayName,
            String guid) throws ServiceException
    {
        boolean result = false;
        ArmLogger.verbose(LOG_TAG, "saveNewAccount(), aEmail=" + aEmailAddress + ", aIncomingUser=" + aLogin + ", aIncomingServer=" + aHost);

        // Email, incoming login and host are required; the other arguments are not checked and are
        // passed on as given.
        if (TextUtils.isEmpty(aEmailAddress) || TextUtils.isEmpty(aLogin) || TextUtils.isEmpty(aHost))
        {
            throw new ServiceException(ErrorType.INVALID_PARAMETERS, "Saving Email account");
        }

        try
        {
            long rowId = accountStore.addAccount(aEmailAddress,
                    aUsername,
                    aLogin,
                    aHost,
                    aPort,
                    aPassword,
                    aProtocol,
                    aOutgoingHost,
                    aOutgoingPort,
                    aOutgoingLogin,
                    aOutgoingPassword,
                    aEncryptionStandard,
                    aOutgoingEncryption,
                    aPlainTextAuth);

            // Example: rowId 42 saves the record and then finalizes it with id 42, whose result is
            // returned; rowId 0 saves the record but skips finalizing, so true is returned and no
            // account id is set on the record here; rowId -1 returns false and saves nothing.
            result = rowId != -1;
            if (result)
            {
                AccountRecord account = new AccountRecord();
                account.setEmail(aEmailAddress);
                account.setAccountName(aUsername);
                account.setIncomingServer(aHost);
                account.setIncomingProtocol(aProtocol);
                account.setDefaultAccount(makeDefaultAccount);
                account.setUserDisplayName(aDisplayName);
                account.setGuid(guid);

                // The record must be saved before addExchangeAccount runs, because that method
                // looks it up again from the database.
                EmailPolicyStore db = DatabaseFactory.createEmailPolicyDatabase(context);
                db.saveItem(account);
                db.close();

                if (rowId != 0)
                {
                    // The protocol is passed as its value and turned back into a MailProtocol with
                    // fromValue inside addExchangeAccount.
                    result = addExchangeAccount(rowId, aEmailAddress, aHost, aProtocol.getValue());
                }
            }
        }
        catch (SecurityException e)
        {
            // Only SecurityException is mapped to SAFE_NOT_ENABLED; other exceptions pass through
            // unchanged.
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Saving Exchange account");
        }
        return result;
    }

    @Override
    public boolean addExchangeAccount(long aAccountId, String aEmail, String aServer, String aProtocol) throws ServiceException
    {
        ArmLogger.debug(LOG_TAG, "finalizeAccountSettings, aAccountId=" + aAccountId);

        boolean result = false;
        EmailPolicyStore db = DatabaseFactory.createEmailPolicyDatabase(context);
        try
        {
            // Looks up the record saved by createExchangeAccount; if none matches, nothing changes
            // and false is returned.
            AccountRecord tmp = db.getByEmailServerProtocol(aEmail, aServer, MailProtocol.fromValue(aProtocol));
            if (tmp != null)
            {
                // With an account id stored, the removal methods call deleteAccount for this
                // record instead of removePendingAccount.
                tmp.setAccountId(aAccountId);
                db.saveItem(tmp);

                // Copies the settings kept only in the policy record onto the device account.
                accountStore.updateAccount(aAccountId,
                        tmp.getAccountName(),
                        tmp.isDefaultAccount(),
                        tmp.getUserDisplayName());

                result = true;
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Finalizing Email account settings");
        }
        finally
        {
            // Closed in finally, so the database is released on both the success and
            // SecurityException paths.
            db.close();
        }
        return result;
    }

    @Override
    public boolean removeAccounts() throws ServiceException
    {
        // Starts true because removePendingAccount returns nothing, so only deleteAccount or
        // deleteById can make the result false.
        boolean result = true;
        EmailPolicyStore db = DatabaseFactory.createEmailPolicyDatabase(context);
        try
        {
            AccountRecord account = null;

            // getFirst is read again on each pass, so the loop ends once deleteById has removed
            // every row, or at the first failed removal, which returns false. An empty database
            // returns true.
            while ((account = db.getFirst()) != null)
            {
                // A record without an account id was never finalized, so the device account is
                // removed by its email, protocol and server instead of by id.
                if (account.getAccountId() == null)
                {
                    accountStore.removePendingAccount(account.getEmail(), account.getIncomingProtocol(), account.getIncomingServer());
                }
                else
                {
                    result = accountStore.deleteAccount(account.getAccountId());
                }

                // The record is deleted only after the device-side removal succeeded; stopping on
                // failure is needed because getFirst would otherwise return the same row again.
                if (!result || !db.deleteById(account.getId()))
                {
                    result = false;
                    break;
                }
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Deleting Email accounts");
        }
        finally
        {
            db.close();
        }
        return result;
    }

    @Override
    public boolean removeExchangeAccount(String aGuid) throws ServiceException
    {
        EmailPolicyStore db = DatabaseFactory.createEmailPolicyDatabase(context);
        boolean result = false;
        try
        {
            // An unknown guid matches nothing and the method returns true.
            AccountRecord account = db.getByGuid(aGuid);

            result = true;
            if (account != null)
            {
                if (account.getAccountId() == null)
                {
                    accountStore.removePendingAccount(account.getEmail(), account.getIncomingProtocol(), account.getIncomingServer());
                }
                else
                {
                    result = accountStore.deleteAccount(account.getAccountId());
                }

                // With no loop here, a failed delete reports false and leaves the record in place.
                if (!result || !db.deleteById(account.getId()))
                {
                    result = false;
                }
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Deleting Email account");
        }
        finally
        {
            db.close();
        }
        return result;
    }
}
