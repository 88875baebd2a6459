package com.welririo.client.systemservices.files;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

/**
 * Receives DownloadManager completions and hands the download id to the file deployer, which
 * ignores ids that belong to no file deployment.
 */
public class FileListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.verbose("FileListener", "onReceive(), action=" + intent.getAction());

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The copy or extraction runs on a new thread, so onReceive returns without waiting.
            new Thread(() -> ServiceLocator.getFileDeployer().installDownloadedFile(id)).start();
        }
    }
}
