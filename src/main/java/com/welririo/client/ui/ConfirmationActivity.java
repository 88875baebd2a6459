/*
 * Shows a confirm-or-decline screen for the operation named by the "type" extra and reports the
 * user's answer as a broadcast. onCreate fills the title, summary and optional content view from
 * the launching intent's extras. For install and uninstall types it also registers a receiver for
 * the install-timed-out action and then broadcasts that the dialog is shown, carrying the same
 * identifier and type. OK, cancel and back each send a confirmed or declined broadcast that echoes
 * the launching intent's identifier and type, then finish. The timeout receiver closes the screen
 * only on a matching identifier and type, and onDestroy unregisters it only when one was
 * registered.
 */
package com.welririo.client.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class ConfirmationActivity extends FragmentActivity {

  /**
   * Assigned only for the "app_install" and "app_uninstall" types and null for every other path,
   * which onDestroy checks before unregistering.
   */
  private BroadcastReceiver timeoutReceiver;
  
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    ArmLogger.verbose("ConfirmationActivity", "onCreate()");
    
    Intent intent = getIntent();
    // Finishing and returning before setContentView leaves timeoutReceiver null, so onDestroy has
    // nothing to unregister; the other types instead throw on missing extras.
    if (!intent.hasExtra("type")) {
      ArmLogger.warn("ConfirmationActivity", "Type must be passed in intent extra!");
      this.finish();
      return;
    }
    setContentView(R.layout.activity_confirmation);

    TextView title = (TextView) findViewById(R.id.confirmation_title);
    TextView summary = (TextView) findViewById(R.id.confirmation_summary);
    TextView content = (TextView) findViewById(R.id.confirmation_content);

    if ("app_install".equals(intent.getStringExtra("type"))) {
      if (!intent.hasExtra("title") || !intent.hasExtra("identifier"
          ) || !intent.hasExtra("installation_method")) {
        throw new IllegalArgumentException("Title, package name and "
            + "installation method must be passed in intent extra!");
      }
    
      // A present but null installation method matches neither CLIENT_UPDATE nor APK, so it falls
      // through to the Play Store phrase below.
      Constants.AppSource installationMethod = (Constants.AppSource) intent.getSerializableExtra("installation_method");
      
      // A client update uses fixed title and summary strings with no app title; every other source
      // formats the app title and a source-specific phrase into the summary.
      if (installationMethod == Constants.AppSource.CLIENT_UPDATE) {
        title.setText(R.string.title_client_update_confirmation);
        summary.setText(R.string.summary_client_update_confirmation);
      } else {
        title.setText(R.string.title_install_confirmation);
        String installationMethodString;

        if (installationMethod == Constants.AppSource.APK) {
          installationMethodString = getString(R.string.summary_install_confirmation_apkinstall);
        } else {
          installationMethodString = getString(R.string.summary_install_confirmation_playstore);
        }
        // For example, title "Maps" with source APK fills summary_install_confirmation with "Maps"
        // and the APK-install phrase.
        summary.setText(getString(R.string.summary_install_confirmation,
            intent.getExtras().getString("title"), installationMethodString));
      }
      String message = null;
      if (intent.hasExtra("message")) {
        message = intent.getExtras().getString("message");
      }
      // A missing message and an empty one are treated alike: nothing is set and the content view
      // is hidden by the next line.
      if (!TextUtils.isEmpty(message)) {
        content.setText(getString(R.string.content_install_confirmation, message));
      }
      content.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
      
      // The receiver keeps this dialog's identifier and type so it can ignore timeouts addressed
      // to other pending dialogs.
      timeoutReceiver = new InstallTimeoutReceiver(intent.getStringExtra("identifier"), intent.getStringExtra("type"));
      IntentFilter intentFilter = new IntentFilter("com.welririo.client.systemservices.applications.INSTALL_TIMED_OUT");
      this.registerReceiver(timeoutReceiver, intentFilter);
      // The shown notice carries the same identifier and type pair that InstallTimeoutReceiver
      // compares against incoming timeouts.
      Intent dialogShownIntent = new Intent("com.welririo.client.systemservices.applications.INSTALL_DIALOG_SHOWN");
      dialogShownIntent.putExtra("identifier", intent.getStringExtra("identifier"));
      dialogShownIntent.putExtra("type", intent.getStringExtra("type"));
      sendBroadcast(dialogShownIntent);
    
    } else if ("undeployment".equals(intent.getStringExtra("type"))) {
      title.setText(R.string.dialog_unenroll_title);
      summary.setText(R.string.dialog_unenroll_message);
      content.setVisibility(View.GONE);
      
    } else if ("main_profile_removal".equals(intent.getStringExtra("type"))) {
      title.setText(R.string.dialog_afw_created_title);
      summary.setText(R.string.dialog_afw_created_body);
      content.setVisibility(View.GONE);

    } else if ("app_uninstall".equals(intent.getStringExtra("type"))) {
      // Uninstall needs no installation method, only the title and the identifier.
      if (!intent.hasExtra("title") || !intent.hasExtra("identifier")
          ) {
        throw new IllegalArgumentException("Title and "
            + "package name must be passed in intent extra!");
      }
    
      title.setText(R.string.title_uninstall_confirmation);
      summary.setText(getString(R.string.summary_uninstall_confirmation, intent.getExtras().getString("title")));

      timeoutReceiver = new InstallTimeoutReceiver(intent.getStringExtra("identifier"), intent.getStringExtra("type"));
      IntentFilter intentFilter = new IntentFilter("com.welririo.client.systemservices.applications.INSTALL_TIMED_OUT");
      this.registerReceiver(timeoutReceiver, intentFilter);

      Intent dialogShownIntent = new Intent("com.welririo.client.systemservices.applications.INSTALL_DIALOG_SHOWN");
      dialogShownIntent.putExtra("identifier", intent.getStringExtra("identifier"));
      dialogShownIntent.putExtra("type", intent.getStringExtra("type"));
      sendBroadcast(dialogShownIntent);

      content.setVisibility(View.GONE);
      
    } else if ("afw".equals(intent.getStringExtra("type"))) {
      title.setText(R.string.dialog_afw_requested_title);
      summary.setText(R.string.dialog_afw_requested_body);
      content.setVisibility(View.GONE);

    } else {
      // A type extra that is present but null also lands here, giving "Unknown type:null".
      throw new IllegalArgumentException("Unknown type:" + intent.getStringExtra("type"));
    }
  }

  /**
   * Reads the extras from the launching intent, so types that carry no identifier extra, such as
   * "undeployment", broadcast a null identifier.
   */
  private void sendCancelIntent() {
    ArmLogger.verbose("ConfirmationActivity", "sendCancelIntent()");
    Intent intent = new Intent();
    intent.setAction("com.welririo.client.OPERATION_DECLINED");
    intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
    intent.putExtra("type", getIntent().getStringExtra("type"));
    sendBroadcast(intent);
  }

  private void sendConfirmIntent() {
    ArmLogger.verbose("ConfirmationActivity", "sendConfirmIntent()");
    Intent intent = new Intent();
    intent.setAction("com.welririo.client.OPERATION_CONFIRMED");
    intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
    intent.putExtra("type", getIntent().getStringExtra("type"));
    sendBroadcast(intent);
  }
  
  /**
   * Called by OK/Cancel buttons.
   * @param v Button which was pressed
   */
  public void onButtonClick(View v) {
    // A view with any other id is ignored and the activity stays open.
    if (v.getId() == R.id.btn_ok) {
      sendConfirmIntent();
      this.finish();
    } else if (v.getId() == R.id.btn_cancel) {
      sendCancelIntent();
      this.finish();
    }
  }
  
  private class InstallTimeoutReceiver extends BroadcastReceiver {
    private String identifier;
    private String type;
    
    public InstallTimeoutReceiver(String identifier, String type) {
      this.identifier = identifier;
      this.type = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Both values must match. For example, a dialog uninstalling package "x" ignores a timeout
      // for "x" whose type is "app_install".
      if (identifier.equals(intent.getStringExtra("identifier")) && type.equals(intent.getStringExtra("type"))) {
        ConfirmationActivity.this.finish();
      }
    }
  }

  @Override
protected void onDestroy() {
    super.onDestroy();
    // Unregistering a receiver that was never registered throws IllegalArgumentException, so the
    // types that register none must skip this call.
    if (timeoutReceiver != null) {
      this.unregisterReceiver(timeoutReceiver);
    }
  }

@Override
  protected void onResume() {
    super.onResume();
    Utils.ensureServiceRunning(this);
  }
  
  @Override
  public void onBackPressed() {
    // Back counts as declining, so the requester receives a declined broadcast instead of no
    // answer.
    sendCancelIntent();
    this.finish();
  }

  @Override
  public void onConfigurationChanged(Configuration aConfig) {
    super.onConfigurationChanged(aConfig);
  }
}
