/*
 * Turns management events into posted notifications whose tap opens a confirmation or dialog
 * activity. Each show method builds an explicit Intent with the extras for its target screen. It
 * then picks a body text, a notification id, an auto-cancel choice and a channel name, and hands
 * them to the NotificationPublisher given at construction. Only the custom message path also
 * writes to the notification message store, and only the reset-token path also updates settings.
 * With fixed ids, a later notification of the same kind replaces the earlier one; other ids come
 * from the hashCode of a string.
 */
package com.welririo.client.systemservices.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.NotificationMessageStore;
import com.welririo.client.ui.ConfirmProfileProvisionActivity;
import com.welririo.client.ui.ConfirmStorageEncryptionActivity;
import com.welririo.client.ui.ConfirmationActivity;
import com.welririo.client.ui.GenericDialogActivity;
import com.welririo.client.ui.MainActivity;
import com.welririo.client.ui.ManagedAccountActivity;
import com.welririo.client.ui.PasswordPolicyDialogActivity;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.ActivationStatus;
import com.welririo.common.Constants.NotificationMessageStatus;
import com.welririo.common.Constants.ScopeType;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Package-private; NotificationFactory creates it and pairs it with an ArmNotificationManager
 * publisher.
 */
class AndroidNotificationHandler implements NotificationHandler {

    private final Context context;
    private final NotificationPublisher publisher;

    /**
     * Rejects a null context or publisher up front, so every show method can use both fields
     * without further checks.
     */
    public AndroidNotificationHandler(Context context, NotificationPublisher publisher) {
        if (context == null || publisher == null)
            throw new IllegalArgumentException("Parameters can't be NULL");
        this.context = context;
        this.publisher = publisher;
    }

    @Override
    public void showCustomNotification(long aMessageId, String aMessage) {
        ArmLogger.debug("NotificationHandler", "showCustomNotification()"
                + ", aMessageId=" + aMessageId);

        // Save notification
        NotificationMessageStore store = DatabaseFactory.createNotificationMessageDatabase(context);

        // Reuses the stored record for this message id when one exists, so a repeat for the same
        // id carries that record forward; otherwise a fresh record is made with only the id set.
        MessageStatusRecord statusRecord = store.getById(aMessageId);

        if (statusRecord == null) {
            statusRecord = new MessageStatusRecord();
            statusRecord.setMessageId(aMessageId);
        }

        // Whether new or reused, the record is reset to the created status with the current text
        // and marked as not yet reported before it is saved.
        statusRecord.setStatus(NotificationMessageStatus.NOTIFICATION_CREATED);
        statusRecord.setMessage(aMessage);
        statusRecord.setCurrentStatusReported(false);

        store.saveItem(statusRecord);

        Utils.wakeUpClient();
        store.close();

        Intent intent = new Intent(context, GenericDialogActivity.class);

        // NEW_TASK together with MULTIPLE_TASK starts each launch in its own task, so several
        // custom message dialogs can exist at once.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("title", context.getString(R.string.dialog_generic_custom_notification_title));
        intent.putExtra("message", aMessage);
        intent.putExtra("type", "custom");
        // The identifier goes in as a long extra here, while the storage encryption, install and
        // uninstall paths pass a String identifier.
        intent.putExtra("identifier", aMessageId);

        // The notification id is the hash of the message text, so aMessage must be non-null. Two
        // messages with identical text share an id, and the later one replaces the earlier on
        // screen even if their message ids differ.
        publisher.showNotification(aMessage.hashCode(), context.getString(R.string.notification_body_custom_notification), intent, true, "channel_normal_priority");
    }

    @Override
    @TargetApi(21)
    public void showSafeNotification() {
        ArmLogger.debug("NotificationHandler", "showSAFENotification()");

        // Profile owners get no notification. Device owners get their own body text, and any other
        // mode gets the generic text.
        ManagementMode ownerType = Utils.getOwnerType(context);

        // No notification for a profile owner
        if (ownerType.equals(ManagementMode.PROFILE_OWNER))
            return;

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("check_administration_rights", true);

        String notificationBody = ManagementMode.DEVICE_OWNER.equals(ownerType) ?
                context.getString(R.string.notification_body_enable_safe_device_owner) :
                context.getString(R.string.notification_body_enable_safe);

        publisher.showNotification(90, notificationBody, intent, true, "channel_high_priority");
    }

    @Override
    public void showStorageEncryptionNotification(String aMessageId) {
        ArmLogger.debug("NotificationHandler", "showStorageEncryptionNotification()");

        Intent intent = new Intent(context, ConfirmStorageEncryptionActivity.class);

        // CLEAR_TOP with NEW_TASK brings an existing instance of the target screen forward instead
        // of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("identifier", aMessageId);

        // Auto-cancel is off, and the publisher marks every notification ongoing, so this one
        // stays after a tap until id 110 is cancelled.
        publisher.showNotification(110, context.getString(R.string.notification_body_storage_encryption), intent, false, "channel_normal_priority");
    }

