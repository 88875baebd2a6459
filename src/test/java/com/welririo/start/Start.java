package com.welririo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welririo.stubs.server.ManagementServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would, with Robolectric as the host: the management server stand-in on
 * 127.0.0.1 (user "user", password "password"), the manifest's application created by the host, and
 * the launcher activity (or the one that -Dstart names, with -Dstart.extras=key=value;...) launched and
 * resumed. Prints the texts of the screen; with native graphics it also writes target/screen-NAME.png.
 * The device has shared storage; -Dstart.owner=device or =profile makes the app its device or profile owner, as
 * provisioning would (Robolectric's DevicePolicyManager refuses some reads to a plain admin that a device allows).
 * Run with: mvn -B -ntp test -Dstart[=ACTIVITY]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // after the app exists: its start puts its own security provider first, which the server's TLS must follow
        ManagementServerStandIn server = new ManagementServerStandIn("user", "password").start();
        ShadowEnvironment.addExternalDir("sdcard");
        ComponentName admin = new ComponentName(app, "com.welririo.client.admin.AdminReceiver");
        if ("device".equals(System.getProperty("start.owner"))) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        } else if ("profile".equals(System.getProperty("start.owner"))) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        }
        System.out.println("Management server stand-in: " + server.getBaseUrl() + " (user \"user\", password \"password\")");
        System.out.println("Application: " + app.getClass().getName() + " created");
        String name = System.getProperty("start", "");
        Intent intent = name.isEmpty() || "true".equals(name)
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        for (int hop = 0; intent != null && hop < 3; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println();
            System.out.println("Screen " + type.getName() + (activity.isFinishing() ? " (finished)" : "") + ": \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
            writePng(activity, type.getSimpleName());
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
            if (intent != null && intent.getComponent() != null) {
                System.out.println("  -> opens " + intent.getComponent().getClassName());
            } else {
                intent = null;
            }
        }
        server.stop();
    }

    private static void print(View aView, String aIndent) {
        if (aView.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = aView.getId() != View.NO_ID && aView.getId() > 0 ? resourceName(aView) : "";
        String state = aView.isEnabled() ? "enabled" : "disabled";
        if (aView instanceof EditText) {
            EditText field = (EditText) aView;
            System.out.println(aIndent + "field  " + id + " \"" + field.getText() + "\" (hint \"" + field.getHint() + "\") " + state);
        } else if (aView instanceof CompoundButton) {
            CompoundButton check = (CompoundButton) aView;
            System.out.println(aIndent + "check  " + id + " \"" + check.getText() + "\" " + (check.isChecked() ? "checked " : "unchecked ") + state);
        } else if (aView instanceof Button) {
            System.out.println(aIndent + "button " + id + " \"" + ((Button) aView).getText() + "\" " + state);
        } else if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
            System.out.println(aIndent + "label  " + id + " \"" + ((TextView) aView).getText() + "\"");
        } else if (aView instanceof ImageView && !id.isEmpty()) {
            System.out.println(aIndent + "image  " + id);
        }
        if (aView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) aView;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), aIndent);
            }
        }
    }

    private static String resourceName(View aView) {
        try {
            return aView.getResources().getResourceEntryName(aView.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Robolectric draws real pixels only in its native graphics mode (not available on every machine). */
    private static void writePng(Activity aActivity, String aName) throws Exception {
        View root = aActivity.getWindow().getDecorView();
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")) || root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + aName + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }
}
