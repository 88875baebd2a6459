/*
 * Holds one download entry as a ContentValues map keyed by column names such as "_id", "file_path"
 * and "status", with typed accessors over it. Setters turn values into storable forms: a Calendar
 * becomes epoch milliseconds, an OperationStatus becomes its integer code, and a
 * DeploymentAction's string value is parsed into an int. Getters reverse these conversions. Each
 * constructor gives the record its own map, and getValues exposes that same map, so edits made
 * through it and through the setters are seen by both.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.OperationStatus;

import java.util.Calendar;
import java.util.TimeZone;

public class DownloadFileRecord {

	/**
	 * Single store for every field; the accessors keep no other state.
	 */
	private final ContentValues values;

	public DownloadFileRecord() {
		this.values = new ContentValues();
	}

	public DownloadFileRecord(ContentValues values) {
		// Copies the given entries, so later puts on the caller's ContentValues do not alter this
		// record.
		this.values = new ContentValues(values);
	}

	/**
	 * Returns the live map rather than a copy, so puts on the result change this record.
	 */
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

	public Calendar getTimestamp() {
		// Reads epoch milliseconds; an absent or null column gives null rather than a Calendar.
		Long timestamp = values.getAsLong("timestamp");
		if (timestamp != null) {
			// The Calendar is built in UTC, so a value set from a Calendar in another zone reads
			// back as the same millisecond count with its fields shown in UTC.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(timestamp);
			return calendar;
		}
		return null;
	}
		
	public void setTimestamp(Calendar timestamp) {
		if (timestamp == null) {
			values.putNull("timestamp");
		} else {
			// Only the instant is kept; the Calendar's own time zone is dropped.
			values.put("timestamp", timestamp.getTimeInMillis());
		}
	}

	public String getFileName() {
		return values.getAsString("file_name");
	}

	public void setFileName(String fileName) {
		if (fileName == null) {
			values.putNull("file_name");
		} else {
			values.put("file_name", fileName);
		}
	}

	public String getFilePath() {
		return values.getAsString("file_path");
	}
	
	public void setFilePath(String filePath) {
		if (filePath == null) {
			values.putNull("file_path");
		} else {
			values.put("file_path", filePath);
		}
	}
	
	public OperationStatus getStatus() {
		// A status stored as null (e.g. after setStatus(UNKNOWN)) reads back as UNKNOWN
		if (values.containsKey("status") && values.getAsInteger("status") != null) {
			// fromCode turns the stored integer back into the enum whose code setStatus wrote.
			return OperationStatus.fromCode(values.getAsInteger("status"));
		}
		return OperationStatus.UNKNOWN;
	}
	
	public void setStatus(OperationStatus status) {
		// UNKNOWN is written as a null column rather than a code, and getStatus maps that back to
		// UNKNOWN.
		if (status == OperationStatus.UNKNOWN) {
			values.putNull("status");
		} else {
			values.put("status", status.getCode());
		}
	}

	public DeploymentAction getDeploymentType() {
		// An absent column reads as UNKNOWN; otherwise the stored int is turned back into text so
		// fromValue can match it against the string values that setDeploymentType parsed.
		if (values.containsKey("deployment_type")) {
			return DeploymentAction.fromValue(String
					.valueOf(values.getAsInteger("deployment_type")));
		}
		return DeploymentAction.UNKNOWN;
	}

	public void setDeploymentType(DeploymentAction deploymentType) {
		if (deploymentType == DeploymentAction.UNKNOWN) {
			values.putNull("deployment_type");
		} else {
			// The enum's string value must be numeric text: a value like "3" is stored as the int
			// 3, and Integer.parseInt throws NumberFormatException for anything else.
			values.put("deployment_type", Integer.parseInt(deploymentType.getValue()));
		}
	}
	
	public void setFileSize(Long fileSize) {
		// Unlike the string setters, this passes null straight to put, which also leaves a null in
		// the column.
		values.put("file_size", fileSize);
	}
	
	public Long getDeploymentId() {
		return values.getAsLong("deployment_id");
	}

	public void setDeploymentId(Long deploymentId) {
		values.put("deployment_id", deploymentId);
	}
	
	public Integer getErrorCode() {
		return values.getAsInteger("error_code");
	}

	public void setErrorCode(Integer errorCode) {
		values.put("error_code", errorCode);
	}
	
	public void setCurrentStatusReported (boolean isCurrentStatusReported) {
		values.put("current_status_reported", isCurrentStatusReported);
	}
	
	public String getFileUrl() {
		return values.getAsString("file_url");
	}
	
	public void setFileUrl(String fileUrl) {
		if (fileUrl == null) {
			values.putNull("file_url");
		} else {
			values.put("file_url", fileUrl);
		}
	}
	
	public String getFileGuid() {
		return values.getAsString("file_guid");
	}
	
	public void setFileGuid(String fileGuid) {
		if (fileGuid == null) {
			values.putNull("file_guid");
		} else {
			values.put("file_guid", fileGuid);
		}
	}
	
	public String getErrorDescription() {
		return values.getAsString("error_description");
	}
	
	public void setErrorDescription(String errorDescription) {
		values.put("error_description", errorDescription);
	}
	
	public Long getDownloadId() {
		return values.getAsLong("download_id");
	}

	public void setDownloadId(Long downloadId) {
		values.put("download_id", downloadId);
	}
	
	public String getChecksum() {
		return values.getAsString("checksum");
	}
	
	public void setChecksum(String checksum) {
		if (checksum == null) {
			values.putNull("checksum");
		} else {
			values.put("checksum", checksum);
		}
	}
	
	public boolean isExtractArchive() {
		// Null-safe comparison: true only when the column reads as the integer 1, so a missing
		// column, a null or 0 all give false.
		return Integer.valueOf(1).equals(values.getAsInteger("extract_archive"));
	}
	
	public void setExtractArchive(boolean extractArchive) {
		values.put("extract_archive", extractArchive);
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
