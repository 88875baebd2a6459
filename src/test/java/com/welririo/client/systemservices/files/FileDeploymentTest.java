package com.welririo.client.systemservices.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;

import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.client.engine.database.ConfigStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.systemservices.SysTestHost;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.Constants.OperationStatus;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File deployment from the server: download (DOWNLOAD_COMPLETE reaches FileListener, registered
 * by ARMDeviceAdminService), checksum, copy or unzip under external storage, undeployment.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDeploymentTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildService(ARMDeviceAdminService.class).create();
    }

    private static DownloadFileRecord record(long aDeploymentId) {
        ConfigStore store = DatabaseFactory.createFileDeploymentDatabase(RuntimeEnvironment.getApplication());
        try {
            return store.getByKey(aDeploymentId);
        } finally {
            store.close();
        }
    }

    private static File deployed(String aRelativePath) {
        return new File(ServiceLocator.getFileStore().getBaseDirectory() + aRelativePath);
    }

    @Test
    public void deploysFileWithItsChecksumAndUndeploysIt() throws Exception {
        byte[] body = "hello".getBytes();
        String url = SysTestHost.serve("/hello.txt", body);
        ServiceLocator.getFileDeployer().installFile("hello.txt", "docs", 21L, url, SysTestHost.sha1(body), "guid-21", body.length, false);

        SysTestHost.completeDownload(record(21L).getDownloadId());
        CoreTestSupport.await(() -> record(21L).getStatus() == OperationStatus.COMPLETED);
        assertArrayEquals(body, Files.readAllBytes(deployed("/docs/hello.txt").toPath()));

        ServiceLocator.getFileDeployer().uninstallFile("hello.txt", "docs", 22L, url, "guid-21", false);
        assertFalse(deployed("/docs/hello.txt").exists());
        assertEquals(OperationStatus.COMPLETED, record(22L).getStatus());
    }

    @Test
    public void extractsArchiveIntoTheTargetFolder() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write("zipped".getBytes());
            out.closeEntry();
        }
        String url = SysTestHost.serve("/pack.zip", zip.toByteArray());
        ServiceLocator.getFileDeployer().installFile("pack.zip", "pack", 23L, url, null, "guid-23", zip.size(), true);

        SysTestHost.completeDownload(record(23L).getDownloadId());
        CoreTestSupport.await(() -> record(23L).getStatus() == OperationStatus.COMPLETED);
        assertArrayEquals("zipped".getBytes(), Files.readAllBytes(deployed("/pack/inside.txt").toPath()));
    }

    @Test
    public void wrongChecksumOrFailedDownloadFailsTheDeployment() throws Exception {
        String url = SysTestHost.serve("/bad.txt", "tampered".getBytes());
        ServiceLocator.getFileDeployer().installFile("bad.txt", "docs", 24L, url, SysTestHost.sha1("original".getBytes()), "guid-24", 8, false);
        SysTestHost.completeDownload(record(24L).getDownloadId());
        CoreTestSupport.await(() -> record(24L).getStatus() == OperationStatus.FAILED);
        assertEquals(Integer.valueOf(6), record(24L).getErrorCode());
        assertFalse(deployed("/docs/bad.txt").exists());

        ServiceLocator.getFileDeployer().installFile("lost.txt", "docs", 25L, url, null, "guid-25", 8, false);
        SysTestHost.failDownload(record(25L).getDownloadId());
        CoreTestSupport.await(() -> record(25L).getStatus() == OperationStatus.FAILED);
        assertEquals(Integer.valueOf(4), record(25L).getErrorCode());

        // a download that failed while the client was not running is found at the next start
        ServiceLocator.getFileDeployer().installFile("missed.txt", "docs", 26L, url, null, "guid-26", 8, false);
        DownloadManager.Request request = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequest(record(26L).getDownloadId());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_FAILED);
        ServiceLocator.getFileDeployer().processIncompleteDeployments();
        assertEquals(OperationStatus.FAILED, record(26L).getStatus());
    }
}
