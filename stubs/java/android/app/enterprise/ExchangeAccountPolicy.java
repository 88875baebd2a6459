// Stand-in for Samsung Knox SDK's android.app.enterprise.ExchangeAccountPolicy (Exchange ActiveSync accounts), state kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExchangeAccountPolicy {
    private final EnterpriseDeviceManager edm;
    private final Context context;
    private final List<Account> accounts = new ArrayList<>();
    private long nextId = 1;

    ExchangeAccountPolicy(EnterpriseDeviceManager edm, Context context) {
        this.edm = edm;
        this.context = context;
    }

    private Account find(long accountId) {
        for (Account account : accounts) {
            if (account.mId == accountId) {
                return account;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public long getAccountId(String domain, String userName, String serverAddress) {
        edm.enforceLicense();
        for (Account account : accounts) {
            if (same(account.mDomain, domain) && same(account.mUserName, userName) && same(account.mServerAddress, serverAddress)) {
                return account.mId;
            }
        }
        return -1;
    }

    /**
     * The parameters are named after the values the client passes in each position. The account is
     * created at once; its id is delivered with the EXCHANGE_ACCOUNT_ADD_RESULT broadcast, so 0 is
     * returned (creation pending). -1 means the account was refused.
     */
    public long addNewAccount(String displayName, String emailAddress, String userName, String domain,
                              int pastDaysToSync, int peakSyncSchedule, boolean isDefault, String p8,
                              String protocolVersion, String p10, boolean p11, boolean p12, String serverAddress,
                              boolean useSsl, boolean p15, boolean p16, String password, String p18,
                              int peakStartMinute, int peakEndMinute, int peakDays, int offPeakSyncSchedule,
                              int roamingSyncSchedule, int p24, int p25, int p26, boolean p27,
                              int syncContacts, int syncCalendar, String p30, String p31) {
        edm.enforceLicense();
        if (emailAddress == null || userName == null || serverAddress == null) {
            return -1;
        }
        Account account = new Account();
        account.mId = nextId++;
        account.mDisplayName = displayName;
        account.mEmailAddress = emailAddress;
        account.mUserName = userName;
        account.mDomain = domain;
        account.mServerAddress = serverAddress;
        account.mPassword = password;
        account.mUseSsl = useSsl;
        account.mIsDefault = isDefault;
        account.mPastDaysToSync = pastDaysToSync;
        account.mPeakSyncSchedule = String.valueOf(peakSyncSchedule);
        account.mOffPeakSyncSchedule = String.valueOf(offPeakSyncSchedule);
        account.mRoamingSyncSchedule = String.valueOf(roamingSyncSchedule);
        account.mPeakStartMinute = peakStartMinute;
        account.mPeakEndMinute = peakEndMinute;
        account.mPeakDays = peakDays;
        account.mSyncContacts = syncContacts == 1;
        account.mSyncCalendar = syncCalendar == 1;
        accounts.add(account);

        Intent result = new Intent("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        result.setPackage(context.getPackageName());
        result.putExtra("result", 0);
        result.putExtra("account_id", account.mId);
        result.putExtra("email_id", account.mEmailAddress);
        context.sendBroadcast(result);
        return 0;
    }

    public Account getAccountDetails(long accountId) {
        edm.enforceLicense();
        return find(accountId);
    }

    public boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mSyncCalendar = syncCalendar;
        account.mSyncContacts = syncContacts;
        account.mSyncTasks = syncTasks;
        account.mSyncNotes = syncNotes;
        return true;
    }

    public boolean setPastDaysToSync(int pastDaysToSync, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mPastDaysToSync = pastDaysToSync;
        return true;
    }

    public boolean setSyncSchedules(int peakSyncSchedule, int offPeakSyncSchedule, int roamingSyncSchedule, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mPeakSyncSchedule = String.valueOf(peakSyncSchedule);
        account.mOffPeakSyncSchedule = String.valueOf(offPeakSyncSchedule);
        account.mRoamingSyncSchedule = String.valueOf(roamingSyncSchedule);
        return true;
    }

    public boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mPeakDays = peakDays;
        account.mPeakStartMinute = peakStartMinute;
        account.mPeakEndMinute = peakEndMinute;
        return true;
    }

    public boolean setAccountName(String displayName, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mDisplayName = displayName;
        return true;
    }

    public boolean setAsDefaultAccount(long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        for (Account other : accounts) {
            other.mIsDefault = other == account;
        }
        return true;
    }

    public boolean setSSL(boolean useSsl, long accountId) {
        edm.enforceLicense();
        Account account = find(accountId);
        if (account == null) {
            return false;
        }
        account.mUseSsl = useSsl;
        return true;
    }

    public boolean deleteAccount(long accountId) {
        edm.enforceLicense();
        return accounts.remove(find(accountId));
    }

    public void removePendingAccount(String emailAddress, String domain, String userName, String serverAddress) {
        edm.enforceLicense();
        for (Iterator<Account> it = accounts.iterator(); it.hasNext(); ) {
            Account account = it.next();
            if (same(account.mEmailAddress, emailAddress) && same(account.mDomain, domain)
                    && same(account.mUserName, userName) && same(account.mServerAddress, serverAddress)) {
                it.remove();
            }
        }
    }

    public Account[] getAllEASAccounts() {
        edm.enforceLicense();
        return accounts.toArray(new Account[0]);
    }
}
