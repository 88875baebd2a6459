/*
 * Pins launcher shortcuts for installed applications and for URLs through ShortcutManagerCompat,
 * and records each accepted request in the shortcut database. Application data comes from the
 * ServiceLocator package manager. The launcher reports the actual pinning back through a
 * SHORTCUT_CREATED broadcast that carries the identifier and the shortcut type. Both removal
 * methods only log, so a pinned shortcut stays once created.
 */
package com.welririo.client.systemservices.applications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;

import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.StatusStore;
import com.welririo.client.engine.container.ShortcutRecord;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.net.URISyntaxException;

public class ShortcutHandler implements ShortcutCreator {

    /**
     * Used for the shortcut builders, the callback pending intents and the shortcut database.
     */
    private Context context;

    public ShortcutHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean createApplicationShortcut(String aPackageName) {
        ArmLogger.debug("ShortcutHandler", "createApplicationShortcut(), aPackageName=" + aPackageName);

        boolean isShortcutCreated = false;

        String title = ServiceLocator.getPackageManager().getApplicationName(aPackageName);

        // A null or empty label means the package is unknown, and the method returns false without
        // any pin request.
        if (!TextUtils.isEmpty(title)) {
            PackageManagerFacade packageManagerFacade = ServiceLocator.getPackageManager();
            Intent applicationIntent = packageManagerFacade.getLaunchIntent(aPackageName);
            if (applicationIntent == null) {
                return false;
            }

            // The package name is the shortcut id, so a repeated request for the same package
            // reuses that id.
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, aPackageName)
                    .setShortLabel(title)
                    .setIntent(applicationIntent);

            Bitmap icon = packageManagerFacade.getApplicationIcon(aPackageName);
            if (icon != null) {
                builder.setIcon(IconCompat.createWithBitmap(icon));
            }

            Intent pinnedShortcutCallbackIntent = new Intent("com.welririo.client.SHORTCUT_CREATED")
                    .putExtra("identifier", aPackageName)
                    .putExtra("type", Constants.ShortcutType.APPLICATION.getValue());

            // Using the package name's hash as request code keeps a separate pending intent per
            // package. Pending intents that differ only in extras would otherwise match, and with
            // flags 0 the existing one, with its old extras, would be reused.
            PendingIntent callback = PendingIntent.getBroadcast(context, aPackageName.hashCode(), pinnedShortcutCallbackIntent, 0);
            // true only means the launcher accepted the request; the user may still decline the
            // pin.
            isShortcutCreated = ShortcutManagerCompat.requestPinShortcut(context, builder.build(), callback.getIntentSender());

            if (isShortcutCreated) {
                // The record is saved as soon as the request is accepted, before the callback
                // broadcast arrives.
                StatusStore statusCodeDatabase = DatabaseFactory.createShortcutDatabase(context);

                ShortcutRecord shortcutRecord = new ShortcutRecord();
                shortcutRecord.setType(Constants.ShortcutType.APPLICATION);
                shortcutRecord.setTitle(title);
                shortcutRecord.setShortcutId(aPackageName);

                statusCodeDatabase.saveItem(shortcutRecord);
                statusCodeDatabase.close();
            }
        }

        return isShortcutCreated;
    }

    @Override
    public void removeApplicationShortcut(String aPackageName) {
        ArmLogger.debug("ShortcutHandler", "removeApplicationShortcut(), aPackageName=" + aPackageName + " - ignoring, removing shortcuts is not possible");
    }

    @Override
    public boolean createWebShortcut(String aGuid, String aTitle, String aUrl, String aPackageName, Bitmap aIcon) {
        ArmLogger.debug("ShortcutHandler", "createWebShortcut(), aGuid=" + aGuid + ", aUrl=" + aUrl + ", aTitle=" + aTitle + ", aPackageName=" + aPackageName);

        // Opened before the try so that the finally block closes it on every path, including the
        // early return after a refused pin.
        StatusStore statusStore = DatabaseFactory.createShortcutDatabase(context);

        // An existing record for this guid triggers removeWebShortcut, which only logs. The old
        // pinned shortcut stays.
        if (statusStore.getByGuid(aGuid) != null) {
            // Remove existing shortcut
            removeWebShortcut(aGuid);
        }

        boolean isShortcutCreated = false;

        try {
            // A plain web URL becomes an intent whose data is that URI; a malformed one throws
            // URISyntaxException, which is logged and makes the method return false.
            Intent applicationIntent = Intent.parseUri(aUrl, 0);
            // Forces ACTION_VIEW whatever action the URI itself specified.
            applicationIntent.setAction(Intent.ACTION_VIEW);

            // Ties the intent to the given package only when it is installed; otherwise the system
            // picks the handler.
            if (aPackageName != null && ServiceLocator.getPackageManager().isPackageInstalled(aPackageName)) {
                applicationIntent.setPackage(aPackageName);
            }

            // The guid is the shortcut id, and it also distinguishes the callback's pending intent
            // below.
            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, aGuid)
                    .setShortLabel(aTitle)
                    .setIntent(applicationIntent);

            if (aIcon != null) {
                builder.setIcon(IconCompat.createWithBitmap(aIcon));
            }

            Intent pinnedShortcutCallbackIntent = new Intent("com.welririo.client.SHORTCUT_CREATED")
                    .putExtra("identifier", aGuid)
                    .putExtra("type", Constants.ShortcutType.WEBSITE.getValue());

            PendingIntent callback = PendingIntent.getBroadcast(context, aGuid.hashCode(), pinnedShortcutCallbackIntent, 0);
            isShortcutCreated = ShortcutManagerCompat.requestPinShortcut(context, builder.build(), callback.getIntentSender());
            if (!isShortcutCreated) {
                return false;
            }

            ShortcutRecord shortcutRecord = new ShortcutRecord();
            shortcutRecord.setType(Constants.ShortcutType.WEBSITE);
            shortcutRecord.setTitle(aTitle);
            // Unlike application records, web records keep the URL as shortcut id and store the
            // guid separately, which is what getByGuid looks up.
            shortcutRecord.setShortcutId(aUrl);
            shortcutRecord.setGuid(aGuid);

            statusStore.saveItem(shortcutRecord);
        } catch (URISyntaxException e) {
            ArmLogger.warn("ShortcutHandler", e, "Shortcut creation failed");
        } finally {
            statusStore.close();
        }

        // Stays false when the URI could not be parsed.
        return isShortcutCreated;
    }

    @Override
    public void removeWebShortcut(String aGuid) {
        ArmLogger.debug("ShortcutHandler", "removeWebShortcut(), aGuid=" + aGuid + " - ignoring, removing shortcuts is not possible");
    }
}
