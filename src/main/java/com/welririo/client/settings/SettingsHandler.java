package com.welririo.client.settings;

public interface SettingsHandler {
    boolean loadSettings2();

    boolean removeSettings() throws SettingsException;
}
