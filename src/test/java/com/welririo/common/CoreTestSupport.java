package com.welririo.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric resets the framework between tests but not the app's own singletons: the settings
 * store keeps the first test's SharedPreferences and the logger its first file handler. Tests that
 * read settings or the log file start from fresh ones through these methods.
 */
public final class CoreTestSupport {

    /** The next ServiceLocator.getSettings() binds the store to the current test's context. */
    public static void resetSettingsStore() throws Exception {
        Field instance = Class.forName("com.welririo.client.settings.SettingsManager").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The next ArmLogger.init opens the log file of the current test. */
    public static void resetLogger() throws Exception {
        for (String name : new String[] {"logger", "mediaReceiver", "formatter"}) {
            Field field = Class.forName("com.welririo.common.log.ArmLogger").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Background work (AsyncTask, HTTP) hands its result to the main looper: wait up to 10 s. */
    public static void await(BooleanSupplier aCondition) throws InterruptedException {
        for (int i = 0; i < 500 && !aCondition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!aCondition.getAsBoolean()) {
            throw new AssertionError("condition not met in 10 s");
        }
    }
}
