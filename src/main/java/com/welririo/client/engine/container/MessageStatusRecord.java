/*
 * Wraps one message status entry in a ContentValues map keyed by column names, with typed
 * accessors that store the end time as epoch milliseconds and the NotificationMessageStatus as its
 * string value. Both constructors give the record its own map, and getValues hands out that live
 * map, so changes through it and through the setters are visible to each other.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.NotificationMessageStatus;

import java.util.Calendar;
import java.util.TimeZone;

public class MessageStatusRecord {

	private final ContentValues values;

	public MessageStatusRecord() {
		this.values = new ContentValues();
	}

	public MessageStatusRecord(ContentValues values) {
		// Copies the given entries so the caller's later puts do not change this record.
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

	public Long getMessageId() {
		return values.getAsLong("message_id");
	}

	public void setMessageId(Long messageId) {
		if (messageId == null) {
			values.putNull("message_id");
		} else {
			values.put("message_id", messageId);
		}
	}

	public Calendar getEndTime() {
		// An absent or null end_time gives null; otherwise the milliseconds are rebuilt as a UTC
		// Calendar, since the zone of the stored Calendar was not kept.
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

	public void setMessage(String message) {
		values.put("message", message);
	}

	public void setCurrentStatusReported(boolean isReported) {
		values.put("current_status_reported", isReported);
	}

	public NotificationMessageStatus getStatus() {
		// Only a missing key falls back to UNKNOWN here; otherwise the stored string is matched by
		// fromValue.
		if (values.containsKey("status")) {
			return NotificationMessageStatus.fromValue(values.getAsString("status"));
		}
		return NotificationMessageStatus.UNKNOWN;
	}

	public void setStatus(NotificationMessageStatus status) {
		// UNKNOWN is kept as a null column rather than as a string value.
		if (status == NotificationMessageStatus.UNKNOWN) {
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
