/*
 * Shows a title and message taken from the launching intent and then does follow-up work that
 * depends on the "type" extra. For "alarm_sound" it restores the alarm volume on creation. For
 * "reset_password_token" on API 26 and above, Close first asks the user to confirm the device
 * credential. onActivityResult then records the token as waiting for acknowledgement, or as
 * inactive and clears it, in the profile or device policy, and cancels a notification. For
 * "custom" it marks the stored notification message acknowledged when the activity is destroyed.
 */
package com.welririo.client.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.NotificationMessageStore;
import com.welririo.client.systemservices.devicepolicy.PasswordPolicyException;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class GenericDialogActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    ArmLogger.verbose("GenericDialogActivity", "onCreate()");
    
    Intent intent = getIntent();
    if (!intent.hasExtra("title") || !intent.hasExtra("message")) {
      ArmLogger.warn("GenericDialogActivity", "Title and message must be passed in intent extra!");
      this.finish();
    }
    setContentView(R.layout.activity_generic_dialog);
    
    TextView title = (TextView) findViewById(R.id.message_title);
    TextView body = (TextView) findViewById(R.id.message_body);
    // The type check ignores case, so "ALARM_SOUND" also restores the volume.
    if (intent.hasExtra("type")
        && "alarm_sound".equalsIgnoreCase(intent.getStringExtra("type"))) {
      ServiceLocator.getSoundController().restoreAlarmVolume();
    }
    title.setText(intent.getStringExtra("title"));
    body.setText(intent.getStringExtra("message"));
  }

  /**
   * Called by Close button.
   *
   * @param v Button which was pressed
   */
  public void onButtonClick(View v) {
    Intent intent = getIntent();

    // For reset_password_token dialogs, ask the user to confirm the device credential first
    boolean complete = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && intent.hasExtra("type")
        && "reset_password_token".equalsIgnoreCase(intent.getStringExtra("type"))) {
      KeyguardManager km = getSystemService(KeyguardManager.class);
      // The framework returns null when no secure lock screen is set; complete then stays true and
      // Close just finishes with no token handling.
      Intent i = km.createConfirmDeviceCredentialIntent(null, null);
      if (i != null) {
        complete = false;
        // This request code must match the one tested in onActivityResult.
        startActivityForResult(i, 0xFA);
        }
    }

    if (complete) {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && requestCode == 0xFA) {
      // A cancelled confirmation changes no settings, but the activity still finishes below.
      if (resultCode == Activity.RESULT_OK) {
        try {
          Constants.ManagementMode managementMode =  Utils.getOwnerType(this);
          // A profile owner queries the profile policy; every other management mode queries the
          // device policy, and the clear calls below use the same split.
          boolean active = managementMode == Constants.ManagementMode.PROFILE_OWNER
                  ? ServiceLocator.getProfilePolicy().isResetPasswordTokenActive()
                  : ServiceLocator.getDevicePolicy().isResetPasswordTokenActive();
          // An active token is stored as ACTIVE_WAITING_FOR_ACK. Otherwise the status is stored as
          // INACTIVE and the token is cleared from the matching policy.
          if (active) {
            ServiceLocator.getSettings()
                    .edit()
                    .putResetPasswordTokenStatus(Constants.ActivationStatus.ACTIVE_WAITING_FOR_ACK)
                    .apply();
          } else {
            ServiceLocator.getSettings()
                    .edit()
                    .putResetPasswordTokenStatus(Constants.ActivationStatus.INACTIVE)
                    .apply();
            if (managementMode == Constants.ManagementMode.PROFILE_OWNER) {
              ServiceLocator.getProfilePolicy().clearResetPasswordToken();
            } else {
              ServiceLocator.getDevicePolicy().clearResetPasswordToken();
            }
          }
          // Reached only when nothing above threw, so a failure leaves this notification showing.
          ServiceLocator.getNotificationPublisher().cancelNotification(160);
        } catch (PasswordPolicyException e) {
          // Password policy failures are logged at debug level, while service and other policy
          // failures are logged as warnings.
          ArmLogger.debug("GenericDialogActivity",e, "Failed to clear or set password token");
        } catch (ServiceException | PolicyException e) {
          ArmLogger.warn("GenericDialogActivity",e);
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
    // Finishes for every result, including request codes handed to super.
    finish();
  }

    @Override
  public void onConfigurationChanged(Configuration aConfig) {
	    super.onConfigurationChanged(aConfig);
	  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Mark message as acknowledged when using custom messages
    Intent intent = getIntent();
	if (intent.hasExtra("type")
        && "custom".equalsIgnoreCase(intent.getStringExtra("type"))) {
	  // A missing identifier extra reads as 0 and is looked up like any other id.
	  long id = intent.getLongExtra("identifier", 0);
	  NotificationMessageStore messageStore = DatabaseFactory.createNotificationMessageDatabase(this);
	  MessageStatusRecord storedMessage = messageStore.getById(id);
	  if (storedMessage == null) {
	    ArmLogger.warn("GenericDialogActivity", "Unable to load notification message from database, id=" + id);
	  } else {
	    storedMessage.setStatus(Constants.NotificationMessageStatus.ACKNOWLEDGED);
	    // The end time is recorded in UTC, and clearing the reported flag marks the acknowledged
	    // status as not yet reported before the client is woken.
	    storedMessage.setEndTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
	    storedMessage.setCurrentStatusReported(false);
	    messageStore.saveItem(storedMessage);
	    Utils.wakeUpClient();
	  }
	  // The store is closed on both the found and the not-found path.
	  messageStore.close();
	}
  }
  
}
