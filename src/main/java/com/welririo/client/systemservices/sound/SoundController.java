package com.welririo.client.systemservices.sound;

/**
 * Obtained through SoundControllerFactory. The restore call works from the volumes that the
 * maximize call stored.
 */
public interface SoundController {

    /**
     * Maximizes ring and notification sound volumes.
     */
    void maximizeAlarmVolume();

    /**
     * Restores ring and notification sound volumes back to the state they were before maximizing.
     * The sound volume values are read from persistent storage and therefore only one
     * value for each volume type can be stored.
     * <p/>
     * Also removes the stored ring volume from persistent storage.
     */
    void restoreAlarmVolume();
}
