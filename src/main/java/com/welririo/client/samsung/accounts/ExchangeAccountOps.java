/*
 * Declares the Exchange account operations that the handler built in SafeManager receives, keeping
 * the SAFE policy classes behind one interface. addAccount returns the long id that the update,
 * SSL and delete methods take, and each of those methods reports success as a boolean.
 * removePendingAccount identifies an account by address, domain, user and server instead of by id.
 * getAllAccounts returns the SAFE Account objects directly.
 */
package com.welririo.client.samsung.accounts;

import android.app.enterprise.Account;

import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.SyncMode;

import java.util.List;

public interface ExchangeAccountOps {
    long addAccount(final String emailAddress, final String userName, final String domain, final String serverAddress, final String displayName, final ExpiryPeriod syncPeriod, final boolean useSsl, final boolean isDefault, final boolean syncCalendar, final boolean syncContacts, final boolean syncTasks, final boolean syncNotes, final CheckInInterval peakCheckType, final CheckInInterval offPeakCheckType, final int peakDays, final int peakStartHour, final int peakEndHour, final SyncMode syncMode, final String password, final LogRetention purgeAfter);
    boolean updateAccountName(long accountId, String accountName, boolean isDefault);
    boolean setSsl(long accountId, boolean ssl);
    boolean deleteAccount(long accountId);
    /**
     * In ExchangeAccountAdapter, peakDaysMask, peakStartHour and peakEndHour reach the policy
     * unchanged, and the method returns false when the id is unknown.
     */
    boolean updateSyncSettings(long accountId, boolean syncEmail, boolean syncContacts, boolean syncCalendar, boolean syncTasks, ExpiryPeriod expiryPeriod, CheckInInterval peakCheckInterval, CheckInInterval offpeakCheckInterval, int peakStartHour, int peakEndHour, int peakDaysMask, SyncMode syncMode);
    void removePendingAccount(String emailAddress, String domain, String userName, String serverAddress);
    List<Account> getAllAccounts();
}
