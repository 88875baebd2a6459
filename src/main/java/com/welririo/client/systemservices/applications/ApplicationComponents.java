/*
 * Factory that builds the application-layer objects from a Context. Each call creates new
 * instances, and createApplicationManager wires a fresh package manager and notification handler
 * into ApplicationHandler.
 */
package com.welririo.client.systemservices.applications;

import android.content.Context;

import com.welririo.client.systemservices.notification.NotificationFactory;

public final class ApplicationComponents {

    public static ApplicationManager createApplicationManager(Context context) {
        return new ApplicationHandler(context, createPackageManager(context), NotificationFactory.createNotificationHandler(context));
    }

    public static PackageManagerFacade createPackageManager(Context context) {
        return new AndroidPackageManager(context);
    }

    public static ShortcutCreator createShortcutHandler(Context context) {
        return new ShortcutHandler(context);
    }
}
