/*
 * Manages Exchange ActiveSync accounts through the SAFE ExchangeAccountPolicy, taken from the
 * enterprise_policy system service when the adapter is built. Lookup keys an account by domain,
 * user name and server address; all later edits use the long id the policy returns. Each edit
 * method first checks that the policy still has details for the id, and returns false without
 * writing if it does not. When the account exists, every setter runs and their results are ANDed,
 * so one failure makes the whole call report false.
 */
package com.welririo.client.samsung.accounts;

import android.app.enterprise.Account;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.SyncMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ExchangeAccountAdapter implements ExchangeAccountOps {
    private final ExchangeAccountPolicy policy;

    public ExchangeAccountAdapter(final Context context) {
        // A null context is rejected before the system service lookup; the policy is fetched once
        // and kept.
        if(context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        final EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        this.policy = enterpriseDeviceManager.getExchangeAccountPolicy();
    }

    public long getAccountId(final String domain, final String userName, final String serverAddress) {
        return this.policy.getAccountId(domain, userName, serverAddress);
    }

    @Override
    public long addAccount(final String emailAddress, final String userName, final String domain, final String serverAddress, final String displayName,
            final ExpiryPeriod syncPeriod, final boolean useSsl, final boolean isDefault,
            final boolean syncCalendar, final boolean syncContacts,
            final boolean syncTasks, final boolean syncNotes, final CheckInInterval peakCheckType,
            final CheckInInterval nonPeakCheckInterval, final int peakDays, final int peakStartHour, final int peakEndHour,
            final SyncMode syncMode, final String password, final LogRetention purgeAfter) {
        // A result of -1 means no account for this domain, user and server. An existing id is
        // returned unchanged, so the remaining settings are not reapplied to it.
        long accountId = this.getAccountId(domain, userName, serverAddress);
        if(accountId != -1) {
            return accountId;
        }

        // The same fixed Exchange version string is sent with every new account.
        final String exchangeVersion = "2.5";

        // Arguments are converted before the call: syncPeriod and purgeAfter become days, both
        // check intervals become minutes, and syncMode becomes its code. syncContacts and
        // syncCalendar become 1 or 0. The id the policy returns goes straight back to the caller.
        accountId = this.policy.addNewAccount(
                displayName,
                emailAddress,
                userName,
                domain,
                syncPeriod.getDays(),
                peakCheckType.getIntervalMinutes(),
                isDefault,
                null,
                exchangeVersion,
                null,
                false,
                false,
                serverAddress,
                useSsl,
                false,
                true,
                password,
                null,
                peakStartHour,
                peakEndHour,
                peakDays,
                nonPeakCheckInterval.getIntervalMinutes(),
                syncMode.getCode(),
                1,
                3,
                purgeAfter.getDays(),
                true,
                syncContacts ? 1 : 0,
                syncCalendar ? 1 : 0,
                null,
                null
        );

        return accountId;
    }

    @Override
    public boolean updateSyncSettings(long accountId, boolean syncEmail, boolean syncContacts,
                                      boolean syncCalendar, boolean syncTasks, ExpiryPeriod expiryPeriod,
                                      CheckInInterval peakCheckInterval,
                                      CheckInInterval offpeakCheckInterval,
                                      int peakStartHour, int peakEndHour, int peakDaysMask, SyncMode syncMode) {
        boolean result = true;
        if(this.policy.getAccountDetails(accountId) != null) {
            // setDataSyncs takes tasks, contacts, calendar, email in that order, which differs
            // from this method's parameter order; keep the mapping when editing.
            result &= this.policy.setDataSyncs(syncTasks, syncContacts, syncCalendar, syncEmail, accountId);
            result &= this.policy.setPastDaysToSync(expiryPeriod.getDays(), accountId);
            result &= this.policy.setSyncSchedules(peakCheckInterval.getIntervalMinutes(), offpeakCheckInterval.getIntervalMinutes(), syncMode.getCode(), accountId);
            // The peak days mask and hours pass to the policy unchanged, and no range check
            // happens in this adapter.
            result &= this.policy.setSyncPeakTimings(peakDaysMask, peakStartHour, peakEndHour, accountId);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean updateAccountName(long accountId, String accountName, boolean isDefault) {
        boolean result = true;
        if(this.policy.getAccountDetails(accountId) != null) {
            result &= this.policy.setAccountName(accountName, accountId);
        } else {
            result = false;
        }

        // Default status is requested only when the account exists and the rename succeeded.
        if(result && isDefault) {
            result &= this.policy.setAsDefaultAccount(accountId);
        }

        return result;
    }

    @Override
    public boolean setSsl(long accountId, boolean ssl) {
        boolean result = true;
        if(this.policy.getAccountDetails(accountId) != null) {
            // An unknown id returns false without calling setSSL.
            result &= this.policy.setSSL(ssl, accountId);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean deleteAccount(long accountId) {
        return this.policy.deleteAccount(accountId);
    }

    @Override
    public void removePendingAccount(String emailAddress, String domain, String userName, String serverAddress) {
        this.policy.removePendingAccount(emailAddress, domain, userName, serverAddress);
    }

    @Override
    public List<Account> getAllAccounts() {
        final Account[] allEASAccounts = this.policy.getAllEASAccounts();
        // A null array becomes a new empty ArrayList. Otherwise Arrays.asList returns a fixed-size
        // view over the policy's array, so callers cannot add or remove elements.
        return allEASAccounts == null ? new ArrayList<Account>() : Arrays.asList(allEASAccounts);
    }
}
