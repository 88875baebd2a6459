/*
 * Reports each deployed file record that is not an extracted archive, with its name, path, URL,
 * identifier, whether it exists on disk, its text content and its size. The records come from the
 * file deployment database, which is closed before the loop because the list is already in memory.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.text.TextUtils;

import com.welririo.client.engine.database.ConfigStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.util.List;

public class FileDeploymentInventoryTask implements InventoryCollector {
	private Context context;

	public FileDeploymentInventoryTask(Context context) {
		this.context = context;
	}

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("FileDeploymentInventoryTask", "Starting file deployment inventory collection...");

		ConfigStore fileStore = DatabaseFactory.createFileDeploymentDatabase(context);
		List<DownloadFileRecord> fileRecords = fileStore.getByStatus(true);
		fileStore.close();
		fileStore.close();
		for (DownloadFileRecord record : fileRecords) {
			if (record.isExtractArchive()) {
				continue;
			}

			FileStorage fileTool = ServiceLocator.getFileStore();
			// Base directory, path and name are joined with slashes: base /data/files, path docs
			// and name a.txt give /data/files/docs/a.txt, while an empty path gives
			// /data/files//a.txt.
			String filePathString = fileTool.getBaseDirectory() + "/" + (TextUtils.isEmpty(record.getFilePath()) ? "" : record.getFilePath()) + "/" + record.getFileName();

			long fileSize = 0;
			String fileContent = null;
			boolean fileExists = false;
			try {
				// The text is read before the size, so if only the size read fails, the record
				// goes out marked missing but with its content set; if both reads fail, size 0 and
				// null content are sent.
				fileContent = fileTool.getFileText(filePathString);
				fileSize = fileTool.getFileSize(filePathString);
				fileExists = true;
			} catch (FileOperationException e) {
				// File is reported as missing
			}

			inventory.addFile(record.getFileName(), record.getFilePath(), record.getFileUrl(),
					record.getFileGuid(), fileExists, fileContent, fileSize);
		}
	}
}
