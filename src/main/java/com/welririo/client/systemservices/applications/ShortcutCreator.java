package com.welririo.client.systemservices.applications;

import android.graphics.Bitmap;

/**
 * Pins home screen shortcuts. The create methods return whether the pin request was accepted, not
 * whether the user confirmed it.
 */
public interface ShortcutCreator {

    /**
     * Add a shortcut for the application.
     * @param appPackage Application package name.
     */
    boolean createApplicationShortcut(String appPackage);

    /**
     * Add a website shortcut.
     * @param guid      Guid.
     * @param name      Shortcut name.
     * @param url       Shortcut URL.
     * @param appPackage Application package name (optional).
     */
    boolean createWebShortcut(String guid, String name, String url, String appPackage, Bitmap icon);

    /**
     * ShortcutHandler only logs this call, so pinned shortcuts stay.
     */
    void removeApplicationShortcut(String packageName);

    void removeWebShortcut(String guid);
}
