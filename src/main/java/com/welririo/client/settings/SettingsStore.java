package com.welririo.client.settings;

import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.common.Constants;

import java.util.Set;

public interface SettingsStore {
    String getServerAddress();

    boolean isRegistered();

    boolean isLocked();

    boolean isDebugEnabled();

    int getRetryCount();

    int getPort();

    String getUserName();

    long getLastSyncTime();

    boolean isPolicyApplied();

    boolean isSecure();

    int getBatchSize();

    long getInterval();

    String getDeviceId();

    String getTenantName();

    int getMaxAttempts();

    boolean isCertificateValid();

    String getProxyHost();

    boolean isProxyEnabled();

    int getProxyPort();

    boolean isWifiOnly();

    boolean isChargingOnly();

    Constants.NotificationState getPolicy();

    Constants.FeatureState getSettingValue(Constants.LocationProvider key);

    Editor edit2();

    void saveSettings(SettingsMessage settings);

    long getTimestamp(Constants.LocationProvider key);

    void reload();

    long getCounter(Constants.LocationProvider key);

    void flush();

    float getFloatValue(Constants.LocationProvider key);

    boolean hasSettings();

    Set<String> getKeys();

    long getLastModified();

    int getVersion();

    int getRevision();

    String getLocale();

    long getCreatedTime();

    long getRetryDelay();

    boolean isDirty();

    long getExpiry();

    long getOffset();

    String getCertificateName();

    String getServiceName();

    boolean isAutoStart();

    String getKeyAlias();

    String getToken();

    byte[] getKey();

    byte[] getIv();

    byte[] getSalt();

    byte[] getCertificate();

    String getRealm();

    boolean isVerbose();

    boolean isEncrypted();

    public interface Editor {
        void apply2();

        Editor put2(boolean value);

        Editor put2(byte[] value);

        boolean commit2();

        Editor putStringSet(Set<String> values);

        Editor putSettingValue(Constants.LocationProvider key, Constants.FeatureState value);

        Editor putFloatValue(Constants.LocationProvider key, Float value);

        Editor putLongValue2(Constants.LocationProvider key, Long value);

        Editor putLongValue(Constants.LocationProvider key, Long value);

        Editor putPolicy(Constants.NotificationState value);

        Editor put3(String value);

        Editor put3(boolean value);

        Editor put3(byte[] value);

        Editor put3(Long value);

        Editor put3(Integer value);

        Editor put4(String value);

        Editor put4(boolean value);

        Editor put4(byte[] value);

        Editor put4(Long value);

        Editor put4(Integer value);

        Editor put5(String value);

        Editor put5(boolean value);

        Editor put5(Long value);

        Editor put5(Integer value);

        Editor put6(String value);

        Editor put6(boolean value);

        Editor put6(Long value);

        Editor put6(Integer value);

        Editor put2(String value);

        Editor put2(Long value);

        Editor put2(Integer value);

        Editor put2(int value);

        Editor put(String value);

        Editor put(boolean value);

        Editor put(byte[] value);

        Editor put(Long value);

        Editor put(Integer value);

        Editor put(int value);

        Editor putBoolean6(boolean value);

        Editor putString4(String value);

        Editor putBoolean5(boolean value);

        Editor putString3(String value);

        Editor putBoolean4(boolean value);

        Editor putBoolean3(boolean value);

        Editor putString2(String value);

        Editor putBoolean2(boolean value);

        Editor putBoolean(boolean value);

        Editor putString(String value);
    }
}
