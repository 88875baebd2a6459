/*
 * Holds one contact row as a ContentValues map and gives typed access to its columns. Setters
 * write the value or an explicit null entry for the name, email, phone and guid columns, and
 * getters read back the id, phone number and guid from the same map that getValues exposes for
 * database writes.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class ContactRecord {

    private final ContentValues values;

    public ContactRecord() {
        values = new ContentValues();
    }

    public ContactRecord(final ContentValues values) {
        // Takes a copy of the given map, so the record is independent of the caller's instance
        // from then on.
        this.values = new ContentValues(values);
    }

    public ContentValues getValues() {
        return values;
    }

    /*
      Getters starts here
     */

    public Long getId() {
        return values.getAsLong("_id");
    }

    public String getPhoneNumber() {
        return values.getAsString("phone_number");
    }

    public String getGuid() {
        return values.getAsString("guid");
    }

    /*
      Setters starts here
     */

    public void setFirstName(String firstName) {
        // Null becomes an explicit null entry, so the first_name key is present and a write
        // through getValues sets the column to NULL.
        if (firstName == null) {
            values.putNull("first_name");
        } else {
            values.put("first_name", firstName);
        }
    }

    public void setLastName(String lastName) {
        if (lastName == null) {
            values.putNull("last_name");
        } else {
            values.put("last_name", lastName);
        }
    }

    public void setEmail(String email) {
        if (email == null) {
            values.putNull("email");
        } else {
            values.put("email", email);
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            values.putNull("phone_number");
        } else {
            values.put("phone_number", phoneNumber);
        }
    }

    public void setGuid(String guid) {
        if (guid == null) {
            values.putNull("guid");
        } else {
            values.put("guid", guid);
        }
    }

}
