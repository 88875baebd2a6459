package com.welririo.client.systemservices.sound;

import android.content.Context;
import android.media.AudioManager;

import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

/**
 * Saved volumes live in SettingsStore rather than in fields, so a restore can run on a different
 * instance than the maximize.
 */
class AlarmVolumeController implements SoundController {

    private final Context context;
    private final SettingsStore settings;

    public AlarmVolumeController(Context context) {
        this.context = context;
        settings = ServiceLocator.getSettings();
    }

    /**
     * Maximizes ring and notification sound volumes.
     */
    @Override
    public void maximizeAlarmVolume() {
        ArmLogger.debug("ARMSoundManager", "maximizeAlarmSoundVolume()");

        // Runs only when no ring volume is stored yet. Otherwise nothing is stored and no volume
        // changes.
        if (!settings.hasRingStreamVolume()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Store the current system ring and notification volume values to persistent storage
            // so that the values can be restored later
            settings.edit().putRingStreamVolume(audioManager.getStreamVolume(AudioManager.STREAM_RING))
                    .putNotificationStreamVolume(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).apply();

            // The old volumes are persisted before this block, so they stay stored for a later
            // restore even if a SecurityException is thrown here.
            try {
                // Set the ring and notification volume values to maximum
                audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                // Flag 0 sets the volume without showing volume UI or playing a sound.
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
            } catch (SecurityException se) {
                // This can happen if system is in Do Not Disturb mode
                ArmLogger.debug("ARMSoundManager", "SecurityException when trying to set stream volume, device is probably in Do Not Disturb mode");
            }
        }
    }

    /**
     * Restores ring and notification sound volumes back to the state they were before maximizing.
     * The sound volume values are read from persistent storage and therefore only one
     * value for each volume type can be stored.
     * <p/>
     * Also removes the stored ring volume from persistent storage.
     */
    @Override
    public void restoreAlarmVolume() {
        ArmLogger.debug("ARMSoundManager", "restoreAlarmSoundVolume()");

        // Runs only when a ring volume is stored. Otherwise nothing is restored or removed.
        if (settings.hasRingStreamVolume()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            try {
                // Restores the system ring and notification volume values
                audioManager.setStreamVolume(AudioManager.STREAM_RING, settings.getRingStreamVolume(), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, settings.getNotificationStreamVolume(), 0);
            } catch (SecurityException se) {
                // This can happen if system is in Do Not Disturb mode
                ArmLogger.debug("ARMSoundManager", "SecurityException when trying to set stream volume, device is probably in Do Not Disturb mode");
            }

            // Removes the stored ring volume from persistent storage
            settings.edit().putRingStreamVolume(null).apply();
        }
    }
}
