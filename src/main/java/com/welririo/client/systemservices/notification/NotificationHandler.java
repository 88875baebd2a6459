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
    void showUnenrollmentNotification();

    /**
     * Shows custom notification
     */
    void showCustomNotification(long aMessageId, String aMessage);

    /**
     * Shows password change requested notification
     */
    void showPasswordChangeNotification(ScopeType aScopeType);

    void showProvisionManagedProfileNotification(Long deploymentId);

    void showStorageEncryptionNotification(String aMessageId);

    void showApplicationUninstallNotification(String aTitle, String aMessageId);

    void showApplicationInstallNotification(String aTitle, String aMessage, String aMessageId, AppSource installationMethod);

    /**
     * Shows main profile removal notification
     */
    void showMainProfileRemovalNotification();

    void showProvisionManagedAccountNotification(Long deploymentId);

    /**
     * Shows SAFE notification
     */
    void showSafeNotification();

    /**
     * Shows location tracking message notification
     */
    void showLocationTrackingNotification();

    /**
     * Shows play alarm sound message notification
     */
    void showPlayAlarmSoundNotification();

    /**
     * Shows reset password token notification
     */
    void showPasswordResetTokenNotification();
}
