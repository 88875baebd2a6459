package com.welririo.client.samsung;

import com.welririo.common.Constants.KeyCode;

import java.util.List;

/**
 * Device restrictions. Each setter takes the desired state, and every call can fail with
 * ServiceException.
 */
public interface SecurityManager {

    boolean isPasscodeSet() throws ServiceException;

    void resetPasscode() throws ServiceException;

    void setPasscode(String aPassword) throws ServiceException;

    /**
     * Takes key codes rather than package names.
     */
    void setAllowedApps(List<KeyCode> aAllowedKeyCodes) throws ServiceException;

    void setCameraEnabled(boolean aIsEnabled) throws ServiceException;

    void setWifiEnabled(boolean aIsEnabled) throws ServiceException;

    void setBluetoothEnabled(boolean aIsEnabled) throws ServiceException;

    void setNfcEnabled(boolean aIsEnabled) throws ServiceException;

}
