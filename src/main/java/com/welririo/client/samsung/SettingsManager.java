/*
 * Interface for per-feature device policy: get or set a PolicyState for each DeviceFeature, reset
 * all, and check support.
 */
package com.welririo.client.samsung;

import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.PolicyState;

public interface SettingsManager {

    void resetSettings() throws ServiceException;

    PolicyState getSetting(DeviceFeature aFeature) throws ServiceException;

    void setSetting(DeviceFeature aFeature, PolicyState aNewState) throws ServiceException;

    boolean isSettingsSupported() throws ServiceException;

}
