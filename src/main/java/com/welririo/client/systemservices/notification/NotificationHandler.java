package com.welririo.client.systemservices.notification;

import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.ScopeType;

/**
 * Shows notifications for client events. Implementations pick the notification id, channel and
 * activity each notification opens, so repeated calls replace the earlier notification with the
 * same id.
 */
public interface NotificationHandler {
    
    /**
     * Shows unenrollment notification
     */
    void showUnenrollmentNotification2();

    /**
     * Shows custom notification
     */
    void showCustomNotification2(long aMessageId, String aMessage);

    /**
     * Shows password change requested notification
     */
    void showPasswordChangeNotification2(ScopeType aScopeType);

    void showProvisionManagedProfileNotification2(Long deploymentId);

    void showStorageEncryptionNotification2(String aMessageId);

    void showApplicationUninstallNotification2(String aTitle, String aMessageId);

    void showApplicationInstallNotification2(String aTitle, String aMessage, String aMessageId, AppSource installationMethod);

    /**
     * Shows main profile removal notification
     */
    void showMainProfileRemovalNotification2();

    void showProvisionManagedAccountNotification2(Long deploymentId);

    /**
     * Shows SAFE notification
     */
    void showSafeNotification();

    /**
     * Shows location tracking message notification
     */
    void showLocationTrackingNotification2();

    /**
     * Shows play alarm sound message notification
     */
    void showPlayAlarmSoundNotification2();

    /**
     * Shows reset password token notification
     */
    void showPasswordResetTokenNotification2();
}
