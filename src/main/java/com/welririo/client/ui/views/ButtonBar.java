package com.welririo.client.ui.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welririo.client.ui.SettingsActivity;
import com.welririo.client.v2.R;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Bar at the bottom of the screens with the Sync and Settings buttons. Sync starts a check-in with
 * the server, Settings opens the settings screen.
 */
public class ButtonBar extends LinearLayout implements View.OnClickListener {
  private final String tag = "ButtonBar";

  private Button syncButton;
  private Button settingsButton;

  public ButtonBar(Context aContext) {
    this(aContext, null);
  }

  public ButtonBar(Context aContext, AttributeSet aAttrs) {
    super(aContext, aAttrs);
    setOrientation(HORIZONTAL);
    LayoutInflater.from(aContext).inflate(R.layout.view_button_bar, this, true);
    syncButton = (Button) findViewById(R.id.btn_sync);
    settingsButton = (Button) findViewById(R.id.btn_settings);
    syncButton.setOnClickListener(this);
    settingsButton.setOnClickListener(this);
  }

  public void setSyncButtonEnabled(boolean aEnabled) {
    syncButton.setEnabled(aEnabled);
  }

  public void setSettingsButtonEnabled(boolean aEnabled) {
    settingsButton.setEnabled(aEnabled);
  }

  @Override
  public void onClick(View aView) {
    if (aView.getId() == R.id.btn_sync) {
      ArmLogger.debug(tag, "onClick(), sync");
      Utils.syncClient();
    } else if (aView.getId() == R.id.btn_settings) {
      ArmLogger.debug(tag, "onClick(), settings");
      getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
    }
  }
}
