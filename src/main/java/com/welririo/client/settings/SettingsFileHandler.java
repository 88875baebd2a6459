/*
 * Searches fixed directory lists for appsettings.mdcfg and imports the first copy that is readable
 * and parses into the settings store. loadSettings first walks primaryStorageDirs under the file
 * storage's base directory, then secondaryStorageDirs under /mnt. It builds each candidate with
 * buildPath and stops at the first loadFile success. loadFile parses the file, processes it as a
 * SettingsMessage and saves it. removeSettings deletes copies found only in the primary
 * directories.
 */
package com.welririo.client.settings;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MessageParser;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.log.ArmLogger;

/**
 * Checks for a file containing settings, then sends it off to be processed
 *
 */
class SettingsFileHandler implements SettingsHandler {

    private final SettingsStore settings;
    private final FileStorage files;
    private final MessageParser parser;

    public SettingsFileHandler(SettingsStore settings, FileStorage files, MessageParser parser) {
        if (settings == null || files == null || parser == null) {
            throw new IllegalArgumentException("Parameters can't be NULL!");
        }

        this.settings = settings;
        this.files = files;
        this.parser = parser;
    }

    /**
     * Entries are relative to the storage base directory. The empty entry makes buildPath produce
     * base/appsettings.mdcfg directly.
     */
    private static String[] primaryStorageDirs = new String[]
            {
                    "",
                    "sdcard",
                    "sdcard1",
                    "download",
                    "sdcard/download",
                    "sdcard1/download",
                    "downloads",
                    "sdcard/downloads",
                    "sdcard1/downloads"
            };

    /**
     * Entries are relative to /mnt and are searched only when the primary pass loads nothing.
     * removeSettings never visits them.
     */
    private static String[] secondaryStorageDirs = new String[]
            {
                    "sdcard",
                    "sdcard/download",
                    "sdcard/downloads",
                    "sdcard1",
                    "sdcard1/download",
                    "sdcard1/downloads",
                    "extSdCard",
                    "extSdCard/download",
                    "extSdCard/downloads"
            };


    @Override
    public boolean loadSettings() {

        boolean settingsLoaded = false;

        ArmLogger.verbose("SettingsFileHandler", "loadSettings()");
        if (files.isStorageAvailable()) {
            String base = files.getBaseDirectory();

            // Order matters: the first directory whose file loads wins, and copies in later
            // directories are ignored.
            for (String dir : primaryStorageDirs) {
                String path = buildPath(base, dir, "appsettings.mdcfg");
                settingsLoaded = loadFile(path);
                if (settingsLoaded)
                    return true;
            }
        }

        // Every success returns early, so settingsLoaded is false here. The /mnt pass also runs
        // when primary storage is unavailable.
        if (!settingsLoaded && files.exists("/mnt")) {
            for (String dir : secondaryStorageDirs) {
                String path = buildPath("/mnt", dir, "appsettings.mdcfg");
                settingsLoaded = loadFile(path);
                if (settingsLoaded)
                    return true;
            }
        }
        return settingsLoaded;
    }

    private boolean loadFile(String path) {
        // Missing or unreadable paths return false without logging, so the search moves on
        // quietly.
        if (files.canRead(path)) {
            try {
                // A null parse result counts as not loaded. A FileOperationException from opening
                // the file or a MissingItemException from processing it is logged and also yields
                // false.
                MessageNode rootNode = parser.parse(files.openFileStream(path));
                if (rootNode != null) {
                    SettingsMessage settingsMessage = new SettingsMessage(rootNode);
                    settingsMessage.process();
                    settings.saveSettings(settingsMessage);
                    return true;
                }
            } catch (MissingItemException | FileOperationException e) {
                ArmLogger.warn("SettingsFileHandler", e);
            }
        }
        return false;
    }

    /**
     * Removes settings files found in the primary storage directories
     *
     * @return whether or not files were removed
     * @throws com.welririo.client.settings.SettingsException thrown if there's an error deleting the files
     */
    @Override
    public boolean removeSettings() throws SettingsException {
        ArmLogger.verbose("SettingsFileHandler", "removeSettings()");
        boolean settingsFound = false;

        // Without writable storage nothing is attempted and false is returned.
        if (files.isStorageWritable()) {
            String base = files.getBaseDirectory();

            for (String dir : primaryStorageDirs) {
                String path = buildPath(base, dir, "appsettings.mdcfg");
                if (files.exists(path)) {
                    try {
                        // The first failed delete aborts with SettingsException. Later directories
                        // stay unchecked and earlier deletions are not undone.
                        files.deletePath(path);
                    } catch (FileOperationException e) {
                        throw new SettingsException(String.format("Failed to delete file \"%1$s\"", path));
                    }

                    ArmLogger.debug("SettingsFileHandler", String.format("Deleted settings file \"%1$s\"", path));
                    settingsFound |= true;
                }
            }
        }
        return settingsFound;
    }

    /**
     * Joins the parts with a single slash wherever the left part already ends in one. Base
     * "/storage/" with dir "sdcard" gives "/storage/sdcard/appsettings.mdcfg". Dir "" with base
     * "/storage" gives "/storage/appsettings.mdcfg".
     */
    private String buildPath(String base, String dir, String filename) {
        String path;
        path = base + (base.endsWith("/") ? dir : "/" + dir);
        path += (path.endsWith("/") ? filename : "/" + filename);
        return path;
    }
}
