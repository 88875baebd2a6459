/*
 * A checked exception for WiFi operations that carries one ErrorCode, whose fixed text becomes the
 * exception message. For example, ADDING_NETWORK_FAILED gives the message Failed to add WiFi
 * network.
 */
package com.welririo.client.systemservices.wifi;

public class WifiException extends Exception {

    public enum ErrorCode {
        WIFI_DISABLED("WiFi is disabled on device and enabling it has failed"),
        ADDING_NETWORK_FAILED("Failed to add WiFi network"),
        UPDATING_NETWORK_FAILED("Failed to update WiFi network"),
        SAVING_CONFIGURATION_FAILED("Failed to save WiFi configuration"),
        ENABLING_NETWORK_FAILED("Failed to enable WiFi network"),
        REMOVING_NETWORK_FAILED("Failed to remove WiFi network"),
        /**
         * WifiManagerWrapper throws UNKNOWN_ERROR when its reflective hotspot-state query fails.
         */
        UNKNOWN_ERROR("Operation failed for unknown reason");

        private String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final ErrorCode error;

    public WifiException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        error = errorCode;
    }
}
