/*
 * Holds one account row as an Android ContentValues map keyed by column names, and converts
 * between those columns and typed Java values. Each setter writes either the value or an explicit
 * null entry, so a later insert or update sets the column to NULL rather than leaving it out.
 * Getters read the same keys back, turning the protocol code into a MailProtocol and the stored
 * 0/1 flag into a boolean. getValues hands out the map the accessors work on, so a caller that
 * changes it changes the record.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.MailProtocol;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class AccountRecord {

    /**
     * Backing map shared by every getter and setter; a key written here must match the key read,
     * since an unknown key simply reads back as null.
     */
    private final ContentValues values;

    public AccountRecord() {
        this.values = new ContentValues();
    }

    public AccountRecord(final ContentValues values) {
        // Copies the given map, so later changes by the caller do not show up in this record;
        // getValues does not copy in the other direction.
        this.values = new ContentValues(values);
    }

    public ContentValues getValues() {
        // Returns the live map, not a copy, so it can go straight to a database insert or update,
        // and any edit to it changes this record.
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

    public String getAccountName() {
        return this.values.getAsString("account_name");
    }

    public String getIncomingServer() {
        return this.values.getAsString("incoming_server");
    }

    public MailProtocol getIncomingProtocol() {
        // Reads the stored integer code and maps it back through MailProtocol.fromCode, the
        // reverse of setIncomingProtocol, which stores getCode().
        return MailProtocol.fromCode(values.getAsInteger("incoming_protocol"));
    }

    public String getUserDisplayName() {
        return this.values.getAsString("user_display_name");
    }

    /*
      Setters starts here
     */

    public void setId(Long id) {
        // A null id is written as an explicit null entry instead of being skipped, so the key is
        // present and an update through getValues clears the column.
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

    public void setAccountName(String accountName) {
        if (accountName == null) {
            this.values.putNull("account_name");
        } else {
            this.values.put("account_name", accountName);
        }
    }

    public void setIncomingServer(String incomingServer) {
        if (incomingServer == null) {
            this.values.putNull("incoming_server");
        } else {
            this.values.put("incoming_server", incomingServer);
        }
    }

    public void setIncomingProtocol(MailProtocol incomingProtocol) {
        if (incomingProtocol == null) {
            this.values.putNull("incoming_protocol");
        } else {
            this.values.put("incoming_protocol", incomingProtocol.getCode());
        }
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.values.put("default_account", defaultAccount);
    }

    public boolean isDefaultAccount() {
        // Only a stored integer equal to 1 counts as true; an absent key or a null entry gives
        // false, because getAsInteger returns null and equals(null) is false.
        return Integer.valueOf(1).equals(this.values.getAsInteger("default_account"));
    }

    public void setGuid(String guid) {
        if (guid == null) {
            this.values.putNull("guid");
        } else {
            this.values.put("guid", guid);
        }
    }

    public void setUserDisplayName(String userDisplayName) {
        if (userDisplayName == null) {
            this.values.putNull("user_display_name");
        } else {
            this.values.put("user_display_name", userDisplayName);
        }
    }

}
