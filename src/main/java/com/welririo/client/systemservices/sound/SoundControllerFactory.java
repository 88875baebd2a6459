/*
 * Returns a new AlarmVolumeController, behind the SoundController interface, on every call to
 * create.
 */
package com.welririo.client.systemservices.sound;

import android.content.Context;

public final class SoundControllerFactory {

    public static SoundController create(Context context) {
        return new AlarmVolumeController(context);
    }
}
