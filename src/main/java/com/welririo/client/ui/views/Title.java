package com.welririo.client.ui.views;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welririo.client.v2.R;

/**
 * Title of a screen: an icon next to a title and a summary line.
 */
public class Title extends LinearLayout {
  private ImageView iconView;
  private TextView titleView;
  private TextView summaryView;

  public Title(Context aContext) {
    this(aContext, null);
  }

  public Title(Context aContext, AttributeSet aAttrs) {
    super(aContext, aAttrs);
    setOrientation(HORIZONTAL);
    LayoutInflater.from(aContext).inflate(R.layout.view_title, this, true);
    iconView = (ImageView) findViewById(R.id.iv_title_icon);
    titleView = (TextView) findViewById(R.id.tv_title_text);
    summaryView = (TextView) findViewById(R.id.tv_title_summary);
  }

  public void setTitle(@StringRes int aTitle) {
    titleView.setText(aTitle);
  }

  public void setSummary(CharSequence aSummary) {
    summaryView.setText(aSummary);
  }

  public void setIcon(@DrawableRes int aIcon) {
    iconView.setImageResource(aIcon);
  }
}
