package com.welririo.client.samsung.accounts;

import android.app.enterprise.Account;

import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.SyncMode;

import java.util.List;

/**
 * Operations on Exchange accounts keyed by long ids. Boolean results report whether every
 * requested change succeeded, and getAllAccounts returns an empty list when the policy gives no
 * array.
 */
public interface ExchangeAccountOps {
    long addAccount(final String userName, final String accountName, final String emailAddress, final String domain, final String exchangeServiceUrl, final ExpiryPeriod syncPeriod, final boolean syncEmail, final boolean sslEnabled, final boolean syncContacts, final boolean syncCalendars, final boolean allowUntrustedCertificates, final boolean enableSignatures, final CheckInInterval peakCheckType, final CheckInInterval offPeakCheckType, final int peakStartHour, final int peakEndHour, final int peakDaysMask, final SyncMode syncMode, final String senderName, final LogRetention purgeAfter);
    boolean updateAccountName(long accountId, String accountName, boolean isDefault);
    boolean setSsl(long accountId, boolean ssl);
    boolean deleteAccount(long accountId);
    boolean updateSyncSettings(long accountId, boolean syncEmail, boolean syncContacts, boolean syncCalendar, boolean syncTasks, ExpiryPeriod expiryPeriod, CheckInInterval peakCheckInterval, CheckInInterval offpeakCheckInterval, int peakStartHour, int peakEndHour, int peakDaysMask, SyncMode syncMode);
    void removePendingAccount(String userName, String exchangeService, String domain, String emailAddress);
    List<Account> getAllAccounts();
}
