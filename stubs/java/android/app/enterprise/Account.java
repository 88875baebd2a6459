// Stand-in for Samsung Knox SDK's android.app.enterprise.Account (an Exchange ActiveSync account's settings).
package android.app.enterprise;

public class Account {
    public String mEmailAddress;
    public String mDisplayName;
    public boolean mIsDefault;
    public boolean mSyncCalendar;
    public boolean mSyncContacts;
    public boolean mSyncTasks;
    public boolean mSyncNotes;
    public int mPeakStartMinute;
    public int mPeakEndMinute;
    public int mPeakDays;
    public String mPeakSyncSchedule;
    public String mOffPeakSyncSchedule;
    public String mRoamingSyncSchedule;

    long mId;
    String mUserName;
    String mDomain;
    String mServerAddress;
    String mPassword;
    boolean mUseSsl;
    int mPastDaysToSync;
}
