/*
 * Gives file-system access on Android: it validates paths, opens and creates files, tests state,
 * copies content URIs to files, extracts ZIP archives and computes SHA-1 checksums. Each
 * path-taking public method first runs validatePaths, then builds a java.io.File and either
 * answers from it or delegates to the private File-based openFile/createFile helpers. Low-level
 * failures are logged and rethrown as FileOperationException with a FileErrorCode, while empty
 * arguments raise IllegalArgumentException instead. Checksums of local files and of content URIs
 * share digestStream and differ only in how the stream is opened and how the 20-byte digest is
 * encoded. The class holds no per-instance state, so its calls need no fixed order.
 */
package com.welririo.client.systemservices.files;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.spongycastle.util.encoders.Hex;

import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Only FileStorage implementation shown; the package-private constructor limits creation to this
 * package.
 */
class FileManager implements FileStorage {

    /**
     * Log tag passed with every ArmLogger call below.
     */
    private static final String TAG = "ARMFileManager";

    FileManager() {
    }

    @Override
    public InputStream openUriStream(URI uri) throws FileOperationException {
        // A URI is only accepted in a form java.io.File can take, an absolute hierarchical file:
        // URI; other forms fail in the File constructor.
        return openFile(uri);
    }

    @Override
    public InputStream openFileStream(String absolutePath) throws FileOperationException {
        return openFile(absolutePath);
    }

    public FileInputStream openFile(String aPath) throws FileOperationException {
        // An empty or null path fails here with IllegalArgumentException before any disk access.
        validatePaths(aPath);
        File lSrcFile = new File(aPath);
        return openFile(lSrcFile);
    }

    public FileInputStream openFile(URI uri) throws FileOperationException {
        if (uri == null) {
            ArmLogger.error(TAG, "Path argument can't be empty");
            throw new IllegalArgumentException("Path argument can't be empty");
        }
        // java.io.File throws IllegalArgumentException for a non-file scheme or a URI with
        // authority, query or fragment, so those never reach the open step.
        File lSrcFile = new File(uri);
        return openFile(lSrcFile);
    }

