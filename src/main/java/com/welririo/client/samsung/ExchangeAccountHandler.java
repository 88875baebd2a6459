/*
 * Creates, finalizes, removes and lists Exchange sync accounts, keeping each device account made
 * through ExchangeAccountOps paired with a SyncAccountRecord in the exchange policy database.
 * createEmailAccount checks input, adds the device account, saves the settings into a record and,
 * on a nonzero row id, calls updateEmailAccount. updateEmailAccount finds that record by email,
 * stores the id and applies name, sync schedule and SSL settings to the device account. The two
 * removal methods delete the device account by id, or as pending by email, domain, user and server
 * when no id is stored, then the record. getMailboxes reads only from the device store, and
 * SecurityException is rethrown as SAFE_NOT_ENABLED throughout.
 */
package com.welririo.client.samsung;

import android.app.enterprise.Account;
import android.content.Context;
import android.text.TextUtils;

import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.PolicyStore;
import com.welririo.client.engine.container.SyncAccountRecord;
import com.welririo.client.samsung.ServiceException.ErrorType;
import com.welririo.client.samsung.accounts.ExchangeAccountOps;
import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.SyncMode;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.List;

/***
 * Handler class for exchange accounts in SAFE API
 *
 */

class ExchangeAccountHandler implements MailboxManager
{
    private static final String LOG_TAG = "SAFEExchangeAccountHandler";

    /**
     * Device account store, non-null by the constructor check and used by every method.
     */
    private final ExchangeAccountOps accountStore;
    /**
     * Used only to open the exchange policy database; the constructor does not check it.
     */
    private Context context;

    /***
     * Standard constructors. If the null is passed in for accountStore an exception is thrown.
     *
     * @param accountStore - exchange account service
     */
    public ExchangeAccountHandler(final Context context, final ExchangeAccountOps accountStore)
    {
        if (accountStore == null) { throw new IllegalArgumentException("Parameters can't be null"); }

        this.accountStore = accountStore;
        this.context = context;
    }

