/*
 * Loads settings from an app asset named appsettings.mdcfg. The asset stream is parsed into a
 * message tree, wrapped in a SettingsMessage, processed, and saved to the store. removeSettings
 * never removes anything.
 */
package com.welririo.client.settings;

import android.content.Context;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MessageParser;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.InputStream;

class EmbeddedSettingsHandler implements SettingsHandler {
    private final Context context;
    private final SettingsStore settings;
    private final MessageParser parser;

    EmbeddedSettingsHandler(Context context, SettingsStore settings, MessageParser parser) {
        if (context == null || settings == null || parser == null) {
            throw new IllegalArgumentException("Parameters can't be NULL!");
        }
        this.context = context;
        this.settings = settings;
        this.parser = parser;
    }

    @Override
    public boolean loadSettings() {
        ArmLogger.verbose("EmbeddedSettingsHandler", "loadSettings()");
        boolean loaded = false;
        // try-with-resources closes the asset stream whether parsing succeeds or throws.
        try (InputStream inputStream = context.getAssets().open("appsettings.mdcfg")) {
            MessageNode rootNode = parser.parse(inputStream);
            // A null root leaves loaded false, so the caller sees nothing loaded and no exception
            // is raised.
            if (rootNode != null) {
                SettingsMessage settingsMessage = new SettingsMessage(rootNode);
                settingsMessage.process();
                settings.saveSettings(settingsMessage);
                loaded = true;
            }
        }
        catch (IOException e) {
            // A missing asset surfaces here as IOException and only gets an info log, so the
            // method returns false.
            ArmLogger.info("EmbeddedSettingsHandler", "Could not load embedded settings file (probably because there isn't one)");
        }
        catch (MissingItemException e) {
            ArmLogger.warn("EmbeddedSettingsHandler", e);
        }
        return loaded;
    }

    @Override
    public boolean removeSettings() {
        // Assets are packaged with the app and cannot be deleted at runtime, so this always
        // reports nothing removed.
        return false;
    }
}
