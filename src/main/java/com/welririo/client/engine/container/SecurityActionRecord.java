/*
 * Wraps one security action entry in a ContentValues map keyed by column names, with typed
 * accessors over it. Start and end times are stored as epoch milliseconds and read back as UTC
 * Calendars. The SecurityAction type is stored as an int parsed from its string value, and the
 * SecurityActionStatus as its string value. getValues returns the record's own map, so changes
 * through it and through the setters are visible to each other.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.SecurityAction;

import java.util.Calendar;
import java.util.TimeZone;

public class SecurityActionRecord {

	private final ContentValues values;

	public SecurityActionRecord() {
		this.values = new ContentValues();
	}

	public SecurityActionRecord(ContentValues values) {
		// Copies the given entries so the record does not share the caller's map.
		this.values = new ContentValues(values);
	}

	public ContentValues getValues() {
		return this.values;
	}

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

	public Long getSecurityActionId() {
		return values.getAsLong("security_action_id");
	}

	public void setSecurityActionId(Long id) {
		if (id == null) {
			values.putNull("security_action_id");
		} else {
			values.put("security_action_id", id);
		}
	}

	public Calendar getStartTime() {
		// A missing or null start_time gives null; only the instant was stored, not the time zone
		// of the Calendar that was set.
		Long timestamp = values.getAsLong("start_time");
		if (timestamp != null) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(timestamp);
			return calendar;
		}
		return null;
	}

	public void setStartTime(Calendar timestamp) {
		if (timestamp == null) {
			values.putNull("start_time");
		} else {
			values.put("start_time", timestamp.getTimeInMillis());
		}
	}

	public Calendar getEndTime() {
		Long timestamp = values.getAsLong("end_time");
		if (timestamp != null) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(timestamp);
			return calendar;
		}
		return null;
	}

	public void setEndTime(Calendar timestamp) {
		if (timestamp == null) {
			values.putNull("end_time");
		} else {
			values.put("end_time", timestamp.getTimeInMillis());
		}
	}

	public SecurityAction getType() {
		// The stored int is turned back into text so fromValue can match the string value that
		// setType parsed.
		return SecurityAction.fromValue(String.valueOf(values.getAsInteger("type")));
	}

	public void setType(SecurityAction type) {
		// Null is stored as a null column; any other type needs a numeric string value, since
		// Integer.parseInt throws NumberFormatException otherwise.
		if (type == null) {
			values.putNull("type");
		} else {
			values.put("type", Integer.parseInt(type.getValue()));
		}
	}
	
	public String getNewPasscode() {
		return values.getAsString("new_passcode");
	}
	
	public void setNewPasscode(String newPasscode) {
		// Stored as given; a null argument leaves a null column.
		values.put("new_passcode", newPasscode);
	}
	
	public String getErrorDescription() {
		return values.getAsString("error_description");
	}
	
	public void setErrorDescription(String errorDescription) {
		values.put("error_description", errorDescription);
	}
	
	public Integer getErrorCode() {
		return values.getAsInteger("error_code");
	}
	
	public void setErrorCode(Integer errorCode) {
		values.put("error_code", errorCode);
	}	

	public void setCurrentStatusReported(boolean isReported) {
		values.put("current_status_reported", isReported);
	}

	public SecurityActionStatus getStatus() {
		// A missing key reads as UNKNOWN; otherwise the stored string is matched by fromValue.
		if (values.containsKey("status")) {
			return SecurityActionStatus.fromValue(values.getAsString("status"));
		}
		return SecurityActionStatus.UNKNOWN;
	}
	
	public void setStatus(SecurityActionStatus status) {
		// UNKNOWN is written as a null column, not as its string value.
		if (status == SecurityActionStatus.UNKNOWN) {
			values.putNull("status");
		} else {
			values.put("status", status.getValue());
		}
	}

	public String getUuid() {
		return values.getAsString("uuid");
	}

	public void setUuid(String uuid) {
		if (uuid == null) {
			values.putNull("uuid");
		} else {
			values.put("uuid", uuid);
		}
	}
}
