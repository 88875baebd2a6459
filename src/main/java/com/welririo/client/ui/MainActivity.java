/*
 * Status screen that shows the connection state, last and next connection times, company name and
 * button states read from SettingsStore. refreshStatus rebuilds all of these from the settings. It
 * runs on resume and on every shared-preference change, and the change listener is registered in
 * onResume and removed in onPause. The same resume/pause pair manages a receiver for key-received
 * and enroll actions; it finishes the screen, reruns the admin check or starts a profile or
 * account wizard. checkAdminRights runs in onCreate and again for new intents that ask for it.
 */
package com.welririo.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.application.ARMApplication;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.ui.views.ButtonBar;
import com.welririo.client.ui.views.Title;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.text.DateFormat;
import java.util.Date;

/**
 * Main activity of the software.
 */
public class MainActivity extends FragmentActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final String tag = "MainActivity";
    
  private Title titleView;
  private TextView nextStartView;
  private TextView nextEndView;
  private TextView lastConnectionView;
  private ButtonBar buttonBar;

  /**
   * Non-null only between onResume and onPause; the null check in onResume prevents registering
   * twice.
   */
  private BroadcastReceiver enrollReceiver;
  /**
   * Short date and time in the default locale, built once and shared by both connection-time
   * updates.
   */
  private DateFormat dateFormat;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.SHORT);
    titleView = (Title) findViewById(R.id.title);
    lastConnectionView = (TextView) findViewById(R.id.tv_last_connection);
    nextStartView = (TextView) findViewById(R.id.tv_next_connection_start);
    nextEndView = (TextView) findViewById(R.id.tv_next_connection_end);
    buttonBar = (ButtonBar) findViewById(R.id.button_bar);
    checkAdminRights();
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    // Only an explicit true extra reruns the check; an absent extra reads as false.
    boolean checkAdminRights = intent.getBooleanExtra("check_administration_rights", false);
    ArmLogger.verbose(tag, "onNewIntent(), checkAdminRights=" + checkAdminRights);
    super.onNewIntent(intent);
    if (checkAdminRights) {
      checkAdminRights();
    }
  }
  
  private void checkAdminRights() {
    // A ServiceException from any of the conditions is logged, and SafeManager is not initialized
    // on that call.
    try {
      // Initialize on API 20 or below, in device owner mode or when the policy is applied
      if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.KITKAT_WATCH) ||
          Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(this)) || ServiceLocator.getSettings().isDeviceAdminEnabled()) {
        SafeManager.initialize(MainActivity.this);
      }
    } catch (ServiceException e) {
      ArmLogger.warn(tag, "checkAdminRights() failed: " + e);
    }
  }

  @Override
  public void onBackPressed() {
    ArmLogger.verbose(tag, "onBackPressed()");
    // A back press first pops one fragment from the back stack; only an empty stack lets it leave
    // the activity.
    if (getFragmentManager().getBackStackEntryCount() > 0) {
      getFragmentManager().popBackStack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences aPrefs, String aKey) {
    // Every key change refreshes the whole screen, whether or not the key affects what is shown.
    refreshStatus();
    // Update realm in case the value has changed.
    try {
      ServiceLocator.getProfilePolicy().setOrganizationName(ServiceLocator.getSettings().getCompanyName());
    } catch (ServiceException | PolicyException e) {
      ArmLogger.warn(tag, "Updating organization name failed: " + e);
    }
  }

  private BroadcastReceiver registerBroadcastReceiver() {
    ArmLogger.debug(tag, "registerBroadcastReceiver()");
    // Create broadcast receiver
    BroadcastReceiver result = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          ArmLogger.debug(tag, "onReceive(), action=" + intent.getAction());
          // Without an enterprise key the screen closes; with one the admin check runs again.
          if ("com.welririo.client.ACTION_SAFE_KEY_RECEIVED".equals(intent.getAction())) {
            if (ServiceLocator.getSettings().getEnterpriseKey() == null) {
              MainActivity.this.finish();
            } else {
              checkAdminRights();
            }
            // abortBroadcast takes effect only for ordered broadcasts, where it keeps
            // lower-priority receivers from getting this intent. It uses the field, which holds
            // this receiver once onResume has assigned it.
            enrollReceiver.abortBroadcast();
          } else if ("com.welririo.client.AFW_ENROLL_ACTION".equals(intent.getAction())) {
            enrollReceiver.abortBroadcast();
            // A missing extra defaults to 1, the profile wizard; 2 starts account creation; any
            // other value starts nothing.
            int type = intent.getIntExtra("provisioning_type", 1);
			Intent wizardIntent = null;
			if (type == 1) {
			    ArmLogger.debug(tag, "Showing managed profile creation wizard");
				wizardIntent = new Intent(MainActivity.this, ConfirmProfileProvisionActivity.class);
			} else if (type == 2) {
				ArmLogger.debug(tag, "Launching managed account creation");
				wizardIntent = new Intent(MainActivity.this, ManagedAccountActivity.class);
			}
	        if (wizardIntent != null) {
	            // All extras of the broadcast are passed on to the chosen wizard.
	            wizardIntent.putExtras(intent.getExtras());
	            startActivity(wizardIntent);
			}
          }
      }
    };
    // Register broadcast receiver
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.welririo.client.ACTION_SAFE_KEY_RECEIVED");
    intentFilter.addAction("com.welririo.client.AFW_ENROLL_ACTION");
    registerReceiver(result, intentFilter);
    // Return broadcast receiver
    return result;
  }

  private void refreshStatus() {
    SettingsStore store = ServiceLocator.getSettings();
    updateTitle(store);
    updateLastConnection(store);
    updateNextConnection(store);
    updateSummary(store);
    updateButtons(store);
    // The icon reflects only the last connection result, even while the title shows syncing.
    int connected = store.isLastConnectionOk() ? R.drawable.icon_connected : R.drawable.icon_notconnected;
    titleView.setIcon(connected);
  }

  private void updateButtons(SettingsStore aStore) {
    // Both buttons are disabled while a sync is running.
    buttonBar.setSyncButtonEnabled(!aStore.isSyncing());
    buttonBar.setSettingsButtonEnabled(!aStore.isSyncing());
  }

  private void updateSummary(SettingsStore aStore) {
    String summary = aStore.getCompanyName();
    titleView.setSummary(TextUtils.isEmpty(summary) ? "" : summary);
  }

  private void updateTitle(SettingsStore aStore) {
    int title;
    // Precedence: syncing, then incomplete auto-generation, then missing identifiers, and only
    // then the last connection result.
    if (aStore.isSyncing()) {
      title = R.string.status_syncing;
    } else if (aStore.isAutoGenerationIncomplete()) {
      title = R.string.status_auto_generation_incomplete;
    } else if (aStore.isMissingIdentifiers()) {
      title = R.string.status_missing_identifiers;
    } else {
      title = aStore.isLastConnectionOk() ? R.string.status_connected : R.string.status_connection_failed;
    }
    titleView.setTitle(title);
  }

  private void updateLastConnection(SettingsStore aStore) {
    String format = null;

    // A zero or negative timestamp is treated as never connected and shows the unknown value. A
    // failed connection shows its time followed by the failed suffix.
    if (aStore.getLastConnection() > 0) {
      Date lastConnectionDate = new Date(aStore.getLastConnection());
      format = dateFormat.format(lastConnectionDate);

      boolean lastConnectionSuccess = aStore.isLastConnectionOk();

      if (!lastConnectionSuccess) {
        format += " " + getString(R.string.suffix_failed);
      }

    } else {
      format = getString(R.string.value_unknown);
    }

    lastConnectionView.setText(format);
  }

  private void updateNextConnection(SettingsStore aStore) {
    // Both timestamps must be positive; if either is zero or below, both views show the unknown
    // value.
    if (aStore.getNextConnection() > 0 && aStore.getNextConnectionEnd() > 0) {
      Date nextConnectionFrom = new Date(aStore.getNextConnection());
      Date nextConnectionTo = new Date(aStore.getNextConnectionEnd());
      nextStartView.setText(dateFormat.format(nextConnectionFrom));
      nextEndView.setText(dateFormat.format(nextConnectionTo));
    } else {
      nextStartView.setText(R.string.value_unknown);
      nextEndView.setText(R.string.value_unknown);
    }
  }
  
  @TargetApi(23)
  private void printPermissionPolicy() {
    // Called from onResume only on API 23 and above, matching the TargetApi annotation.
    ArmLogger.debug(tag, "printPermissionPolicy(): default policy: " + ((DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE)).getPermissionPolicy(AdminReceiver.getAdminComponent(this)));
  }

  @Override
  protected void onResume() {
    ArmLogger.verbose(tag, "onResume()");
    super.onResume();
    ARMApplication.executeCustomInitializers();
    if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
      printPermissionPolicy();
    }
    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    if (enrollReceiver == null) {
      enrollReceiver = registerBroadcastReceiver();
    }
    Utils.ensureServiceRunning(this);

    // A profile owner without a work account is sent to ManagedAccountActivity in a new task, and
    // the status refresh is skipped for this resume.
    if (Utils.getOwnerType(MainActivity.this).equals(Constants.ManagementMode.PROFILE_OWNER) &&
		!Utils.hasWorkAccount(MainActivity.this)) {
		// No work account yet
		Intent aIntent = new Intent(MainActivity.this, ManagedAccountActivity.class);
		aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(aIntent);
	} else {
        refreshStatus();
    }

    // Checked separately from the branch above, so the notification is cancelled whenever a work
    // account exists.
    if (Utils.hasWorkAccount(MainActivity.this)) {
      ServiceLocator.getNotificationPublisher().cancelNotification(150);
    }
     
  }

  @Override
  protected void onPause() {
    ArmLogger.verbose(tag, "onPause()");
    super.onPause();
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    if (enrollReceiver != null) {
      // Nulling the field lets the next onResume register a fresh receiver.
      unregisterReceiver(enrollReceiver);
      enrollReceiver = null;
    }
  }

  @Override
  public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
    ArmLogger.debug(tag, "onActivityResult(), aRequestCode=" + aRequestCode + ", aResultCode=" + aResultCode);
    // For request code 1 the result is only logged; other codes go to super.
    if (aRequestCode == 1) {
      if (aResultCode == Activity.RESULT_OK) {
        ArmLogger.info(tag, "Managed profile created successfully");
      } else {
        ArmLogger.warn(tag, "Creating managed profile failed");
      }
    } else {
    super.onActivityResult(aRequestCode, aResultCode, aData);
    }
  }
}
