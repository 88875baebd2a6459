/*
 * Holds one user-restriction row in a ContentValues map: which UserRestriction applies, its
 * PolicyState, and the deployment guid it came from. Both enums are stored as integers parsed from
 * their string values. They are read back by turning the integer into a string for fromValue, with
 * UNKNOWN returned when the key is absent. getValues exposes the same map for database writes.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.UserRestriction;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class RestrictionRecord {

    private final ContentValues values;

    public RestrictionRecord() {
        this.values = new ContentValues();
    }

    public RestrictionRecord(final ContentValues values) {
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

    public PolicyState getRestrictionValue() {
        // Integer-to-string round trip through PolicyState.fromValue; an absent key yields
        // UNKNOWN.
        return values.containsKey("restriction_value") ?
                PolicyState.fromValue(String.valueOf(values.getAsInteger("restriction_value"))) :
                PolicyState.UNKNOWN;
    }

    public UserRestriction getRestrictionType() {
        return values.containsKey("restriction_type") ?
                UserRestriction.fromValue(String.valueOf(values.getAsInteger("restriction_type"))) :
                UserRestriction.UNKNOWN;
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

    public void setRestrictionValue(PolicyState restrictionValue) {
        // The two enum setters clear differently: this one writes a null entry for a null
        // argument, while setRestrictionType does so for UNKNOWN, and an UNKNOWN passed here is
        // parsed like any other value.
        if (restrictionValue == null) {
            this.values.putNull("restriction_value");
        } else {
            this.values.put("restriction_value", Integer.parseInt(restrictionValue.getValue()));
        }
    }

    public void setRestrictionType(UserRestriction restrictionType) {
        if (restrictionType == UserRestriction.UNKNOWN) {
            this.values.putNull("restriction_type");
        } else {
            this.values.put("restriction_type", Integer.parseInt(restrictionType.getValue()));
        }
    }

    public void setDeploymentGuid(String deploymentGuid) {
        this.values.put("deployment_guid", deploymentGuid);
    }

}
