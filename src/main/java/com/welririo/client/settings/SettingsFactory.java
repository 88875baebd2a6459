package com.welririo.client.settings;

import android.content.Context;

import com.welririo.client.engine.app.MessageCodecFactory;
import com.welririo.client.systemservices.files.FileServiceFactory;

/**
 * Factory that creates the Settings and Settings handlers
 *
 */
public final class SettingsFactory {

    /**
     * Returns the settings object
     *
     * @param context the context currently used
     * @return the settings object
     */
    public static SettingsStore getSettings(Context context) {
        return SettingsManager.getInstance(context);
    }

    /**
     * Returns the settings file handler
     *
     * @param context the current context
     * @return the settings file handler
     */
    public static SettingsHandler createFileHandler(Context context) {
        return new SettingsFileHandler(
                getSettings(context),
                FileServiceFactory.createFileStorage(),
                MessageCodecFactory.createParser());
    }

    /**
     * Returns the embedded settings handler
     *
     * @param context the current context
     * @return the embedded settings handler
     */
    public static SettingsHandler createEmbeddedHandler(Context context) {
        return new EmbeddedSettingsHandler(
                context,
                getSettings(context),
                MessageCodecFactory.createParser());
    }
}
