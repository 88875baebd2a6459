/*
 * Contract for loading settings into the store and removing their source.
 */
package com.welririo.client.settings;

public interface SettingsHandler {
    boolean loadSettings();

    boolean removeSettings() throws SettingsException;
}
