/*
 * Downloads a Play Store APK with DownloadManager and hands the finished file to a
 * DownloadListener as an InputStream. start registers this receiver for download-complete
 * broadcasts and picks a URL by matching the installed Play Store's signing certificates. It then
 * enqueues a hidden download into the app's external files directory and polls progress once a
 * second on the handler. Broadcasts, the 10-hour timeout and lookup or signature failures all end
 * in finish or fail. These use downloadFinished so the listener hears one outcome, then unregister
 * the receiver and remove the download from DownloadManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback2.AddErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

class PlayStoreDownloader extends BroadcastReceiver {
    static final Uri PLAY_STORE_URL =
            Uri.parse("https://downloads.example/play-store.apk");

    static final Uri DEBUG_PLAY_STORE_URL =
            Uri.parse("https://downloads.example/play-store-debug.apk");
    /**
     * 10 hours, 36000000 ms, counted from start; it is not reset by progress.
     */
    static final long DOWNLOAD_TIMEOUT_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.HOURS);
    private static final IntentFilter downloadCompleteFilter =
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    private final Context context;
    private final Handler handler;
    private final DownloadManager downloadManager;
    /**
     * Boxed so that null means nothing is enqueued; cleanup sets it back to null.
     * onDownloadChanged compares with equals, so a null here never matches a broadcast.
     */
    private Long downloadId;
    private DownloadListener listener;
    /**
     * Set by finish or fail, and also ends the once-a-second progress poll.
     */
    private boolean downloadFinished;
    private File apkFile;

    private final PackageManager packageManager;

    interface DownloadListener {
        abstract void onProgress(float progress);
        abstract void onSuccess(InputStream contents);
        abstract void onError(AddErrorCode error);
    }

    PlayStoreDownloader(final Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.packageManager = context.getPackageManager();
    }

    void start(final DownloadListener listener) {
        this.listener = listener;
        // Registration comes before URL selection because a failed selection calls fail, whose
        // cleanup unregisters this receiver. Unregistering a receiver that was never registered
        // would throw.
        context.registerReceiver(this, downloadCompleteFilter);
        Uri playStoreDownloadUri = selectPlayStoreUri(); // Also checks signatures.
        // Null means fail has already reported the error, so no timeout or download is started.
        if (playStoreDownloadUri == null) {
            return;
        }
        scheduleTimeout();

        String filePath = String.valueOf(context.getApplicationContext().getExternalFilesDir(null));
        // The capacity 41 is exactly the length of the fixed suffix appended after the directory
        // path.
        StringBuilder sb = new StringBuilder(41 + filePath.length());
        sb.append(filePath).append("/dpcsupport_download_cache/play-store.apk");
        apkFile = new File(sb.toString());
        // The cache directory is created so DownloadManager can write the destination file.
        apkFile.getParentFile().mkdirs();

        DownloadManager.Request request =
                new DownloadManager.Request(playStoreDownloadUri)
                        .setDestinationUri(Uri.fromFile(apkFile))
                        .setVisibleInDownloadsUi(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        downloadId = downloadManager.enqueue(request);
        // The runnable reposts itself every 1000 ms until downloadFinished is set. The first
        // report is posted immediately, before any bytes arrive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!downloadFinished) {
                    float progress = queryProgress();
                    listener.onProgress(progress);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Each certificate is checked against the release signature and then the debug signature, and
     * the first match decides the URL. A missing Play Store reports PLAY_STORE_NOT_FOUND; no match
     * reports PLAY_STORE_SIGNATURE_MISMATCH. Both failures return null.
     */
    private Uri selectPlayStoreUri() {
        Signature[] signatures;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending",
                            PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Store was not installed", e);
            fail(AddErrorCode.PLAY_STORE_NOT_FOUND);
            return null;
        }
        for (Signature signature : signatures) {
            if (signature.equals(PlayStoreSignatures.RELEASE_SIGNATURE)) {
                return PLAY_STORE_URL;
            }
            if (signature.equals(PlayStoreSignatures.DEBUG_SIGNATURE)) {
                return DEBUG_PLAY_STORE_URL;
            }
        }
        Log.e("dpcsupport", "No matching Play Store signature found.");
        fail(AddErrorCode.PLAY_STORE_SIGNATURE_MISMATCH);
        return null;
    }

    private void onDownloadChanged(final Long downloadId) {
        // Broadcasts for other downloads are ignored, as are broadcasts that arrive after cleanup
        // has cleared downloadId.
        if (!downloadId.equals(this.downloadId)) {
            return;
        }
        int status;
        int reason;
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(
                    new DownloadManager.Query().setFilterById(this.downloadId));
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Any status other than successful counts as failure; the reason code is only logged.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Log.e("dpcsupport", new StringBuilder(40)
                    .append("Download failed with reason ")
                    .append(reason).append(".").toString());
            fail(AddErrorCode.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }

        FileInputStream stream;
        try {
            // This stream is not closed here; it is passed to the listener through finish.
            stream = new FileInputStream(apkFile);
            Log.i("dpcsupport", "Completed Play Store download.");
        } catch (final IOException e) {
            Log.e("dpcsupport", "Failed to open play store apk", e);
            fail(AddErrorCode.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }
        finish(stream);
    }

    private void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs even after completion, but fail returns early once downloadFinished is set.
                fail(AddErrorCode.PLAY_STORE_DOWNLOAD_TIMEOUT);
            }
        }, DOWNLOAD_TIMEOUT_MILLIS);
    }

    private void cleanup() {
        Log.i("dpcsupport", "Cleanup Play Store download");
        context.unregisterReceiver(this);
        // Remove runs only for an enqueued download, and clearing the id afterwards makes later
        // broadcasts mismatch.
        if (downloadId != null) {
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    private void finish(final InputStream contents) {
        if (downloadFinished) {
            return;
        }
        downloadFinished = true;
        listener.onSuccess(contents);
        cleanup();
    }

    private void fail(final AddErrorCode error) {
        if (downloadFinished) {
            return;
        }

        downloadFinished = true;
        listener.onError(error);
        cleanup();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler, so state is read and changed on the same thread as the poll
                // loop and the timeout.
                onDownloadChanged(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        });
    }

    /**
     * The result is bytes so far divided by the total. For example, 5000000 of 20000000 bytes
     * gives 0.25. A total of zero or less, as when the size is not yet known, gives 0.
     */
    private float queryProgress() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(this.downloadId);

        float value = 0;
        int bytesDownloaded = 0;
        int bytesTotal = 0;

        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            cursor.moveToFirst();
            bytesDownloaded = cursor.getInt(
                    cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (bytesTotal > 0) {
            value = (float) bytesDownloaded / (float) bytesTotal;
        }
        // The clamp keeps a negative ratio from reaching the listener.
        return value >= 0.0f ? value : 0.0f;
    }
}
