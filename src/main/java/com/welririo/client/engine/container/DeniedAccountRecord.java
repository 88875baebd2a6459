/*
 * Carries one denied-account row as a ContentValues map, with typed access to its id, account type
 * and deployment guid columns. Getters and setters work on the map that getValues returns, so the
 * values set here are what a later database write sends.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class DeniedAccountRecord {

    private final ContentValues values;

    public DeniedAccountRecord() {
        values = new ContentValues();
    }

    public DeniedAccountRecord(final ContentValues values) {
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

    public String getDeniedAccountType() {
        return values.getAsString("denied_account_type");
    }

    public String getDeploymentGuid() {
        return values.getAsString("deployment_guid");
    }

    /*
      Setters starts here
     */

    public void setId(Long id) {
        if (id == null) {
            values.putNull("_id");
        } else {
            values.put("_id", id);
        }
    }

    public void setDeniedAccountType(String deniedAccountType) {
        if (deniedAccountType == null) {
            values.putNull("denied_account_type");
        } else {
            values.put("denied_account_type", deniedAccountType);
        }
    }

    public void setDeploymentGuid(String deploymentGuid) {
        // This setter has no null branch and passes the value straight to put; ContentValues.put
        // accepts a null String and stores a null entry.
        values.put("deployment_guid", deploymentGuid);
    }

}
