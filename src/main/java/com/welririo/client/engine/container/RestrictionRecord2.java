/*
 * Wraps one restriction entry in a ContentValues map, storing the DeviceFeature type and the
 * PolicyState value as ints parsed from their string values, and the deployment guid as plain
 * text.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.PolicyState;

public class RestrictionRecord2 {

	private final ContentValues values;

	public RestrictionRecord2() {
		this.values = new ContentValues();
	}

	public RestrictionRecord2(ContentValues values) {
		// Copies the given entries, so this record does not share the caller's map.
		this.values = new ContentValues(values);
	}

	public ContentValues getValues() {
		return this.values;
	}

	/* Id */
	public Long getId() {
		return values.getAsLong("_id");
	}

	public void setId(Long id) {
		if (id == null) {
			values.putNull("_id");
		} else {
			values.put("_id", id);
		}
	}

	public void setRestrictionValue(PolicyState restrictionValue) {
		if (restrictionValue == null) {
			values.putNull("restriction_value");
		} else {
			// Integer.parseInt requires the PolicyState value to be numeric text and throws
			// NumberFormatException otherwise.
			values.put("restriction_value", Integer.parseInt(restrictionValue.getValue()));
		}
	}

	public DeviceFeature getRestrictionType() {
		if (values.containsKey("restriction_type")) {
			// Turns the stored int back into text to look up the DeviceFeature; a missing column
			// reads as UNKNOWN.
			return DeviceFeature.fromValue(String.valueOf(values.getAsInteger("restriction_type")));
		}
		return DeviceFeature.UNKNOWN;
	}

	public void setRestrictionType(DeviceFeature restrictionType) {
		// UNKNOWN is stored as a null column rather than parsed.
		if (restrictionType == DeviceFeature.UNKNOWN) {
			values.putNull("restriction_type");
		} else {
			values.put("restriction_type", Integer.parseInt(restrictionType.getValue()));
		}
	}
	
	public void setDeploymentGuid(String identifier){
		values.put("deployment_guid", identifier);
	}

}
