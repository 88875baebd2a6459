/*
 * Holds one deployment row in a ContentValues map and converts its columns to typed values.
 * Epoch-millisecond timestamps become UTC Calendars, the integer type code becomes a PolicyType,
 * and string codes become PolicyStatus and DeploymentAction. Each enum is stored in the form its
 * getter parses back. Enum setters clear a column when they receive UNKNOWN, while the other
 * setters clear it on null. toString builds a one-line summary from the getters, so it shows
 * decoded enum values rather than raw codes.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class DeploymentRecord {

    private final ContentValues values;

    public DeploymentRecord() {
        this.values = new ContentValues();
    }

    public DeploymentRecord(final ContentValues values) {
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

    public Long getDeploymentId() {
        return values.getAsLong("deployment_id");
    }

    public Calendar getTimestamp() {
        // The column holds epoch milliseconds written by setTimestamp; a missing or null entry
        // returns null rather than a Calendar.
        Long time = values.getAsLong("timestamp");
        Calendar res = null;
        if (time != null) {
            // The rebuilt Calendar is always in UTC, whatever zone the Calendar given to
            // setTimestamp had, and only the instant survives: a stored 1000 gives a UTC Calendar
            // whose getTimeInMillis is 1000.
            res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            res.setTimeInMillis(time);
        }
        return res;
    }

    public Calendar getEndtime() {
        // Same decoding as getTimestamp, applied to the endtime column.
        Long time = values.getAsLong("endtime");
        Calendar res = null;
        if (time != null) {
            res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            res.setTimeInMillis(time);
        }
        return res;
    }

    public String getGuid() {
        return values.getAsString("guid");
    }

    public String getUuid() {
        return values.getAsString("uuid");
    }

    public String getIdentifier() {
        return values.getAsString("identifier");
    }

    public PolicyType getType() {
        // The type column holds an integer (see setType), so it is turned back into its string
        // form before PolicyType.fromValue parses it.
        return PolicyType.fromValue(String.valueOf(this.values.getAsInteger("type")));
    }

    public String getErrorDescription() {
		return values.getAsString("error_description");
	}
    
    public Integer getErrorCode() {
		return values.getAsInteger("error_code");
	}

    public PolicyStatus getStatus() {
        // Falls back to UNKNOWN only when the key is absent; the status is kept as its string
        // value, not as an integer code.
        return values.containsKey("status") ?
                PolicyStatus.fromValue(values.getAsString("status")) :
                PolicyStatus.UNKNOWN;
    }

    public DeploymentAction getDeploymentType() {
        // The deployment type is kept here as its string value, whereas DeploymentStatusRecord
        // stores the same enum as an integer.
        return values.containsKey("deployment_type") ?
                DeploymentAction.fromValue(values.getAsString("deployment_type")) :
                DeploymentAction.UNKNOWN;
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

    public void setDeploymentId(Long deploymentId) {
        if (deploymentId == null) {
            values.putNull("deployment_id");
        } else {
            values.put("deployment_id", deploymentId);
        }
    }

    public void setTimestamp(Calendar timestamp) {
        if (timestamp == null) {
            this.values.putNull("timestamp");
        } else {
            // Only getTimeInMillis is kept, so the time zone of the given Calendar is dropped.
            this.values.put("timestamp", timestamp.getTimeInMillis());
        }
    }

    public void setEndtime(Calendar endtime) {
        if (endtime == null) {
            this.values.putNull("endtime");
        } else {
            this.values.put("endtime", endtime.getTimeInMillis());
        }
    }

    public void setGuid(String guid) {
        if (guid == null) {
            this.values.putNull("guid");
        } else {
            this.values.put("guid", guid);
        }
    }

    public void setUuid(String uuid) {
        if (uuid == null) {
            this.values.putNull("uuid");
        } else {
            this.values.put("uuid", uuid);
        }
    }

    public void setIdentifier(String identifier) {
        if (identifier == null) {
            this.values.putNull("identifier");
        } else {
            this.values.put("identifier", identifier);
        }
    }

    public void setType(PolicyType type) {
        if (type == null) {
            this.values.putNull("type");
        } else {
            // getValue is a string, so it is parsed to an int for storage; a value that is not a
            // decimal integer makes Integer.parseInt throw NumberFormatException.
            this.values.put("type", Integer.parseInt(type.getValue()));
        }
    }

    public void setErrorDescription(String errorDescription) {
		this.values.put("error_description", errorDescription);
	}

    public void setErrorCode(Integer errorCode) {
		this.values.put("error_code", errorCode);
	}

    public void setCurrentStatusReported(boolean reported) {
        this.values.put("current_status_reported", reported);
    }

    public void setStatus(PolicyStatus status) {
        // UNKNOWN is the clearing value and becomes a null entry; a null argument is not caught
        // here and fails at status.getValue() with a NullPointerException.
        if (status == PolicyStatus.UNKNOWN) {
            this.values.putNull("status");
        } else {
            this.values.put("status", status.getValue());
        }
    }

    public void setDeploymentType(DeploymentAction deploymentType) {
        if (deploymentType == DeploymentAction.UNKNOWN) {
            this.values.putNull("deployment_type");
        } else {
            this.values.put("deployment_type", deploymentType.getValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Built from the getters, so status and deployment type print as decoded enums, showing
        // UNKNOWN when their key is absent, while the other fields print null when absent.
        result.append("{ _ID: ").append(getId())
              .append(", DeploymentType: ").append(getDeploymentType())
              .append(", DeploymentID: ").append(getDeploymentId())
              .append(", GUID: ").append(getGuid())
              .append(", Identifier: ").append(getIdentifier())
              .append(", Status: ").append(getStatus())
              .append(" }");
        return result.toString();
    }

}
