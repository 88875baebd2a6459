/*
 * Holds one row naming a package and the list type that restricts it, in a ContentValues map. The
 * restriction type is stored as an integer parsed from the AppListType value and parsed back into
 * the enum on read. UNKNOWN serves both as the clearing value in the setter and as the fallback
 * for an absent key. A deployment guid can be set alongside, and getValues exposes the map for
 * database writes.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.AppListType;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class PackageRestrictionRecord {

    private final ContentValues values;

    public PackageRestrictionRecord() {
        this.values = new ContentValues();
    }

    public PackageRestrictionRecord(final ContentValues values) {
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

    public AppListType getRestrictionType() {
        // Turns the stored integer back into a string for AppListType.fromValue; an absent key
        // yields UNKNOWN.
        return values.containsKey("restriction_type") ?
                AppListType.fromValue(String.valueOf(values.getAsInteger("restriction_type"))) :
                AppListType.UNKNOWN;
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

    public void setRestrictionType(AppListType restrictionType) {
        // UNKNOWN clears the column with a null entry; other values are parsed to an int, so a
        // null argument throws at getValue().
        if (restrictionType == AppListType.UNKNOWN) {
            this.values.putNull("restriction_type");
        } else {
            this.values.put("restriction_type", Integer.parseInt(restrictionType.getValue()));
        }
    }

    public void setDeploymentGuid(String deploymentGuid) {
        this.values.put("deployment_guid", deploymentGuid);
    }

}
