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

/**
 * Adapts ExchangeAccountPolicy to ExchangeAccountOps. The policy is fetched once in the
 * constructor and reused, and a null context throws IllegalArgumentException.
 */
class ExchangeAccountAdapter implements ExchangeAccountOps {
    private final ExchangeAccountPolicy policy;

    public ExchangeAccountAdapter(final Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        final EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");
        this.policy = enterpriseDeviceManager.getExchangeAccountPolicy();
    }

    public long getAccountId(final String userName, final String domain, final String exchangeService) {
        return this.policy.getAccountId(userName, domain, exchangeService);
    }

    @Override
    public long addAccount(final String userName, final String accountName, final String emailAddress, final String domain, final String exchangeServiceUrl,
            final ExpiryPeriod syncPeriod, final boolean syncEmail, final boolean sslEnabled,
            final boolean syncContacts, final boolean syncCalendars,
            final boolean allowUntrustedCertificates, final boolean enableSignatures, final CheckInInterval peakCheckType,
            final CheckInInterval nonPeakCheckInterval, final int peakStartHour, final int peakEndHour, final int peakDaysMask,
            final SyncMode syncMode, final String senderName, final LogRetention purgeAfter) {
        // Any id other than -1 means a match, and that id is returned without changing the
        // existing account.
        long accountId = this.getAccountId(emailAddress, accountName, domain);
        if(accountId != -1) {
            return accountId;
        }

        // Every account is created with this fixed Exchange protocol version.
        final String exchangeVersion = "2.5";

        // Arguments are positional, so their order must match the policy method exactly. Calendar
        // and contact sync are passed as 1 or 0.
        accountId = this.policy.addNewAccount(
                exchangeServiceUrl,
                userName,
                accountName,
                emailAddress,
                syncPeriod.getDays(),
                peakCheckType.getIntervalMinutes(),
                sslEnabled,
                null,
                exchangeVersion,
                null,
                false,
                false,
                domain,
                syncEmail,
                false,
                true,
                senderName,
                null,
                peakEndHour,
                peakDaysMask,
                peakStartHour,
                nonPeakCheckInterval.getIntervalMinutes(),
                syncMode.getCode(),
                1,
                3,
                purgeAfter.getDays(),
                true,
                syncCalendars ? 1 : 0,
                syncContacts ? 1 : 0,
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
        // A missing account returns false without calling any setter. "&=" keeps running the
        // remaining setters after a failure, so all four are attempted and any single failure
        // makes the result false.
        if(this.policy.getAccountDetails(accountId) != null) {
            result &= this.policy.setDataSyncs(syncTasks, syncContacts, syncCalendar, syncEmail, accountId);
            result &= this.policy.setPastDaysToSync(expiryPeriod.getDays(), accountId);
            result &= this.policy.setSyncSchedules(peakCheckInterval.getIntervalMinutes(), offpeakCheckInterval.getIntervalMinutes(), syncMode.getCode(), accountId);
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

        // The default is set only after a successful rename.
        if(result && isDefault) {
            result &= this.policy.setAsDefaultAccount(accountId);
        }

        return result;
    }

    @Override
    public boolean setSsl(long accountId, boolean ssl) {
        boolean result = true;
        if(this.policy.getAccountDetails(accountId) != null) {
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
    public void removePendingAccount(String userName, String exchangeService, String domain, String emailAddress) {
        this.policy.removePendingAccount(userName, exchangeService, domain, emailAddress);
    }

    @Override
    public List<Account> getAllAccounts() {
        final Account[] allEASAccounts = this.policy.getAllEASAccounts();
        // A null array becomes an empty, mutable ArrayList. Otherwise Arrays.asList gives a
        // fixed-size view, where add or remove throws UnsupportedOperationException.
        return allEASAccounts == null ? new ArrayList<Account>() : Arrays.asList(allEASAccounts);
    }
}
