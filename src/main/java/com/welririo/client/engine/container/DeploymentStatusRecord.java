/*
 * Holds one install-status row for a package in a ContentValues map and converts its columns to
 * typed values. The status, deployment type and installation method are stored as integers and
 * decoded by their getters, which fall back to UNKNOWN when the key is absent. The timestamp is
 * stored as epoch milliseconds and returned as a UTC Calendar. getPackageUrl depends on
 * getInstallationMethod, so the URL column is visible only for some installation methods.
 * getValues hands out the same map the accessors work on.
 */
package com.welririo.client.engine.container;

import android.content.ContentValues;

import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.InstallStatus;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Wrapper for a content values set, to allow for type safe column value retrieval
 */
public class DeploymentStatusRecord {

    private final ContentValues values;

    public DeploymentStatusRecord() {
        this.values = new ContentValues();
    }

    public DeploymentStatusRecord(final ContentValues values) {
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

    public Calendar getTimestamp() {
        // Decodes the epoch-millisecond column into a UTC Calendar, returning null when no time is
        // stored.
        Long time = values.getAsLong("timestamp");
        Calendar res = null;
        if (time != null) {
            res = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            res.setTimeInMillis(time);
        }
        return res;
    }

    public String getPackageName() {
        return values.getAsString("package_name");
    }

    public boolean isHasShortcut() {
        // True only if the key is present and holds the integer 1; anything else, including an
        // absent key, reads as false.
        return values.containsKey("has_shortcut") &&
                Integer.valueOf(1).equals(values.getAsInteger("has_shortcut"));
    }

    public InstallStatus getStatus() {
        // The status is stored as the InstallStatus code (see setStatus) and decoded with
        // fromCode; UNKNOWN is returned only when the key is absent.
        return values.containsKey("status") ?
                InstallStatus.fromCode(values.getAsInteger("status")) :
                InstallStatus.UNKNOWN;
    }

    public DeploymentAction getDeploymentType() {
        // Stored as an integer, so the code is turned back into a string before
        // DeploymentAction.fromValue, matching the Integer.parseInt in setDeploymentType.
        return values.containsKey("deployment_type") ?
                DeploymentAction.fromValue(String.valueOf(values.getAsInteger("deployment_type"))) :
                DeploymentAction.UNKNOWN;
    }

    public Long getDeploymentId() {
        return values.getAsLong("deployment_id");
    }

    public Integer getErrorCode() {
		return values.getAsInteger("error_code");
	}

	public AppSource getInstallationMethod() {
		// Same integer-to-string round trip as getDeploymentType, mapped through
		// AppSource.fromValue.
		return values.containsKey("installation_method") ?
                AppSource.fromValue(String.valueOf(values.getAsInteger("installation_method"))) :
                AppSource.UNKNOWN;
	}

    public String getPackageUrl() {
        // The stored URL is returned only for APK and CLIENT_UPDATE installs; for any other
        // method, UNKNOWN included, this returns null even when package_url holds a value.
        AppSource appSource = getInstallationMethod();
        boolean matchesAppSource = (appSource == AppSource.APK) || (appSource == AppSource.CLIENT_UPDATE);
        return matchesAppSource ?  values.getAsString("package_url") : null;
    }

    public String getInstallReferrer() {
		return values.getAsString("install_referrer");
	}

    public String getErrorDescription() {
		return values.getAsString("error_description");
	}

    public Long getDownloadId() {
		return values.getAsLong("download_id");
	}

    public Integer getInstallTimerId() {
		return values.getAsInteger("install_timer_id");
	}

    public String getChecksum() {
        return values.getAsString("checksum");
    }

    public String getUuid() {
        return values.getAsString("uuid");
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

    public void setTimestamp(Calendar timestamp) {
        if (timestamp == null) {
            this.values.putNull("timestamp");
        } else {
            this.values.put("timestamp", timestamp.getTimeInMillis());
        }
    }

    public void setPackageName(String packageName) {
        if (packageName == null) {
            this.values.putNull("package_name");
        } else {
            this.values.put("package_name", packageName);
        }
    }

    public void setHasShortcut(boolean hasShortcut) {
        this.values.put("has_shortcut", hasShortcut);
    }

    public void setStatus(InstallStatus status) {
        // UNKNOWN clears the column with a null entry; a null argument skips that branch and
        // throws at status.getCode().
        if (status == InstallStatus.UNKNOWN) {
            this.values.putNull("status");
        } else {
            this.values.put("status", status.getCode());
        }
    }

    public void setDeploymentType(DeploymentAction deploymentType) {
        if (deploymentType == DeploymentAction.UNKNOWN) {
            this.values.putNull("deployment_type");
        } else {
            // The enum's string value is parsed to an int so that getDeploymentType can read it
            // back with getAsInteger; a non-numeric value throws NumberFormatException.
            this.values.put("deployment_type", Integer.parseInt(deploymentType.getValue()));
        }
    }

    public void setDeploymentId(Long deploymentId) {
        // Stored without a null branch; put accepts a null Long and stores a null entry.
        this.values.put("deployment_id", deploymentId);
    }

    public void setErrorCode(Integer errorCode) {
        this.values.put("error_code", errorCode);
    }

    public void setInstallationMethod(AppSource installationMethod) {
    	// Cleared only by UNKNOWN and otherwise stored as a parsed integer, like the deployment
    	// type; this column is what getPackageUrl checks before returning the URL.
    	if (installationMethod == AppSource.UNKNOWN) {
            this.values.putNull("installation_method");
        } else {
            this.values.put("installation_method", Integer.parseInt(installationMethod.getValue()));
        }
    }

    public void setPackageUrl(String packageUrl) {
        if (packageUrl == null) {
            this.values.putNull("package_url");
        } else {
            this.values.put("package_url", packageUrl);
        }
    }

    public void setInstallReferrer(String installReferrer) {
        if (installReferrer == null) {
            this.values.putNull("install_referrer");
        } else {
            this.values.put("install_referrer", installReferrer);
        }
    }

    public void setErrorDescription(String description) {
		this.values.put("error_description", description);
	}

    public void setDownloadId(Long downloadId) {
		this.values.put("download_id", downloadId);
	}

    public void setInstallTimerId(Integer installTimerId) {
		this.values.put("install_timer_id", installTimerId);
	}

    public void setChecksum(String checksum) {
        this.values.put("checksum", checksum);
    }

    public void setUuid(String uuid) {
        if (uuid == null) {
            this.values.putNull("uuid");
        } else {
            this.values.put("uuid", uuid);
        }
    }

    public void setCurrentStatusReported(boolean reported) {
        this.values.put("current_status_reported", reported);
    }


}
