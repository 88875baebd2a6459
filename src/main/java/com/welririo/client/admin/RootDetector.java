package com.welririo.client.admin;

import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.log.ArmLogger;

/**
 * Contains basic root detection checks.
 */
public final class RootDetector {
    private static final String[] rootBinaryDirs = { "/sbin", "/vendor/bin", "/system/sbin", "/system/bin", "/system/xbin" };

    /**
     * Checks if common root access packages/binaries are present in device.
     *
     * @return True if device has any root indications.
     */
    public static boolean isDeviceRooted(FileStorage aFileStorage) {
        ArmLogger.debug("RootDetector", "isDeviceRooted()");

        return hasSuBinary(aFileStorage) || hasSuperuserApk(aFileStorage);
    }

    private static boolean hasSuperuserApk(FileStorage aFileStorage) {
        return aFileStorage.exists("/system/app/Superuser.apk");
    }

    private static boolean hasSuBinary(FileStorage aFileStorage) {
        boolean result = false;

        for (String path : rootBinaryDirs) {
            if (aFileStorage.exists(path + "/su")) {
                result = true;
                break;
            }
        }

        return result;
    }
}