    /**
     * The JDK reports both a missing file and an unreadable one as FileNotFoundException, so both
     * map to SOURCE_DOESNT_EXIST.
     */
    private FileInputStream openFile(File aSrcFile) throws FileOperationException {
        try {
            return new FileInputStream(aSrcFile);
        } catch (FileNotFoundException e) {
            ArmLogger.warn(TAG, "File not found, source=" + aSrcFile.getAbsolutePath());
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_DOESNT_EXIST);
        }
    }

    public FileOutputStream createFile(String aPath) throws FileOperationException {
        validatePaths(aPath);
        File lFile = new File(aPath);
        return createFile(lFile);
    }

    /**
     * Opening truncates an existing file or creates a new one; parent directories must already
     * exist.
     */
    private FileOutputStream createFile(File aFile) throws FileOperationException {
        try {
            return new FileOutputStream(aFile);
        } catch (FileNotFoundException fnfe) {
            ArmLogger.warn(TAG, "File unwritable, target=" + aFile.getAbsolutePath());
            throw new FileOperationException(FileOperationException.FileErrorCode.DESTINATION_UNWRITABLE);
        }
    }

    @Override
    public String getRootPath() {
        // Internal data directory, unlike getBaseDirectory, which points at external storage.
        return Environment.getDataDirectory().getAbsolutePath();
    }
    @Override
    public String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public boolean isStorageAvailable() {
        // True for read-only media too, so this does not imply writes will work; use
        // isStorageWritable for that.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean canRead(String aPath) {
        validatePaths(aPath);
        File lSrcFile = new File(aPath);
        // exists() is checked first so a missing path gives false rather than depending on canRead
        // alone.
        return lSrcFile.exists() && lSrcFile.canRead();
    }

    @Override
    public boolean exists(String aPath) {
        validatePaths(aPath);
        return new File(aPath).exists();
    }

    @Override
    public boolean deletePath(String aPath) throws FileOperationException {
        // Empty paths throw IllegalArgumentException, not FileOperationException.
        validatePaths(aPath);
        File lTarget = new File(aPath);
        boolean lDeletionResult = false;
        // A missing path returns false without error, a deleted file returns true, and a directory
        // or failed delete throws, so the caller never sees false for a failed deletion.
        if (lTarget.exists()) {
            if (!lTarget.isFile()) {
                throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_NOT_FILE);
            }
            lDeletionResult = lTarget.delete();
            if (!lDeletionResult) {
                throw new FileOperationException(FileOperationException.FileErrorCode.DELETION_FAILED);
            }
        }
        return lDeletionResult;
    }

    /**
     * Copies content-resolver data to a file path, where an existing directory target makes the
     * file go under aScopeId inside it.
     */
    @Override
    public void copyUriToFile(Context aContext, Uri aSourceURI,
                              String aTarget, String aScopeId,
                              boolean aOverwriteIfExists) throws FileOperationException {
        if (aContext == null) {
            ArmLogger.error(TAG, "Context can't be empty");
            throw new IllegalArgumentException("Context can't be empty");
        }
        if (aSourceURI == null) {
            ArmLogger.error(TAG, "Source URI can't be empty");
            throw new IllegalArgumentException("Source URI can't be empty");
        }
        validatePaths(aTarget);
        InputStream lSourceInputStream = null;
        OutputStream lTargetOutputStream = null;
        try {
            // Opened before the target is inspected, so an unreadable source fails first and the
            // target is left untouched.
            lSourceInputStream = aContext.getContentResolver().openInputStream(aSourceURI);
            if (lSourceInputStream != null) {
                File lTargetFile = new File(aTarget);
                if (lTargetFile.exists()) {
                    if (lTargetFile.isDirectory()) {
                        // For example aTarget "/sdcard/dl" and aScopeId "a.bin" give
                        // "/sdcard/dl/a.bin".
                        lTargetFile = new File(aTarget + File.separator + aScopeId);
                        if (lTargetFile.exists() && lTargetFile.isDirectory()) {
                            throw new FileOperationException(FileOperationException.FileErrorCode.DESTINATION_UNWRITABLE);
                        }
                    }
                    // An existing non-file, or an existing file without aOverwriteIfExists, ends
                    // the call quietly with nothing copied and no exception.
                    if (lTargetFile.exists() && (!lTargetFile.isFile() || !aOverwriteIfExists)) {
                        return;
                    }
                } else {
                    // Missing parent directories are created, so a fresh nested target path works
                    // in one call.
                    File lTargetDirectory = lTargetFile.getParentFile();
                    if (!lTargetDirectory.exists() && !lTargetDirectory.mkdirs()) {
                        throw new FileOperationException(FileOperationException.FileErrorCode.DIRECTORY_CREATION_FAILED);
                    }
                }
                lTargetOutputStream = createFile(lTargetFile);
                copyStream(lSourceInputStream, lTargetOutputStream);
            } else {
                throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_UNREADABLE);
            }
        } catch (FileNotFoundException fnfe) {
            ArmLogger.warn(TAG, "Error while copying, source URI=" + aSourceURI + " not found" + fnfe);
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_UNREADABLE);
        } catch (IOException ioe) {
            ArmLogger.warn(TAG, "Error while copying, source URI=" + aSourceURI + ", target=" + aTarget + "exception:"+ioe);
            throw new FileOperationException(FileOperationException.FileErrorCode.OTHER_IO_ERROR);
        } finally {
            // Both streams are closed on every exit, including the silent early return above.
            Utils.closeQuietly(lSourceInputStream);
            Utils.closeQuietly(lTargetOutputStream);
        }
    }

    private void copyStream(InputStream aSourceInputStream,
                            OutputStream aTargetOutputStream) throws IOException {
        // Copies in 1024-byte chunks; a 2500-byte source is written as 1024, 1024 and 452 bytes.
        byte[] lBuffer = new byte[1024];
        int lRead;
        // The loop ends at end of stream, when read returns -1.
        while ((lRead = aSourceInputStream.read(lBuffer)) > 0) {
            aTargetOutputStream.write(lBuffer, 0, lRead);
        }
    }
    @Override
    public boolean createDirectory(String aPath) throws FileOperationException {
        validatePaths(aPath);
        boolean lCreationResult = false;
        File lTargetFile = new File(aPath);
        // Returns false when the directory already exists, true only when this call created it,
        // and throws if a file sits at the path.
        if (lTargetFile.exists() && !lTargetFile.isDirectory()) {
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_NOT_DIRECTORY);
        } else if (!lTargetFile.exists()) {
            lCreationResult = lTargetFile.mkdirs();
            if (!lCreationResult) {
                throw new FileOperationException(FileOperationException.FileErrorCode.DIRECTORY_CREATION_FAILED);
            }
        }
        return lCreationResult;
    }

    @Override
    public boolean isDirectory(String aPath) {
        validatePaths(aPath);
        return new File(aPath).isDirectory();
    }

    @Override
    public boolean isFile(String aPath) {
        validatePaths(aPath);
        return new File(aPath).isFile();
    }

    @Override
    public long getFileSize(String aPath) throws FileOperationException {
        validatePaths(aPath);
        File lFile = new File(aPath);
        // Existence is checked before type so a missing path reports SOURCE_DOESNT_EXIST rather
        // than SOURCE_NOT_FILE.
        if (!lFile.exists()) {
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_DOESNT_EXIST);
        }
        if (!lFile.isFile()) {
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_NOT_FILE);
        }
        return lFile.length();
    }

    @Override
    public void extractZipUri(Context aContext, Uri aSourceZipFile, String aTargetDirectory) throws FileOperationException {

        ZipInputStream lZipStream = null;
        ArmLogger.debug(TAG, "extractZipURI(), aSourceZipFile=" + aSourceZipFile + ", aTargetDirectory=" + aTargetDirectory);

        try {
            // A missing URI throws FileNotFoundException, an IOException, so it ends up as
            // OTHER_IO_ERROR below.
            InputStream lInputStream = aContext.getContentResolver().openInputStream(aSourceZipFile);
            lZipStream = new ZipInputStream(new BufferedInputStream(lInputStream));

            ZipEntry lZEntry;
            byte[] lBuffer = new byte[1024];

            // create output directory as it might not exist
            File lTarget = new File(aTargetDirectory);
            if (!lTarget.exists()) {
                lTarget.mkdirs();
            }
            // The trailing separator stops a sibling such as "/data/outx" from matching a target
            // "/data/out".
            String lCanonicalTarget = lTarget.getCanonicalPath() + File.separator;

            while ((lZEntry = lZipStream.getNextEntry()) != null) {
                String lZEntryName = lZEntry.getName();
                // Entry names are appended to aTargetDirectory with no separator added, so the
                // directory must end with one; entry "../x" resolves outside the target and aborts
                // the whole extraction as OTHER_IO_ERROR, leaving earlier entries on disk.
                if (!new File(aTargetDirectory + lZEntryName).getCanonicalPath().startsWith(lCanonicalTarget)) {
                    throw new IOException("ZIP entry outside target directory: " + lZEntryName);
                }
                if (!lZEntry.isDirectory()) {

                    // Parent folders must already exist, which holds when the archive lists
                    // directory entries before their files.
                    FileOutputStream lFileOutputStream = createFile(aTargetDirectory + lZEntryName);

                    try {
                        int lByteCount;
                        // ZipInputStream returns -1 at the end of the current entry, not the
                        // archive, and the buffer is reused across entries.
                        while ((lByteCount = lZipStream.read(lBuffer)) != -1) {
                            lFileOutputStream.write(lBuffer, 0, lByteCount);
                        }
                    } finally {
                        lFileOutputStream.close();
                    }
                } else {
                    // directory entry: create the directory
                    new File(aTargetDirectory + lZEntryName).mkdirs();
                }
                // Moves past any unread bytes so getNextEntry starts at the next header.
                lZipStream.closeEntry();
            }


        } catch (IOException ex) {
            ArmLogger.warn(TAG, ex, "Failed to extract ZIP archive");
            throw new FileOperationException(FileOperationException.FileErrorCode.OTHER_IO_ERROR, "Failed to extract ZIP archive");
        } finally {
            Utils.closeQuietly(lZipStream);
        }
    }

    @Override
    public String getFileText(String aPath) throws FileOperationException {
        // Returns the file's SHA-1 as 40 lowercase hex characters, not its contents.
        return Hex.toHexString(computeFileSha1(aPath));
    }

    private byte[] computeFileSha1(String aPath) throws FileOperationException {
        validatePaths(aPath);

        File lSrcFile = new File(aPath);
        // These checks make a missing path or directory report a specific code instead of the
        // generic one from openFile.
        if (!lSrcFile.exists()) {
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_DOESNT_EXIST);
        }
        if (!lSrcFile.isFile()) {
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_NOT_FILE);
        }
        FileInputStream lIs = null;
        try {
            try {
                lIs = openFile(aPath);
                return digestStream(lIs);
            } catch (RuntimeException ex) {
                ArmLogger.error(TAG, ex, "Failed to calculate SHA1 checksum");
                throw new FileOperationException(FileOperationException.FileErrorCode.OTHER_IO_ERROR);
            }
        } finally {
            Utils.closeQuietly(lIs);
        }
    }

    @Override
    public String calculateChecksumByType(Context aContext, Uri aSourceFile, int base64_format_flags)  throws FileOperationException{
        // The same 20-byte digest encoded as Base64; with padding that is 28 characters, and
        // Base64.DEFAULT also appends a newline, which Base64.NO_WRAP omits.
        return Base64.encodeToString(computeUriSha1(aContext, aSourceFile),base64_format_flags);
    }

    @Override
    public String calculateChecksum(Context aContext,
                                    Uri aSourceFile) throws FileOperationException {
        // Same digest as calculateChecksumByType, but as 40 hex characters.
        return Hex.toHexString(computeUriSha1(aContext, aSourceFile));
    }

    private byte[] computeUriSha1(Context aContext, Uri aSourceFile) throws FileOperationException {
        if (aContext == null) {
            ArmLogger.error(TAG, "Context can't be empty");
            throw new IllegalArgumentException("Context can't be empty");
        }
        if (aSourceFile == null) {
            ArmLogger.error(TAG, "Source URI can't be empty");
            throw new IllegalArgumentException("Source URI can't be empty");
        }
        InputStream lSourceInputStream = null;
        try {
            // Reads through the content resolver, so content: and file: URIs both work here,
            // unlike openFile(URI).
            lSourceInputStream = aContext.getContentResolver().openInputStream(aSourceFile);
            return digestStream(lSourceInputStream);
        } catch (FileNotFoundException e) {
            ArmLogger.warn(TAG, e, "Source does not exist");
            throw new FileOperationException(FileOperationException.FileErrorCode.SOURCE_DOESNT_EXIST);
        } catch (RuntimeException e) {
            ArmLogger.error(TAG, e, "Failed to calcualte SHA1 checksum");
            throw new FileOperationException(FileOperationException.FileErrorCode.OTHER_IO_ERROR);
        } finally {
            Utils.closeQuietly(lSourceInputStream);
        }
    }

    private byte[] digestStream(InputStream aTargetStream) throws FileOperationException {
        DigestInputStream lDis = null;
        try {
            // The digest is updated as bytes pass through, so reading to the end is all the
            // hashing needs.
            lDis = new DigestInputStream(aTargetStream, MessageDigest.getInstance("SHA-1"));
            byte[] lByteBuffer = new byte[1024];
            while (lDis.read(lByteBuffer, 0, lByteBuffer.length) >= 0) ;
            MessageDigest lMessageDigest = lDis.getMessageDigest();
            return lMessageDigest.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            ArmLogger.error(TAG, e, "Failed to calculate SHA1 checksum");
            throw new FileOperationException(FileOperationException.FileErrorCode.OTHER_IO_ERROR);
        } finally {
            // Closing the digest stream also closes the stream passed in.
            Utils.closeQuietly(lDis);
        }
    }

  	/**
  	 * Rejects a null or empty array and any null or zero-length element, all with
  	 * IllegalArgumentException.
  	 */
  	private void validatePaths(String... aPathArray) {
        if (aPathArray == null || aPathArray.length == 0) {
            ArmLogger.error(TAG, "Path argument can't be empty");
            throw new IllegalArgumentException("Path argument can't be empty");
        }
        for (String lPath : aPathArray) {
            if (TextUtils.isEmpty(lPath)) {
                ArmLogger.error(TAG, "Path argument can't be empty");
                throw new IllegalArgumentException("Path argument can't be empty");
            }
        }
    }
}
