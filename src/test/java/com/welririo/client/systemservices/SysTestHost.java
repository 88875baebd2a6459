package com.welririo.client.systemservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test host for the system services: serves files on 127.0.0.1 and plays the DownloadManager,
 * which Robolectric only records (fetch the requested URL, mark the download successful and
 * broadcast DOWNLOAD_COMPLETE).
 */
public final class SysTestHost {

    private static HttpServer server;

    /** The server lives as long as the test JVM; a path served again gets the new content. */
    private static synchronized HttpServer server(String aPath) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        if (aPath != null) {
            try {
                server.removeContext(aPath);
            } catch (IllegalArgumentException e) {
                // not served yet
            }
        }
        return server;
    }

    public static synchronized String serve(String aPath, byte[] aBody) throws Exception {
        server(aPath).createContext(aPath, exchange -> {
            exchange.sendResponseHeaders(200, aBody.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(aBody);
            }
        });
        return baseUrl() + aPath;
    }

    /** Answers POSTs to aPath with an empty 200 and collects their bodies. */
    public static List<String> record(String aPath) throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        server(aPath).createContext(aPath, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        return bodies;
    }

    public static String baseUrl() throws Exception {
        return "http://127.0.0.1:" + server(null).getAddress().getPort();
    }

    public static void completeDownload(long aDownloadId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(aDownloadId);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        File file = File.createTempFile("download", ".bin", context.getCacheDir());
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setDestinationUri(Uri.fromFile(file));
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, aDownloadId));
    }

    public static void failDownload(long aDownloadId) {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(aDownloadId);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_FAILED);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, aDownloadId));
    }

    public static void broadcast(Intent aIntent) {
        RuntimeEnvironment.getApplication().sendBroadcast(aIntent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String sha1(byte[] aData) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(aData)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
