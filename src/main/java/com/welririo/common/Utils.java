package com.welririo.common;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AuthenticatorInstaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welririo.common.log.ArmLogger;
import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.engine.job.InitialQueryJob;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.location.NmeaFix;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.client.systemservices.wifi.WifiOperations;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.util.PrivateKeyInfoFactory;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public final class Utils {

    private final static String TAG = "Utils";
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    private static final char[] specialChars = new char[] {'!', '"', '#', '$', '%', '&'};

    /**
     * @param aImei An IMEI string, possibly with spaces, or null.
     * @return A normalized string for the IMEI.
     */
    public static String normalizeImei(String aImei) {
        if (aImei == null || aImei.equals("012345678912345")) {
            return null;
        }
        return aImei.replace(" ", "");
    }

    /**
     * Determines whether the specified service is running.
     * @param aContext A non-null {@link Context} object.
     * @param aServiceClass A non-null {@link Class} object.
     * @return true if the service is running, otherwise false.
     */
    public static boolean isServiceRunning(Context aContext, Class<?> aServiceClass) {
        ActivityManager manager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (aServiceClass.getName().equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }

        ArmLogger.debug(TAG, "isServiceRunning(), result=" + result);
        return result;
    }

    /**
     * Ensures that the service runs in the foreground if it's not already running.
     * @param aContext A non-null {@link Context} object.
     */
    @SuppressLint("NewApi")
    public static void ensureServiceRunning(Context aContext) {
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.OREO) && Constants.ManagementMode.NORMAL.equals(Utils.getOwnerType(aContext))) {
            if (!isServiceRunning(aContext, ARMDeviceAdminService.class)) {
                ArmLogger.debug(TAG, "ensureServiceRunning(), API level is at least 26 and service is not running, starting foreground service");
                Intent intent = new Intent(aContext, ARMDeviceAdminService.class);
                aContext.startForegroundService(intent);
                return;
            }
        }

        ArmLogger.debug(TAG, "ensureServiceRunning(), API level is lower than 26 or profile/device owner or service is already running, ignoring");
    }

    /**
     * Computes a string representation of the digest (SHA1) of the given data.
     *
     * @param aData A non-null byte array containing the data to digest.
     * @param aResultLength The length of the result string. Must be between 0 and 40.
     * @return A string representation of the digest, or null if SHA1 is not available.
     */
    public static String sha1Hex(byte[] aData, int aResultLength) {
        if (aResultLength > 40) {
            throw new IllegalArgumentException("aResultLength can't be more than SHA1 maximum length");
        }
        if (aResultLength < 0) {
            throw new IllegalArgumentException("aResultLength can't be less than zero");
        }

        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(aData, 0, aData.length);
            result = toHex(md.digest(), (aResultLength + 1) / 2).substring(0, aResultLength);
        }
        catch (NoSuchAlgorithmException e) {
            result = null;
            ArmLogger.error(TAG, "SHA1 is not available");
            ArmLogger.error(TAG, e);
        }
        return result;
    }

    /**
     * Computes the security code the user types to lift kiosk mode or restrictions: the first
     * characters of the SHA1 digest of the client GUID.
     *
     * @param aGuid A non-null client GUID.
     * @param aLength The length of the code. Must be between 0 and 40.
     * @return The security code, or null if SHA1 is not available.
     */
    public static String generateSecurityCode(String aGuid, int aLength) {
        return sha1Hex(aGuid.getBytes(), aLength);
    }

    /**
     * Converts an array of bytes to hexadecimal representation.
     *
     * @param aBytes A non-null array of bytes.
     * @param aLength the number of bytes in the array to convert.
     * @return A non-null string of hexadecimal digits.
     */
    private static String toHex(byte[] aBytes, int aLength) {
        if (aBytes == null) {
            ArmLogger.error(TAG, "Cannot convert null to hex");
            throw new IllegalArgumentException("Cannot convert null to hex");
        }
        if (aBytes.length < aLength) {
            ArmLogger.error(TAG, "Result length can't be more than the length of the array");
            throw new IllegalArgumentException("Result length can't be more than the length of the array");
        }

        StringBuilder sb = new StringBuilder(aBytes.length * 2);
        for (int i = 0; i < aLength; i++) {
            sb.append(hexDigits[(aBytes[i] >> 4) & 0xF]);
            sb.append(hexDigits[aBytes[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Splits the given amount of milliseconds into days, hours, minutes and seconds.
     *
     * @param aMilliseconds A positive long value.
     * @return An array with the values in the order days, hours, minutes and seconds.
     */
    public static int[] splitDuration(long aMilliseconds) {
        int[] result = new int[4];

        if (aMilliseconds <= 0) {
            result[0] = 0;
            result[0] = 0;
            return result;
        }

        result[0] = (int) (aMilliseconds / 86400000L);
        aMilliseconds = aMilliseconds % 86400000L;

        result[1] = (int) (aMilliseconds / 3600000L);
        aMilliseconds = aMilliseconds % 3600000L;

        result[2] = (int) (aMilliseconds / 60000L);
        aMilliseconds = aMilliseconds % 60000L;

        result[3] = (int) (aMilliseconds / 1000L);

        return result;
    }

    /**
     * Resolves the version name of this application.
     *
     * @param aContext A non-null {@link android.content.Context} instance.
     * @return Version name specified in the manifest file or an empty string if none.
     */
    public static String getVersionName(Context aContext) {
        String result;

        try {
            PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
            result = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            ArmLogger.error(TAG, e);
            result = "";
        }

        return result;
    }

    /**
     * @param aContext A non-null {@link android.content.Context} instance.
     * @return Version code specified in the manifest file or 0 if none.
     */
    public static int getVersionCode(Context aContext) {
        int result;

        try {
            PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
            result = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            ArmLogger.error(TAG, e);
            result = 0;
        }

        return result;
    }

    public static String orDefault(String aString, String aDefault) {
        if (TextUtils.isEmpty(aString)) {
            return aDefault;
        }

        return aString;
    }

    public static void setBit(BitSet aBitSet, int aPosition, boolean aValue) {
        if (aValue) {
            aBitSet.set(aPosition);
        }
        else {
            aBitSet.clear(aPosition);
        }
    }

    /**
     * Converts a list to a string separated by commas. Null values are represented as "null".
     *
     * @param aList a list.
     * @return a non-null string.
     */
    public static String listToString(List<?> aList) {
        StringBuilder sb = new StringBuilder();

        if (aList == null) {
            sb.append("null");
        }
        else {
            for (Object o : aList) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(o == null ? "null" : o.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Checks if the given string is Base64 encoded.
     *
     * @param aPossibleBase64String A non-null string.
     * @return true if the string is Base64, otherwise false.
     */
    public static boolean isBase64(String aPossibleBase64String) {
        return Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$").matcher(aPossibleBase64String).matches();
    }

    /**
     * Checks if an application is installed on the device.
     *
     * @param aContext a {@link android.content.Context} instance
     * @param aPackage a non-null package name
     * @return true if the package is installed, otherwise false.
     */
    public static boolean isApplicationInstalled(Context aContext, String aPackage) {
        boolean installed;
        try {
            aContext.getPackageManager().getPackageInfo(aPackage, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        ArmLogger.debug(TAG, "isApplicationInstalled(), aPackage=" + aPackage + ", result: " + installed);
        return installed;
    }

    /**
     * Decrypts the given data with the given AES key.
     *
     * @param aKey an AES key
     * @param aData raw data to decrypt
     * @return when the decryption was successful, the decrypted data a byte array;
     * null when it was not
     */
    public static byte[] decryptAes(byte[] aKey, byte[] aData) {
        byte[] result;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(aKey, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            result = cipher.doFinal(aData);
        } catch (
            NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException e) {
            ArmLogger.warn(TAG, e, "decryptAes(), decryption failed");
            result = null;
        }
        return result;
    }

    /**
     * Rounds the given value to specified decimal places using half-up rounding.
     *
     * @param aValue The value to round.
     * @param aDecimals The number of decimals to round to.
     * @return A rounded value.
     */
    public static double roundTo(double aValue, int aDecimals) {
        if (aDecimals < 0) {
            throw new IllegalArgumentException("aDecimals can't have a negative value");
        }

        return BigDecimal.valueOf(aValue).setScale(aDecimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Converts DPI to string representations.
     *
     * @param aDPI DPI.
     * @return Value of the DPI, followed by styled output of the density.
     */
    public static String getDensityLabel(int aDPI) {
        String result = String.valueOf(aDPI);

        switch (aDPI) {
            case 120:
                result += " (ldpi)";
                break;
            case 160:
                result += " (mdpi)";
                break;
            case 213:
                result += " (tvdpi)";
                break;
            case 240:
                result += " (hdpi)";
                break;
            case 320:
                result += " (xhdpi)";
                break;
            case 480:
                result += " (xxhdpi)";
                break;
            case 640:
                result += " (xxxhdpi)";
                break;
            default:
                ArmLogger.warn(TAG, "dpiToDensity(), non standard screen density: " + aDPI);
                break;
        }

        return result;
    }

    /**
     * Converts DP to PX.
     *
     * @param aDP Value in DP.
     * @return Value in PX.
     */
    public static int dpToPx(Context context, int aDP) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(aDP * displayMetrics.density);
    }

    /**
     * Closes stream quietly (no exceptions).
     *
     * @param aStream Stream to be closed.
     */
    public static void closeQuietly(Closeable aStream) {
        if (aStream != null) {
            try {
                aStream.close();
            } catch (IOException e) {
                ArmLogger.warn(TAG, e, "Failed to close stream");
            }
        }
    }

    /**
     * The scheme and host come from the system property "com.welririo.gateway" (default https://gateway.example).
     *
     * @return the gateway URL to use for discovery service
     */
    public static String getDiscoveryUrl() {
        return System.getProperty("com.welririo.gateway", "https://gateway.example") + "/DiscoveryService/android.ashx";
    }

    /**
     * Gets the gateway URL built from the client settings.
     *
     * @return the gateway URL
     */
    public static String getGatewayUrl() {
        return System.getProperty("com.welririo.gateway", "https://gateway.example") + "/" + ServiceLocator.getSettings().getServerGuid() + "/android.ashx";
    }

    /**
     * Gets the public key of the device's RSA key pair in PEM format, generating the key pair first if none is stored.
     *
     * @return the public key in PEM format, or null if an error occurred.
     */
    public static String getPublicKeyPem() {
        SettingsStore settings = ServiceLocator.getSettings();
        if (settings.getRsaPublicKey() == null) {
            if (!generateRsaKeyPair(settings.edit())) {
                return null;
            }
        }

        String result = null;
        StringWriter sw = new StringWriter();
        PemWriter pemWriter = new PemWriter(sw);
        try {
            pemWriter.writeObject(new PemObject("PUBLIC KEY", settings.getRsaPublicKey()));
            pemWriter.flush();
            result = sw.toString();
        } catch (IOException e) {
            ArmLogger.warn(TAG, "Failed to get public key in PEM format");
        }

        Utils.closeQuietly(pemWriter);

        return result;
    }

    private static boolean generateRsaKeyPair(SettingsStore.Editor settings) {
        RSAKeyPairGenerator keyPairGen = new RSAKeyPairGenerator();
        try {
            keyPairGen.init(new RSAKeyGenerationParameters(new BigInteger("10001", 16),
              SecureRandom.getInstance("SHA1PRNG"), 2048, 80));
            AsymmetricCipherKeyPair keyPair = keyPairGen.generateKeyPair();

            byte[] privateKeyBytes = PrivateKeyInfoFactory.createPrivateKeyInfo(keyPair.getPrivate()).getEncoded();
            byte[] publicKeyBytes = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()).getEncoded();

            settings.putRsaPrivateKey(privateKeyBytes).putRsaPublicKey(publicKeyBytes).apply();
            return true;
        } catch (NoSuchAlgorithmException e) {
            ArmLogger.warn(TAG, e, "Could not create RSA key pair");
        } catch (IOException e) {
            ArmLogger.warn(TAG, e, "Could not store new RSA key pair");
        }

        return false;
    }

    /**
     * Reads an input stream to a string.
     *
     * @param stream the stream to read from.
     * @return the content of the stream, or NULL if there was an error.
     */
    public static String readStreamAsString(InputStream stream) {
        String string = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            string = new String(baos.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            ArmLogger.warn(TAG, ex, "Failed to read stream contents");
        }

        return string;
    }

    /**
     * Compresses the given string to a byte array using the GZIP algorithm.
     *
     * @param source the source string.
     * @return the compressed data in a byte array, or NULL if compression failed.
     */
    public static byte[] gzipCompress(String source) {
        byte[] result = null;
        if (source != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream zipper = new GZIPOutputStream(baos);
                zipper.write(source.getBytes());
                Utils.closeQuietly(zipper);
                result = baos.toByteArray();
                Utils.closeQuietly(baos);
            } catch (IOException ex) {
                ArmLogger.warn(TAG, ex, "Failed to compress source string");
            }
        }
        return result;
    }

    /**
     * Returns the device identifier for use in various requests.
     *
     * @param context a {@link android.content.Context} instance.
     * @return the IMEI if available, otherwise the WiFi MAC address.
     */
    public static String getDeviceIdentifier(Context context) {
        String deviceId = Utils.readImei(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Utils.getWifiMacAddress(context);
        }
        return deviceId;
    }

    public static boolean isGenericBuild() {
        return Build.BRAND.equalsIgnoreCase("generic");
    }

    public static String randomLowercaseLetter() {
        char randomLowercaseLetter = (char) (new SecureRandom().nextInt(26) + 'a');
        return String.valueOf(randomLowercaseLetter);
    }

    public static byte[] generateRandomBytes() {
        byte[] randomBytes = null;

        try {
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            randomBytes = secureRandom.generateSeed(32);
        } catch (NoSuchAlgorithmException e) {
            ArmLogger.warn(TAG, e, "Failed to generate random password token");
        }

        return randomBytes;
    }

    public static String randomUppercaseLetter() {
        char randomUppercaseLetter = (char) (new SecureRandom().nextInt(26) + 'A');
        return String.valueOf(randomUppercaseLetter);
    }

    public static String randomDigit() {
        return String.valueOf((new SecureRandom()).nextInt(10));
    }

    public static String randomSpecialChar() {
        SecureRandom random = new SecureRandom();
        String randomSpecialChar = String.valueOf(specialChars[random.nextInt(specialChars.length)]);
        return randomSpecialChar;
    }

    /**
     * Reads IMEI from one of the following sources:
     * <ol>
     *  <li>Client internal settings
     *  <li>Phone state
     * </ol>
     * @param context the {@link android.content.Context} instance.
     * @return the IMEI or NULL if not found.
     */
    public static String readImei(Context context) {
        final SettingsStore settings = ServiceLocator.getSettings();
        String imei = settings.getImei();

        if (TextUtils.isEmpty(imei)) {
            TelephonyManager mTelephony = null;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephony != null) {
                imei = Utils.normalizeImei(mTelephony.getDeviceId());
                if (!TextUtils.isEmpty(imei)) {
                    settings.edit().putImei(imei).apply();
                }
            }
        }

        return imei;
    }

    /**
     * Gets the WiFi MAC address.
     *
     * @return the WiFi MAC address, or null if it could not be collected.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static String getWifiMacAddress(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String macAddress;
        // As device owner on Nougat and later, the address is read through the device policy API
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.NOUGAT)
            && (devicePolicyManager != null)
            && devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
            macAddress = devicePolicyManager.getWifiMacAddress(AdminReceiver.getAdminComponent(context));
        } else {
            WifiOperations wifiOperations = ServiceLocator.getWifiOperations();

            boolean hotspotEnabled = false;
            try {
                hotspotEnabled = wifiOperations.isHotspotEnabled();
            } catch (WifiException e) {
                ArmLogger.warn(TAG, "Could not retrieve WiFi hotspot status");
            }

            if (hotspotEnabled) {
                ArmLogger.info(TAG, "WiFi hostpot is enabled, skipping MAC collection");
                macAddress = null;
            } else {
                macAddress = wifiOperations.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * Reads the Android ID.
     *
     * @param context a non-null {@link Context} object.
     * @return the Android ID.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Wakes up the client to query the server, if the client is configured.
     */
    public static void wakeUpClient() {
        ArmLogger.debug(TAG, "Waking up the client to query server");
        SettingsStore settings = ServiceLocator.getSettings();
        if (settings.hasSettings()) {
            InitialQueryJob.scheduleJob(true, false);
        } else {
            ArmLogger.debug(TAG, "Cannot wake up client, the client is not configured (unenrolled?)");
        }
    }

    /**
     * Wakes up the client to sync inventory and location and to query the server, if the client is configured.
     */
    public static void syncClient() {
        ArmLogger.debug(TAG, "Waking up the client to sync inventory and location, and query server");
        SettingsStore settings = ServiceLocator.getSettings();
        if (settings.hasSettings()) {
            ServiceLocator.getLocationTracker().requestLocationUpdate();
            InitialQueryJob.scheduleJob(true, true);
        } else {
            ArmLogger.debug(TAG, "Cannot sync client, the client is not configured (unenrolled?)");
        }
    }

    /**
     * Determines whether the device is roaming on a mobile network.
     *
     * @param context the current context
     * @return true if the active network is a mobile network and the device is roaming, otherwise false.
     */
    public static boolean isRoamingOnMobile(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        ArmLogger.debug(TAG, "Device is currently connected to a network: " + (networkInfo != null && networkInfo.isConnected()));
        boolean result = false;
        if (networkInfo != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean isRoaming = telephonyManager.isNetworkRoaming();
            boolean isMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

            ArmLogger.debug(TAG, "Current network type is mobile: " + isMobile + ", current network is roaming: " + isRoaming);

            result = isMobile && isRoaming;
        }
        return result;
    }

    /**
     * Blocks the caller thread for the given duration.
     *
     * @param seconds sleep time in seconds.
     */
    public static void sleepSeconds(int seconds) {
        ArmLogger.debug(TAG, "sleep(), aSeconds=" + seconds);

        int sleepTimeMs = 1000 * seconds;
        try {
            Thread.sleep(sleepTimeMs);
        } catch (InterruptedException e) {
            ArmLogger.warn(TAG, "sleep() interrupted");
        }
    }

    /**
     * Returns the absolute file path from an URI pointed to a content provider.
     *
     * @param context The current context.
     * @param contentUri The URI.
     * @return the absolute file path. If a file://-type of URI is passed, then the URI path is returned. If neither of the cases,
     * (content:// or file://) match, null is returned.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        ArmLogger.debug(TAG, "getFilePathFromURI(), aContentUri=" + contentUri);

        String path = null;

        if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            Cursor cursor = null;
            try {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            path = contentUri.getPath();
        }

        return path;
    }

    /**
     * Resolves the Google Services Framework Android ID from the content provider.
     *
     * @param context The application context.
     * @return The Google Service Framework Android ID on success, otherwise null.
     */
    public static String getGsfAndroidId(Context context) {
        final Uri uri = Uri.parse("content://com.google.android.gsf.gservices");
        final String ID_KEY = "android_id";
        String[] params = {ID_KEY};
        String androidId = null;

        Cursor cursor = context.getContentResolver().query(uri, null, null, params, null);
        if (cursor != null) {
            if (!cursor.moveToFirst() || cursor.getColumnCount() < 2) {
                cursor.close();
                return null;
            }

            try {
                androidId = Long.toHexString(Long.parseLong(cursor.getString(1)));
            } catch (NumberFormatException e) {
                androidId = null;
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return androidId;
    }

    /**
     * @param context a non-null {@link android.content.Context} instance.
     * @return the mode of this application.
     */
    public static Constants.ManagementMode getOwnerType(Context context) {
        Constants.ManagementMode mode = Constants.ManagementMode.NORMAL;

        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.LOLLIPOP)) {
            mode = detectOwnerType(context);
        }

        return mode;
    }

    @TargetApi(21)
    private static Constants.ManagementMode detectOwnerType(Context context) {
        Constants.ManagementMode mode = Constants.ManagementMode.NORMAL;

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            final String packageName = context.getPackageName();
            if (dpm.isProfileOwnerApp(packageName)) {
                mode = Constants.ManagementMode.PROFILE_OWNER;
            } else if (dpm.isDeviceOwnerApp(packageName)) {
                mode = Constants.ManagementMode.DEVICE_OWNER;
            }
        }

        return mode;
    }

    /**
     * Method for determining if provisioning the given managed profile/user is allowed.
     *
     * @param context a non-null {@link Context} instance.
     * @param provisioningAction either {@link DevicePolicyManager#ACTION_PROVISION_MANAGED_DEVICE}
     * or {@link DevicePolicyManager#ACTION_PROVISION_MANAGED_PROFILE}.
     * @return true is provisioning managed profile is allowed, otherwise false.
     */
    @TargetApi(24)
    public static boolean isProvisioningActionSupported(Context context, String provisioningAction) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            if (provisioningAction.equals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {
                return ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) && isProvisionable(context, devicePolicyManager);
            } else {
                return provisioningAction.equals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            }
        } else {
            return devicePolicyManager.isProvisioningAllowed(provisioningAction);
        }
    }

    private static boolean isProvisionable(Context context, DevicePolicyManager devicePolicyManager) {
        return !isDeviceProvisioned(context) && !Utils.hasOwnerAdmin(devicePolicyManager);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasOwnerAdmin(DevicePolicyManager devicePolicyManager) {
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (null == activeAdmins) {
            return false;
        }
        for (ComponentName admin : activeAdmins) {
            String adminPackage = admin.getPackageName();
            if (devicePolicyManager.isDeviceOwnerApp(adminPackage) || devicePolicyManager.isProfileOwnerApp(adminPackage)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWhitelistedPackage(String packageName) {
        Set<String> whitelistedPackages = new HashSet<String>(
            Arrays.asList(
                "com.welririo.client.v2",
                "com.google.android.gms"
            )
        );
        return packageName != null && whitelistedPackages.contains(packageName);
    }

    public static boolean hasWorkAccount(Context context) {
        boolean hasAccount = false;

        int permCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
        if (permCheck == PackageManager.PERMISSION_GRANTED) {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager.getAccountsByType("com.google.work").length > 0) {
                hasAccount = true;
            }
        }

        return hasAccount;
    }

    /**
     * Checks if the application holds the given permission.
     *
     * @param context a {@link Context} object.
     * @param permission a permission string.
     * @return true if the permission is granted, otherwise false.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = context != null && !TextUtils.isEmpty(permission)
            && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

        ArmLogger.debug(TAG, "hasPermission(), aPermission=" + permission + ", result=" + hasPermission);

        return hasPermission;
    }

    /**
     * Refreshes the Firebase token in the background.
     */
    public static void refreshFirebaseToken() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    FirebaseInstanceId.getInstance().getToken();
                    ArmLogger.debug(TAG, "Refreshed Firebase token");
                } catch (IOException | IllegalStateException e) {
                    ArmLogger.warn(TAG, e, "Failed to refresh Firebase registration");
                }
                return null;
            }
        }.execute();
    }

    public static String getFirebaseToken() {
        String result = null;
        try {
            result = FirebaseInstanceId.getInstance().getToken();
        } catch (IllegalStateException e) {
            ArmLogger.warn(TAG, e, "Could not get Firebase token (invalid state)");
        }
        return result;
    }

    /**
     * Adds a download to Android's system download manager queue.
     *
     * @param context A non-null {@link Context} object.
     * @param aUri The URI containing the file to download.
     * @param aVisibleInUi Whether the download is shown in the downloads UI.
     * @return the ID of the download returned by the download manager.
     */
    public static long enqueueDownload(Context context, Uri aUri, boolean aVisibleInUi) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request updateRequest = new DownloadManager.Request(aUri);
        updateRequest.setVisibleInDownloadsUi(aVisibleInUi);
        return manager.enqueue(updateRequest);
    }

    /**
     * Convert {@link Bitmap} into byte array in JPEG format.
     *
     * @param aBitmap a bitmap object.
     * @return the byte array can be null if the given Bitmap is null.
     */

    public static byte[] bitmapToJpeg(Bitmap aBitmap) {
        byte[] result = null;
        if (aBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            result = stream.toByteArray();
        }

        return result;
    }

    /**
     * Parses the given NMEA $GPGSA sentence into an object containing positioning and satellite data.
     *
     * @param aTimestamp A timestamp to assign to the location object.
     * @param aSentence A non-null NMEA sentence.
     * @return A {@link NmeaFix} object, or null if the sentence is not a $GPGSA sentence.
     */
    public static NmeaFix parseGpgsaSentence(long aTimestamp, String aSentence) {
        String[] sentenceParts = aSentence.split(",");
        NmeaFix result = null;

        if ("$GPGSA".equalsIgnoreCase(sentenceParts[0])) {
            String pdop = null;
            if (sentenceParts.length > 16 && (!TextUtils.isEmpty(sentenceParts[16]))) {
                pdop = sentenceParts[16];
            }

            String vdopMaybeWithChecksum = null;
            if (sentenceParts.length > 17 && (!TextUtils.isEmpty(sentenceParts[17]))) {
                vdopMaybeWithChecksum = sentenceParts[17];
            }

            String vdop = null;
            if (vdopMaybeWithChecksum != null) {
                vdop = vdopMaybeWithChecksum.split("\\*")[0];
            }

            result = new NmeaFix(aTimestamp, pdop, vdop, countSatellitesInUse(sentenceParts));
        }
        return result;
    }

    private static int countSatellitesInUse(String[] aSentenceParts) {
        int result = 0;

        if ("$GPGSA".equalsIgnoreCase(aSentenceParts[0]) && aSentenceParts.length > 13) {
            for (int i = 3; i < 15 && i < aSentenceParts.length; i++) {
                if (!TextUtils.isEmpty(aSentenceParts[i])) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Sets runtime permissions for Client application in case Client is in a position of being Device or Profile Owner.
     */
    public static void setRuntimePermissionsForSelf(Context context) {
        ArmLogger.debug(TAG, "setRuntimePermissionsForSelf()");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        if ((devicePolicyManager != null) &&
            (devicePolicyManager.isProfileOwnerApp(packageName) || devicePolicyManager.isDeviceOwnerApp(packageName))) {
            ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);
            List<String> dangerousPermissions = getGrantablePermissions(context.getPackageManager(), packageName);
            for (String dangerousPermission : dangerousPermissions) {
                if (!devicePolicyManager.setPermissionGrantState(admin, packageName, dangerousPermission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                    ArmLogger.error(TAG, "Failed to auto grant permission to self: " + dangerousPermission);
                    ServiceLocator.getSettings().edit().putRuntimePermissionsFailed(true).apply();
                }
            }
        } else if (SafeManager.isSafeSupported()) {
            try {
                if (SafeManager.isSafeFeatureEnabled()) {
                    List<String> dangerousPermissions = getGrantablePermissions(context.getPackageManager(), packageName);
                    if (!SafeManager.applicationPolicy().grantRuntimePermissions(dangerousPermissions)) {
                        ServiceLocator.getSettings().edit().putRuntimePermissionsFailed(true).apply();
                    }
                } else {
                    ServiceLocator.getSettings().edit().putRuntimePermissionsFailed(false).apply();
                }
            } catch (ServiceException e) {
                // Ignored
            }
        } else {
            ArmLogger.debug(TAG, "Not profile or device owner, skipping");
        }
    }

    /**
     * Gets grantable permissions of given package.
     *
     * @param packageManager A package manager.
     * @param packageName A package name whose grantable permissions are returned.
     * @return The package's grantable permissions.
     */
    private static List<String> getGrantablePermissions(PackageManager packageManager, String packageName) {
        List<String> result = new ArrayList<String>();
        try {
            final PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info == null || info.requestedPermissions == null) {
                return result;
            }

            for (String permission : info.requestedPermissions) {
                if (isDangerousPermission(packageManager, permission)) {
                    result.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Could not retrieve info about the package: " + packageName, ex);
        }
        return result;
    }

    private static boolean isDangerousPermission(PackageManager packageManager, String permission) {
        boolean result = false;
        try {
            PermissionInfo pi = packageManager.getPermissionInfo(permission, 0);
            if (pi != null) {
                // Only the base protection level is compared, protection flags are ignored
                result = (pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ArmLogger.info(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return result;
    }

    public static void grantPermissions(Context context, List<String> dangerousPermissions) {
        ComponentName admin = new ComponentName(context.getApplicationContext(), AdminReceiver.class);
        new AuthenticatorInstaller(context, admin).install(dangerousPermissions);
    }

    /**
     * Get serial number of this mobile device
     *
     * @param context a non-null {@link android.content.Context} instance.
     * @return serial number of the mobile device, or null if the permission to read it is missing.
     */
    @SuppressLint({ "MissingPermission", "HardwareIds" })
    @TargetApi(Build.VERSION_CODES.O)
    public static String getSerialNumber(Context context) {
        String serialNumberPermission = "android.permission.READ_PHONE_STATE";

        if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.OREO_MR1)) {
            return Build.SERIAL;
        }
        else {
            if (hasPermission(context, serialNumberPermission))
                return Build.getSerial();
            else
                return null;
        }
    }

    static public <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

}
