/*
 * Shows a data-collection consent screen whose OK button stays disabled until the consent checkbox
 * is ticked. onCreate closes the screen at once when o1.x().v() is true. Otherwise, ticking the
 * box enables OK, and clicking the enabled OK sets m(true) on the o1.x().F() config, calls x() on
 * it, then finishes.
 */
package com.welririo.client.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.c_2;

import com.welririo.client.v2.R;

import d.c.b.o1;
import d.c.b.q1.a;

public class DataCollectionAgreementActivity extends c_2 {
    private static final String TAG = "DataCollectionAgreementActivity";

    public void onButtonClick(View view) {
        // Because of the isEnabled check, a click records agreement only while the checkbox
        // enables the button.
        if (view.getId() == R.id.btn_ok && view.isEnabled()) {
            a.b(TAG, "onButtonClick(), user agreed to data collection policy");
            d.c.a.a.c_2.a config = o1.x().F();
            // The flag is set before x() runs on the same config object, and finish() follows only
            // after both calls.
            config.m(true);
            config.x();
            finish();
        }
    }

    public void onCheckBoxClicked(View view) {
        // The cast runs before the id check, so any view passed here must be a CheckBox.
        boolean isChecked = ((CheckBox) view).isChecked();
        if (view.getId() == R.id.checkbox_data_collection_consent) {
            StringBuilder sb = new StringBuilder();
            sb.append("onCheckBoxClicked(), user has interacted with the data agreement consent checkbox: ");
            sb.append(isChecked);
            a.b(TAG, sb.toString());
            ((Button) findViewById(R.id.btn_ok)).setEnabled(isChecked);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_data_collection_agreement);
        // The layout is already set, but the return skips the button and link setup once finish()
        // is called.
        if (o1.x().v()) {
            finish();
            return;
        }
        Button button = (Button) findViewById(R.id.btn_ok);
        if (button != null) {
            // OK starts disabled and is enabled only by onCheckBoxClicked. The null checks skip
            // setup for views the layout lacks.
            button.setEnabled(false);
        }
        TextView textView = (TextView) findViewById(R.id.data_collection_info_link_title);
        if (textView != null) {
            // LinkMovementMethod lets links in this title text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
