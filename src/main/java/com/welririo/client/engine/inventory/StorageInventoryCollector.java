/*
 * Reports free and total space for external storage, when the file store says it is writable, and
 * for internal storage, when its root path is known. Both are measured with StatFs and added as
 * inventory disks tagged EXTERNAL or INTERNAL.
 */
package com.welririo.client.engine.inventory;

import android.os.StatFs;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.Constants.StorageType;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

final class StorageInventoryCollector implements InventoryCollector {
    @Override
    public void collect(Inventory inventory) {
        final String TAG = "StorageInventoryCollector";

        ArmLogger.debug(TAG, "Starting storage inventory collection...");
        FileStorage fileStore = ServiceLocator.getFileStore();

        // If external storage is not writable, no EXTERNAL disk is added at all.
        if (fileStore.isStorageWritable()) {
            addStorage(inventory, fileStore.getBaseDirectory(), StorageType.EXTERNAL);
        } else {
            ArmLogger.warn(TAG, "External storage not available");
        }

        String path = fileStore.getRootPath();
        // A null root path skips the INTERNAL disk; the external result is unaffected.
        if (path == null) {
            ArmLogger.error(TAG, "Android data directory not available");
        } else {
            addStorage(inventory, path, StorageType.INTERNAL);
        }

        ArmLogger.debug(TAG, "...finished storage inventory collection");
    }

    private static void addStorage(Inventory inventory, String pathString, StorageType type) {
        try {
            StatFs statFs = new StatFs(pathString);
            // Block size is held in a long, so both products are computed in 64-bit arithmetic.
            // For example, 4096-byte blocks × 3,000,000 blocks = 12,288,000,000 bytes, which would
            // overflow an int.
            long blockSize = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            // The free bytes come from available blocks times block size, and the total from the
            // block count times block size; both are passed before the path.
            inventory.addDisk(
                    type,
                    blockSize * statFs.getAvailableBlocks(),
                    blockSize * blockCount,
                    pathString
            );
        } catch(IllegalArgumentException ioError) {
            // StatFs throws IllegalArgumentException for a path it cannot stat, and in that case
            // this storage type is simply left out.
            ArmLogger.warn("StorageInventoryCollector", "File system access has failed");
        }
    }
}
