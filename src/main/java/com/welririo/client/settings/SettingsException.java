package com.welririo.client.settings;

/**
 * Exception thrown by {@link SettingsHandler}
 *
 */
public class SettingsException extends Exception {
    public SettingsException(String message) {
        super(message);
    }
}
