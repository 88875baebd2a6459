/*
 * Reads settings from a SETTINGS message tree at fixed relative paths, returning null or false
 * when a value is absent. Several keys are looked up first at a top-level name and then at a
 * nested fallback path. WifiConfig wraps each WiFi/Configuration node and reads it the same way.
 * process() does nothing.
 */
package com.welririo.client.engine.app;

import android.text.TextUtils;

import com.welririo.common.Constants;

import java.util.ArrayList;
import java.util.List;

public class SettingsMessage extends Message {

    public SettingsMessage(MessageNode aNode) {
        super(aNode, Constants.MessageType.SETTINGS);
    }

    public String getEnrollmentKey() {
        String result = node.getString("EnrollmentKey");
        // The top-level value wins; General/EnrollmentKey is read only when the top-level node or
        // its value is missing.
        return result == null ? node.getString("General/EnrollmentKey") : result;
    }

    /**
     * Null when missing; a non-numeric value throws NumberFormatException from getInteger().
     */
    public Integer getQueryIntervalMins() {
        return node.getInteger("QueryIntervalMins");
    }

    public Integer getLoggingLevel() {
        return node.getInteger("LoggingLevel");
    }

    public Integer getInventoryIntervalMins() {
        return node.getInteger("InventoryIntervalMins");
    }

    public String getRegistrationKey() {
        String result = node.getString("RegistrationKey");
        return result == null ? node.getString("General/RegistrationKey") : result;
    }

    public String getSiteIdentifier() {
        String result = node.getString("SiteIdentifier");
        // Falls back to Server/Instance/GUID when SiteIdentifier is absent.
        return result == null ? node.getString("Server/Instance/GUID") : result;
    }

    public String getCompanyName() {
        return node.getString("CompanyName");
    }

    /**
     * Tells an absent or empty RoamingAllowed apart from one that is false, which
     * isRoamingAllowed() alone cannot do.
     */
    public boolean isRoamingAllowedSet() {
        return !TextUtils.isEmpty(node.getString("RoamingAllowed"));
    }

    public boolean isRoamingAllowed() {
        return node.getBoolean("RoamingAllowed");
    }

    /**
     * Returns null if settings message does not contain a license key.
     */
    public String getSafeLicenseKey() {
        return node.getString("SAFELicenseKey");
    }

    public List<WifiConfig> getWifiConfigs() {
        List<WifiConfig> result = new ArrayList<>();
        // Returns an empty list when WiFi or Configuration is missing. More than one WiFi node
        // throws PathException from getNodes().
        for (MessageNode wifiConfig : node.getNodes("WiFi/Configuration")) {
            result.add(new WifiConfig(wifiConfig));
        }
        return result;
    }

    public String getAfwAuthenticationToken() {
        return node.getString("AFWAuthenticationToken");
    }

    /**
     * There are no checks here, so this override never throws MissingItemException.
     */
    @Override
    public void process() throws MissingItemException {
    }

    public static class WifiConfig {
        protected MessageNode node;

        /**
         * Later lookups are relative to this one Configuration node, for example its SSID child.
         */
        public WifiConfig(MessageNode aWifiConfigRoot) {
            if (aWifiConfigRoot == null) {
                throw new IllegalArgumentException("aWifiConfigRoot parameter can't be NULL!");
            }
            node = aWifiConfigRoot;
        }

        public String getSsid() {
            return node.getString("SSID");
        }

        public String getPassword() {
            return node.getString("Password");
        }

        public boolean isHiddenSet() {
            return !TextUtils.isEmpty(node.getString("Hidden"));
        }

        public boolean isHidden() {
            return node.getBoolean("Hidden");
        }

    }

}
