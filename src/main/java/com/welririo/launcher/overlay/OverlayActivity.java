/*
 * Hosts the launcher settings bottom sheet as a standalone screen and reacts to the results it
 * posts. On creation it reuses a sheet the fragment manager restored under the same tag, or else
 * shows a new one, so recreation does not stack two sheets. A kiosk-disable result checks the
 * passcode through launcherUtils, shows the outcome in a toast and dismisses the sheet; a dismiss
 * result finishes the activity.
 */
package com.welririo.launcher.overlay;

import android.os.Bundle;
import android.widget.Toast;

import ui.SettingsBottomSheet;
import util.LauncherUtils;

import com.welririo.client.v2.R;

import kotlin.jvm.internal.Intrinsics;

public final class OverlayActivity extends BaseActivity {
    /**
     * Must be assigned before any kiosk-disable result arrives, because getLauncherUtils throws
     * while it is null.
     */
    public LauncherUtils launcherUtils;

    /**
     * Replaced in onCreate by the restored instance when one exists, so a later dismiss acts on
     * the sheet that is actually shown.
     */
    private SettingsBottomSheet settingsBottomSheet = new SettingsBottomSheet();

    private static final void onTemporarilyDisableKioskResult(OverlayActivity activity, String requestKey, Bundle bundle) {
        Intrinsics.checkNotNullParameter(requestKey, "<unused var>");
        Intrinsics.checkNotNullParameter(bundle, "bundle");

        boolean isTemporarilyDisableKioskMode = bundle.getBoolean("LauncherSettingsBottomSheet_TEMPORARILY_DISABLE_KIOSK_MODE");
        // A missing passcode is read as an empty string rather than null.
        String passcode = bundle.getString("LauncherSettingsBottomSheet_TEMPORARILY_DISABLE_KIOSK_MODE_PASSCODE", "");
        if (isTemporarilyDisableKioskMode) {
            boolean isPasscodeValid = activity.getLauncherUtils().a(activity, passcode);
            String toastMessage = isPasscodeValid ? activity.getString(R.string.toast_launcher_exited) : activity.getString(R.string.toast_invalid_security_code);

            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();

            // The sheet is dismissed whether or not the passcode was accepted.
            activity.settingsBottomSheet.dismiss();
        }
    }

    private static final void onDialogDismissed(OverlayActivity activity, String requestKey, Bundle bundle) {
        Intrinsics.checkNotNullParameter(requestKey, "<unused var>");
        Intrinsics.checkNotNullParameter(bundle, "bundle");

        boolean dismissed = bundle.getBoolean("LauncherSettingsBottomSheet_DIALOG_DISMISSED_EVENT");
        if (dismissed) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);

        Object restoredSheet = getSupportFragmentManager().findFragmentByTag("LauncherSettingsBottomSheet");
        if (restoredSheet instanceof SettingsBottomSheet) {
            settingsBottomSheet = (SettingsBottomSheet) restoredSheet;
        } else {
            settingsBottomSheet.show(getSupportFragmentManager(), "LauncherSettingsBottomSheet");
        }

        /* Handle the result of a request to temporarily disable kiosk mode */
        getSupportFragmentManager().setFragmentResultListener("LauncherSettingsBottomSheet_TEMPORARILY_DISABLE_KIOSK_MODE_REQUEST",
                this,
                (requestKey, bundle) -> onTemporarilyDisableKioskResult(OverlayActivity.this, requestKey, bundle));

        /* Close this activity once the bottom sheet is dismissed */
        getSupportFragmentManager().setFragmentResultListener("LauncherSettingsBottomSheet_DISMISS_EVENT_LISTENER",
                this,
                (requestKey, bundle) -> onDialogDismissed(OverlayActivity.this, requestKey, bundle));
    }

    /**
     * Throws an uninitialized-property exception instead of returning null, so the trailing return
     * is never reached.
     */
    public final LauncherUtils getLauncherUtils() {
        LauncherUtils launcherUtils = this.launcherUtils;
        if (launcherUtils != null) {
            return launcherUtils;
        }
        Intrinsics.throwUninitializedPropertyAccessException("launcherUtils");
        return null;
    }
}
