/*
 * Wraps one shortcut entry in a ContentValues map keyed by column names. String accessors cover
 * the shortcut id, title and guid, a ShortcutType setter stores the type as an int, and toString
 * prints the id, guid, shortcut id and title.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.ShortcutType;

public class ShortcutRecord {

	private final ContentValues values;

	public ShortcutRecord() {
		this.values = new ContentValues();
	}
	
	public ShortcutRecord(ContentValues values) {
		// Copies the given entries so later puts on the caller's map do not change this record.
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
	
	/* Shortcut id */
	public String getShortcutId() {
		return values.getAsString("shortcut_id");
	}
	
	public void setShortcutId(String shortcutId) {
		if (shortcutId == null) {
			values.putNull("shortcut_id");
		} else {
			values.put("shortcut_id", shortcutId);
		}
	}

	/* Type */
	public void setType(ShortcutType type) {
		// UNKNOWN becomes a null column; other types need a numeric string value, since
		// Integer.parseInt throws NumberFormatException otherwise.
		if (type == ShortcutType.UNKNOWN) {
			values.putNull("type");
		} else {
			values.put("type", Integer.parseInt(type.getValue()));
		}
	}

	/* Title */
	public String getTitle() {
		return values.getAsString("title");
	}

	public void setTitle(String title) {
		if (title == null) {
			values.putNull("title");
		} else {
			values.put("title", title);
		}
	}
	
	/* GUID */
	public String getGuid() {
		return values.getAsString("guid");
	}

	public void setGuid(String guid) {
		if (guid == null) {
			values.putNull("guid");
		} else {
			values.put("guid", guid);
		}
	}
	

	@Override
	public String toString() {
		// Reads each field through its getter, so absent columns print as null; the type is not
		// included.
		return "{ _ID: " + this.getId() + ", GUID: " + this.getGuid() + ", ShortcutIdentifier: " + this.getShortcutId() 
				+ ", Title: " + this.getTitle() + " }";
	}

}
