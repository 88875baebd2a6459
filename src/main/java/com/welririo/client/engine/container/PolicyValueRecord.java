/*
 * Holds one permission-policy row, a policy code and the deployment guid it belongs to, in a
 * ContentValues map. The policy is stored as its integer code and decoded with
 * PermissionPolicy.fromCode, with UNKNOWN returned when no code has been stored. getValues returns
 * the map the accessors use.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.PermissionPolicy;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class PolicyValueRecord {

    private final ContentValues values;

    public PolicyValueRecord() {
        this.values = new ContentValues();
    }

    public PolicyValueRecord(final ContentValues values) {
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

    public PermissionPolicy getPolicyValue() {
        // The UNKNOWN fallback applies only to an absent key; a key holding a null entry, as
        // setPolicyValue(null) writes, still goes through fromCode.
        return values.containsKey("policy_value") ?
                PermissionPolicy.fromCode(values.getAsInteger("policy_value")) :
                PermissionPolicy.UNKNOWN;
    }

    public String getDeploymentGuid() {
        return values.getAsString("deployment_guid");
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

    public void setPolicyValue(PermissionPolicy pValue) {
        // Here null, not UNKNOWN, clears the column; passing UNKNOWN goes through getCode() like
        // any other value.
        if (pValue == null) {
            this.values.putNull("policy_value");
        } else {
            this.values.put("policy_value", pValue.getCode());
        }
    }

    public void setDeploymentGuid(String deploymentGuid) {
        this.values.put("deployment_guid", deploymentGuid);
    }

}