    @Override
    public void showApplicationInstallNotification(String aTitle, String aMessage, String aMessageId, AppSource installationMethod) {
        ArmLogger.debug("NotificationHandler", "showApplicationInstallNotification()");

        Intent intent = new Intent(context, ConfirmationActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("title", aTitle);
        intent.putExtra("message", aMessage);
        intent.putExtra("identifier", aMessageId);
        intent.putExtra("type", "app_install");
        // AppSource goes in as a Serializable extra, since Java enums are serializable.
        intent.putExtra("installation_method", installationMethod);

        // The id is the hash of the message id string, so a repeat for the same message replaces
        // the earlier notification. The body is formatted with aTitle.
        publisher.showNotification(aMessageId.hashCode(), context.getString(R.string.notification_body_app_install, aTitle), intent, true, "channel_normal_priority");
    }

    @Override
    public void showUnenrollmentNotification() {
        ArmLogger.debug("NotificationHandler", "showUnenrollmentNotification()");

        Intent intent = new Intent(context, ConfirmationActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "undeployment");

        // Shares fixed id 70 with the main profile removal notice, so whichever of the two is
        // posted later replaces the other.
        publisher.showNotification(70, context.getString(R.string.notification_body_unenrollment), intent, true, "channel_high_priority");
    }

    @Override
    public void showMainProfileRemovalNotification() {
        ArmLogger.debug("NotificationHandler", "showMainProfileRemovalNotification()");

        Intent intent = new Intent(context, ConfirmationActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "main_profile_removal");

        publisher.showNotification(70, context.getString(R.string.notification_body_unenrollment_mainprofile), intent, true, "channel_high_priority");
    }

    @Override
    public void showApplicationUninstallNotification(String aTitle, String aMessageId) {
        ArmLogger.debug("NotificationHandler", "showApplicationUninstallNotification()");

        Intent intent = new Intent(context, ConfirmationActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("title", aTitle);
        intent.putExtra("identifier", aMessageId);
        intent.putExtra("type", "app_uninstall");

        publisher.showNotification(aMessageId.hashCode(), context.getString(R.string.notification_body_app_uninstall, aTitle), intent, true, "channel_normal_priority");
    }

    @Override
    public void showPasswordChangeNotification(ScopeType aScopeType) {
        ArmLogger.debug("NotificationHandler", "showPasswordChangeNotification()");

        Intent intent = new Intent(context, PasswordPolicyDialogActivity.class);

        // Passes the scope's value rather than the enum itself.
        intent.putExtra("password_target", aScopeType.getValue());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int notificationId;
        String passwordChange;
        // PROFILE scope uses id 130 and the profile text; every other scope uses id 80 and the
        // general text, so both kinds can be on screen together.
        if (aScopeType.equals(ScopeType.PROFILE)) {
            notificationId = 130;
            passwordChange = context.getString(R.string.notification_body_change_profile_password);
        } else {
            notificationId = 80;
            passwordChange = context.getString(R.string.notification_body_change_password);
        }

        publisher.showNotification(notificationId, passwordChange, intent, false, "channel_normal_priority");
    }

    @Override
    public void showLocationTrackingNotification() {
        ArmLogger.debug("NotificationHandler", "showLocationTrackingNotification()");

        Intent intent = new Intent(context, GenericDialogActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", context.getString(R.string.dialog_generic_location_tracking_enabled_title));
        intent.putExtra("message", context.getString(R.string.dialog_generic_location_tracking_enabled_body));

        publisher.showNotification(100, context.getString(R.string.notification_body_location_tracking), intent, true, "channel_normal_priority");
    }

    @Override
    public void showPlayAlarmSoundNotification() {
        ArmLogger.debug("NotificationHandler", "showPlayAlarmSoundNotification()");

        Intent intent = new Intent(context, GenericDialogActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("title", context.getString(R.string.dialog_generic_play_alarm_sound_title));
        intent.putExtra("message", context.getString(R.string.dialog_generic_play_alarm_sound_body));
        intent.putExtra("type", "alarm_sound");

        // The alarm channel makes the publisher raise alarm volume, keep the sound playing and
        // schedule a timeout for id 140.
        publisher.showNotification(140, context.getString(R.string.notification_body_play_alarm_sound), intent, true, "channel_alarm");
    }

    @Override
    @TargetApi(21)
    public void showProvisionManagedProfileNotification(Long deploymentId) {
        ArmLogger.debug("NotificationHandler", "showProvisionManagedProfileNotification(), id: " + deploymentId);

        Intent intent = new Intent(context, ConfirmProfileProvisionActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", context.getString(R.string.dialog_afw_requested_title));
        intent.putExtra("message", context.getString(R.string.dialog_afw_requested_body));
        intent.putExtra("type", "afw");
        // A Long argument resolves to the Serializable overload, so a null deployment id is stored
        // as a null extra rather than failing here.
        intent.putExtra("deployment_id", deploymentId);

        publisher.showNotification(120, context.getString(R.string.notification_body_afw_profile), intent, false, "channel_high_priority");
    }

    @Override
    @TargetApi(21)
    public void showProvisionManagedAccountNotification(Long deploymentId) {
        ArmLogger.debug("NotificationHandler", "showProvisionManagedAccountNotification(), id: " + deploymentId);

        Intent intent = new Intent(context, ManagedAccountActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("deployment_id", deploymentId);

        publisher.showNotification(150, context.getString(R.string.notification_body_afw_device), intent, false, "channel_high_priority");
    }

    @Override
    public void showPasswordResetTokenNotification() {
        ArmLogger.debug("NotificationHandler", "showPasswordResetTokenNotification()");

        Intent intent = new Intent(context, GenericDialogActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", context.getString(R.string.dialog_generic_reset_password_token_title));
        intent.putExtra("message", context.getString(R.string.dialog_generic_reset_password_token_body));
        intent.putExtra("type", "reset_password_token");

        publisher.showNotification(160, context.getString(R.string.notification_body_reset_password_token), intent, false, "channel_high_priority");

        // Records in settings that the token notification has been shown; this runs only after the
        // notification has been handed to the publisher.
        ServiceLocator.getSettings().edit()
                .putResetPasswordTokenStatus(ActivationStatus.INACTIVE_NOTIFICATION_SHOWN)
                .apply();
    }
}
