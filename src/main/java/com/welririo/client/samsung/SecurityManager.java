/*
 * Interface for device lockdown: query, enable with a password, and disable kiosk mode, set
 * hardware keys from a KeyCode list, and toggle navigation bar, status bar, task manager and
 * multi-window use.
 */
package com.welririo.client.samsung;

import com.welririo.common.Constants.KeyCode;

import java.util.List;

public interface SecurityManager {

    boolean isKioskModeEnabled() throws ServiceException;

    void disableKioskMode() throws ServiceException;

    void enableKioskMode(String aPassword) throws ServiceException;

    void setDisabledHardwareKeys(List<KeyCode> aAllowedKeyCodes) throws ServiceException;

    void showNavigationBar(boolean aIsEnabled) throws ServiceException;

    void showStatusBar(boolean aIsEnabled) throws ServiceException;

    void allowTaskManager(boolean aIsEnabled) throws ServiceException;

    void allowMultiWindowMode(boolean aIsEnabled) throws ServiceException;

}
