/*
 * Holds the settings of one synced mail account in a ContentValues map: server and login fields,
 * the sync window, peak and off-peak check-in schedules, the roaming mode and which data types to
 * sync. Setters store enums in numeric form (days, interval minutes, codes) and write explicit
 * nulls to clear columns. Getters decode these back and return UNKNOWN when a key is absent.
 * Boolean flags are written as booleans and read as true only when the stored integer is 1. A
 * record is filled through setters, then handed to the database as the map from getValues.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.SyncMode;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class SyncAccountRecord {

    private final ContentValues values;

    public SyncAccountRecord() {
        this.values = new ContentValues();
    }

    public SyncAccountRecord(final ContentValues values) {
        this.values = new ContentValues(values);
    }

    public ContentValues getValues() {
        return this.values;
    }

    /*
      Getters starts here
     */

    public Long getId() {
        return this.values.getAsLong("_id");
    }

    public Long getAccountId() {
        return this.values.getAsLong("account_id");
    }

    public String getEmail() {
        return this.values.getAsString("email");
    }

    public String getServer() {
        return this.values.getAsString("server");
    }

    public String getDomain() {
        return this.values.getAsString("domain");
    }

    public String getUser() {
        return this.values.getAsString("user");
    }

    public String getAccountName() {
        return values.getAsString("account_name");
    }

    public boolean isUseSsl() {
        // Reads the flag as an integer and compares it with 1, so an absent or null use_ssl entry
        // reads as false.
        return Integer.valueOf(1).equals(this.values.getAsInteger("use_ssl"));
    }

    public boolean isDefaultAccount() {
        return Integer.valueOf(1).equals(this.values.getAsInteger("default_account"));
    }

    public ExpiryPeriod getDaysToSync() {
        // The column holds the day count written by setDaysToSync and is mapped back through
        // ExpiryPeriod.fromDays; UNKNOWN is returned only when the key is absent.
        return this.values.containsKey("days_to_sync") ?
                ExpiryPeriod.fromDays(this.values.getAsInteger("days_to_sync")) :
                ExpiryPeriod.UNKNOWN;
    }

    public CheckInInterval getPeakSchedule() {
        // setPeakSchedule stores getIntervalMinutes(), but this reads the entry with getAsString,
        // which gives the toString form of a stored number (30 becomes "30") before
        // CheckInInterval.fromValue parses it.
        return this.values.containsKey("peak_schedule") ?
                CheckInInterval.fromValue(this.values.getAsString("peak_schedule")) :
                CheckInInterval.UNKNOWN;
    }

    public CheckInInterval getOffPeakSchedule() {
        // Same string decoding as getPeakSchedule, for the off-peak interval.
        return this.values.containsKey("off_peak_schedule") ?
                CheckInInterval.fromValue(this.values.getAsString("off_peak_schedule")) :
                CheckInInterval.UNKNOWN;
    }

    public Integer getPeakDays() {
        // peak_days, peak_start and peak_end are stored and returned as raw integers with no
        // decoding, and are null when absent.
        return this.values.getAsInteger("peak_days");
    }

    public Integer getPeakStart() {
        return this.values.getAsInteger("peak_start");
    }

    public Integer getPeakEnd() {
        return this.values.getAsInteger("peak_end");
    }

    public SyncMode getRoamingSetting() {
        // Stored as the SyncMode code and read back as a string for SyncMode.fromValue, with
        // UNKNOWN when the key is absent.
        return this.values.containsKey("roaming_setting") ?
                SyncMode.fromValue(this.values.getAsString("roaming_setting")) :
                SyncMode.UNKNOWN;
    }

    /*
      Setters starts here
     */

    public void setId(Long id) {
        if (id == null) {
            this.values.putNull("_id");
        } else {
            this.values.put("_id", id);
        }
    }

    public void setAccountId(Long accountId) {
        if (accountId == null) {
            this.values.putNull("account_id");
        } else {
            this.values.put("account_id", accountId);
        }
    }

    public void setEmail(String email) {
        if (email == null) {
            this.values.putNull("email");
        } else {
            this.values.put("email", email);
        }
    }

    public void setServer(String server) {
        if (server == null) {
            this.values.putNull("server");
        } else {
            this.values.put("server", server);
        }
    }

    public void setDomain(String domain) {
        if (domain == null) {
            this.values.putNull("domain");
        } else {
            this.values.put("domain", domain);
        }
    }

    public void setUser(String user) {
        if (user == null) {
            this.values.putNull("user");
        } else {
            this.values.put("user", user);
        }
    }

    public void setAccountName(String accountName) {
        if (accountName == null) {
            this.values.putNull("account_name");
        } else {
            this.values.put("account_name", accountName);
        }
    }

    public void setPassword(String password) {
        if (password == null) {
            this.values.putNull("password");
        } else {
            this.values.put("password", password);
        }
    }

    public void setUseSsl(boolean useSsl) {
        this.values.put("use_ssl", useSsl);
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.values.put("default_account", defaultAccount);
    }

    public void setDaysToSync(ExpiryPeriod daysToSync) {
        // UNKNOWN clears the column; any other period is stored as its day count, and a null
        // argument fails at getDays().
        if (daysToSync == ExpiryPeriod.UNKNOWN) {
            this.values.putNull("days_to_sync");
        } else {
            this.values.put("days_to_sync", daysToSync.getDays());
        }
    }

    public void setPeakSchedule(CheckInInterval peakSchedule) {
        if (peakSchedule == CheckInInterval.UNKNOWN) {
            this.values.putNull("peak_schedule");
        } else {
            // Stored as the interval in minutes, the value getPeakSchedule reads back.
            this.values.put("peak_schedule", peakSchedule.getIntervalMinutes());
        }
    }

    public void setOffPeakSchedule(CheckInInterval offPeakSchedule) {
        if (offPeakSchedule == CheckInInterval.UNKNOWN) {
            this.values.putNull("off_peak_schedule");
        } else {
            this.values.put("off_peak_schedule", offPeakSchedule.getIntervalMinutes());
        }
    }

    public void setPeakDays(Integer peakDays) {
        if (peakDays == null) {
            this.values.putNull("peak_days");
        } else {
            this.values.put("peak_days", peakDays);
        }
    }

    public void setPeakStart(Integer peakStart) {
        if (peakStart == null) {
            this.values.putNull("peak_start");
        } else {
            this.values.put("peak_start", peakStart);
        }
    }

    public void setPeakEnd(Integer peakEnd) {
        if (peakEnd == null) {
            this.values.putNull("peak_end");
        } else {
            this.values.put("peak_end", peakEnd);
        }
    }

    public void setRoamingSetting(SyncMode roamingSetting) {
        if (roamingSetting == SyncMode.UNKNOWN) {
            this.values.putNull("roaming_setting");
        } else {
            // Stored as getCode(); a null argument is not caught and throws NullPointerException.
            this.values.put("roaming_setting", roamingSetting.getCode());
        }
    }

    public void setGuid(String guid) {
        if (guid == null) {
            this.values.putNull("guid");
        } else {
            this.values.put("guid", guid);
        }
    }

    public void setSyncCalendar(boolean syncCalendar) {
        this.values.put("sync_calendar", syncCalendar);
    }

    public boolean isSyncCalendar() {
        // Unlike the other sync flags, this checks containsKey first, but the result is the same:
        // an absent key reads as false in every one of these getters.
        return this.values.containsKey("sync_calendar") &&
                Integer.valueOf(1).equals(this.values.getAsInteger("sync_calendar"));
    }

    public boolean isSyncContacts() {
        return Integer.valueOf(1).equals(this.values.getAsInteger("sync_contacts"));
    }

    public void setSyncContacts(boolean syncContacts) {
        this.values.put("sync_contacts", syncContacts);
    }

    public boolean isSyncNotes() {
        return Integer.valueOf(1).equals(this.values.getAsInteger("sync_notes"));
    }

    public void setSyncNotes(boolean syncNotes) {
        this.values.put("sync_notes", syncNotes);
    }

    public boolean isSyncTasks() {
        return Integer.valueOf(1).equals(this.values.getAsInteger("sync_tasks"));
    }

    public void setSyncTasks(boolean syncTasks) {
        this.values.put("sync_tasks", syncTasks);
    }

}