    @Override
    public boolean createEmailAccount(String aEmail,
            String aUser,
            String aDomain,
            String aServer,
            String aName,
            ExpiryPeriod aDaysToSync,
            boolean aUseSsl,
            boolean aDefault,
            boolean aSyncCalendar,
            boolean aGal,
            boolean aSyncTasks,
            boolean aSyncNotes,
            CheckInInterval aPeakSchedule,
            CheckInInterval aOffPeakSchedule,
            int aPeakDays,
            int aPeakBegin,
            int aPeakEnd,
            SyncMode aRoamingSetting,
            String aPassword,
            LogRetention aLogRetention,
            String guid) throws ServiceException
    {
        ArmLogger.verbose(LOG_TAG, "saveNewAccount(), aEmail=" + aEmail + ", aUser=" + aUser + ", aDomain=" + aDomain + ", aServer=" + aServer);

        boolean result = false;

        // Email, user and server are required; domain, name, password and guid are not checked.
        if (TextUtils.isEmpty(aEmail) || TextUtils.isEmpty(aUser) || TextUtils.isEmpty(aServer))
        {
            throw new ServiceException(ErrorType.INVALID_PARAMETERS, "Saving Exchange account");
        }
        try
        {
            // The return value decides the next step: -1 means the account was not added, 0 saves
            // the record without finalizing, any other value is the id used to finalize.
            long rowId = accountStore.addAccount(aEmail,
                    aUser,
                    aDomain,
                    aServer,
                    aName,
                    aDaysToSync,
                    aUseSsl,
                    aDefault,
                    aSyncCalendar,
                    aGal,
                    aSyncTasks,
                    aSyncNotes,
                    aPeakSchedule,
                    aOffPeakSchedule,
                    aPeakDays,
                    aPeakBegin,
                    aPeakEnd,
                    aRoamingSetting,
                    aPassword,
                    aLogRetention);


            // Example: rowId 7 saves the record and then calls updateEmailAccount(7, aEmail),
            // whose result is returned; rowId 0 saves the record and returns true with no account
            // id set on it here; rowId -1 returns false and saves nothing.
            result = rowId != -1;
            if (result)
            {

                // The settings are copied into the record because updateEmailAccount later applies
                // name, sync and SSL settings to the device account from this record, not from the
                // arguments.
                SyncAccountRecord account = new SyncAccountRecord();
                account.setServer(aServer);
                account.setDomain(aDomain);
                account.setEmail(aEmail);
                account.setUser(aUser);
                account.setAccountName(aName);
                account.setDaysToSync(aDaysToSync);
                account.setUseSsl(aUseSsl);
                account.setDefaultAccount(aDefault);
                account.setSyncCalendar(aSyncCalendar);
                // aGal is stored as the contacts sync flag, and updateEmailAccount passes it back
                // through isSyncContacts.
                account.setSyncContacts(aGal);
                account.setSyncTasks(aSyncTasks);
                account.setSyncNotes(aSyncNotes);
                account.setPeakStart(aPeakBegin);
                account.setPeakEnd(aPeakEnd);
                account.setPeakSchedule(aPeakSchedule);
                account.setOffPeakSchedule(aOffPeakSchedule);
                account.setPeakDays(aPeakDays);
                account.setRoamingSetting(aRoamingSetting);
                account.setPassword(aPassword);
                account.setGuid(guid);

                // Saved before updateEmailAccount runs, since that method finds the record again
                // by email.
                PolicyStore db = DatabaseFactory.createExchangePolicyDatabase(context);
                db.saveItem(account);
                db.close();

                if (rowId != 0)
                {
                    result = updateEmailAccount(rowId, aEmail);
                }
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Saving Exchange account");
        }
        return result;
    }

    @Override
    public boolean updateEmailAccount(long aAccountId, String aEmail) throws ServiceException
    {
        boolean result = false;

        PolicyStore db = DatabaseFactory.createExchangePolicyDatabase(context);

        try
        {

            // The record is found by email through getByName; if none matches, nothing changes and
            // false is returned.
            SyncAccountRecord tmp = db.getByName(aEmail);

            if (tmp != null)
            {
                // With an account id stored, the removal methods delete this account by id instead
                // of as pending.
                tmp.setAccountId(aAccountId);
                db.saveItem(tmp);

                // Name and default flag, then sync settings, then SSL are applied in three
                // separate calls; a SecurityException in any of them skips the rest and result
                // stays false.
                accountStore.updateAccountName(aAccountId, tmp.getAccountName(), tmp.isDefaultAccount());

                accountStore.updateSyncSettings(aAccountId,
                        tmp.isSyncNotes(),
                        tmp.isSyncContacts(),
                        tmp.isSyncTasks(),
                        tmp.isSyncCalendar(),
                        tmp.getDaysToSync(),
                        tmp.getPeakSchedule(),
                        tmp.getOffPeakSchedule(),
                        tmp.getPeakStart(),
                        tmp.getPeakEnd(),
                        tmp.getPeakDays(),
                        tmp.getRoamingSetting());

                accountStore.setSsl(aAccountId, tmp.isUseSsl());

                result = true;
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Finalizing Exchange account settings");
        }
        finally
        {
            // Closed in finally on both the success and failure paths.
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
        PolicyStore db = DatabaseFactory.createExchangePolicyDatabase(context);
        try
        {
            SyncAccountRecord account = null;

            // getFirst is read again on each pass, so the loop ends once deleteById has removed
            // every row, or at the first failed removal. An empty database returns true.
            while ((account = db.getFirst()) != null)
            {
                // No stored account id means updateEmailAccount never ran for this record, so the
                // device account is removed by email, domain, user and server.
                if (account.getAccountId() == null)
                {
                    accountStore.removePendingAccount(account.getEmail(),
                            account.getDomain(),
                            account.getUser(),
                            account.getServer());
                }
                else
                {
                    result = accountStore.deleteAccount(account.getAccountId());
                }

                // deleteById runs only after a successful device removal; stopping on failure is
                // needed because getFirst would otherwise return the same row again.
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
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Deleting Exchange accounts");
        }
        finally
        {
            db.close();
        }
        return result;
    }

    @Override
    public boolean deleteEmailAccount(String aGuid) throws ServiceException
    {
        PolicyStore db = DatabaseFactory.createExchangePolicyDatabase(context);
        boolean result = false;
        try
        {
            // An unknown guid matches nothing and the method returns true.
            SyncAccountRecord account = db.getByGuid(aGuid);
            result = true;

            if (account != null)
            {
                if (account.getAccountId() == null)
                {
                    accountStore.removePendingAccount(account.getEmail(),
                            account.getDomain(),
                            account.getUser(),
                            account.getServer());
                }
                else
                {
                    result = accountStore.deleteAccount(account.getAccountId());
                }

                // A failed device deletion leaves the record in place, so the same guid can be
                // removed again later.
                if (!result || !db.deleteById(account.getId()))
                {
                    result = false;
                }
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Deleting Exchange account");
        }
        finally
        {
            db.close();
        }
        return result;
    }

    @Override
    public List<SyncAccountRecord> getMailboxes() throws ServiceException
    {
        // Built from the device store alone, so returned records carry no account id, guid,
        // server, domain, user, password, SSL flag or days-to-sync value.
        List<SyncAccountRecord> mailboxes = new ArrayList<>();
        try
        {
            // An empty list from the store gives an empty result.
            List<Account> accounts = accountStore.getAllAccounts();
            for (Account account : accounts)
            {
                SyncAccountRecord task = new SyncAccountRecord();
                task.setEmail(account.mEmailAddress);
                task.setAccountName(account.mDisplayName);
                task.setDefaultAccount(account.mIsDefault);
                task.setSyncCalendar(account.mSyncCalendar);
                task.setSyncContacts(account.mSyncContacts);
                task.setSyncTasks(account.mSyncTasks);
                task.setSyncNotes(account.mSyncNotes);
                task.setPeakStart(account.mPeakStartMinute);
                task.setPeakEnd(account.mPeakEndMinute);
                // Raw schedule values are converted with CheckInInterval.fromValue and
                // SyncMode.fromValue.
                task.setPeakSchedule(CheckInInterval.fromValue(account.mPeakSyncSchedule));
                task.setOffPeakSchedule(CheckInInterval.fromValue(account.mOffPeakSyncSchedule));
                task.setPeakDays(account.mPeakDays);
                task.setRoamingSetting(SyncMode.fromValue(account.mRoamingSyncSchedule));

                mailboxes.add(task);
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Loading Exchange accounts");
        }

        // Failures are thrown rather than returned, so an empty list means the store reported no
        // accounts.
        return mailboxes;
    }
}
