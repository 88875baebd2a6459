/*
 * File storage operations on string paths, split into commands that change files and queries that
 * read them; operations that can fail throw FileOperationException. FileDeploymentHandler builds
 * full paths by appending a relative path that starts with a slash to getBaseDirectory().
 */
package com.welririo.client.systemservices.files;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.net.URI;

public interface FileStorage {
	// Commands
    public void extractZipUri(Context appContext, Uri src, String path) throws FileOperationException;
    /**
     * The deployment handler passes true for aAllowOverwrite, after it has refused targets that
     * are existing folders.
     */
    public void copyUriToFile(Context appContext, Uri aSrcUriStr, String aDstFilePath, String aFileName, boolean aAllowOverwrite) throws FileOperationException;
    public boolean createDirectory(String path) throws FileOperationException;
    public boolean deletePath(String path) throws FileOperationException;

    // Queries
	public InputStream openUriStream(URI path) throws FileOperationException;
    public InputStream openFileStream(String path) throws FileOperationException;
    public String getBaseDirectory();
    public boolean isStorageAvailable();
	public boolean canRead(String path);
	public boolean isStorageWritable();
	public boolean exists(String path);
	public long getFileSize(String path) throws FileOperationException;
	public String getFileText(String path) throws FileOperationException;
	public boolean isDirectory(String path);
	public boolean isFile(String path);
    /**
     * The deployment handler compares this result case-insensitively with the checksum stored for
     * the file.
     */
    public String calculateChecksum(Context appContext, Uri path) throws FileOperationException;
    public String calculateChecksumByType(Context context, Uri uri, int type) throws FileOperationException;
    public String getRootPath();

}
