/*
 * Holds one row pairing a package with a permission and its grant state in a ContentValues map.
 * setPermissionValue stores the grant state as an integer code, and getPermissionValue turns it
 * back into a PermissionGrantState. The names and the id are stored as plain values or explicit
 * nulls. All accessors share the map that getValues returns.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.PermissionGrantState;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class PackagePermissionRecord {

    private final ContentValues values;

    public PackagePermissionRecord() {
        this.values = new ContentValues();
    }

    public PackagePermissionRecord(final ContentValues values) {
        this.values = new ContentValues(values);
    }

    public ContentValues getValues() {
        return this.values;
    }

    /*
      Getters starts here
     */

    public Long getId() {
        return values.getAsLong("_id");
    }

    public String getPackageName() {
        return values.getAsString("package_name");
    }

    public String getPermissionName() {
        return values.getAsString("permission_name");
    }

    public PermissionGrantState getPermissionValue() {
        // Decodes the stored integer with PermissionGrantState.fromCode, the reverse of
        // setPermissionValue.
        return PermissionGrantState.fromCode(values.getAsInteger("permission_value"));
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

    public void setPackageName(String packageName) {
        if (packageName == null) {
            this.values.putNull("package_name");
        } else {
            this.values.put("package_name", packageName);
        }
    }

    public void setPermissionName(String permissionName) {
        if (permissionName == null) {
            this.values.putNull("permission_name");
        } else {
            this.values.put("permission_name", permissionName);
        }
    }

    public void setPermissionValue(PermissionGrantState pValue) {
        // There is no null check, so the argument must not be null; a null reaches getCode() and
        // throws NullPointerException.
        this.values.put("permission_value", pValue.getCode());
    }

}
