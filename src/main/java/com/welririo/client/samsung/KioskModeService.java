/*
 * Controls kiosk mode and related lock-down settings through the KioskMode API: the kiosk app,
 * blocked hardware keys, multi-window mode, the task manager and the navigation and status bars.
 * The KioskMode instance is obtained once in the constructor; if it is null, construction still
 * succeeds and the public methods throw SERVICE_NOT_INITIALIZED when they reach the API.
 * isKioskModeEnabled reports true when any one of these restrictions is active, and
 * disableKioskMode lifts each of them in turn. SecurityException from the API is mapped to
 * SAFE_NOT_ENABLED.
 */
package com.welririo.client.samsung;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.text.TextUtils;

import com.welririo.client.samsung.ServiceException.ErrorType;
import com.welririo.common.Constants.KeyCode;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.List;

/***
 * Implements kiosk mode functionality using the SAFE API
 *
 */
class KioskModeService implements SecurityManager
{
    private static final String LOG_TAG = "SAFEKioskModeService";
    /**
     * Used only to check that the kiosk app is installed.
     */
    private final Context context;
    /**
     * May be null when the API is unavailable, so each use checks it first.
     */
    private final KioskMode kioskMode;

    /***
     * Standard constructor, context can't be null otherwise and exception is thrown
     *
     * @param aContext - application context
     */
    public KioskModeService(final Context aContext)
    {
        if (aContext == null)
        {
            throw new IllegalArgumentException("Parameter can't be null");
        }

        context = aContext;
        kioskMode = KioskMode.getInstance(aContext);

        // A null instance is only logged, so the service is still constructed.
        if (kioskMode == null)
        {
            ArmLogger.warn(LOG_TAG, "Unable to get an instance of kiosk mode service");
        }
    }

    @Override
    public boolean isKioskModeEnabled() throws ServiceException
    {
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Checking kiosk mode state");
        }
        try
        {
            // True if any one restriction is active, so a device with only the status bar hidden
            // also counts as in kiosk mode; evaluation stops at the first true term.
            return kioskMode.isKioskModeEnabled() ||
                    !kioskMode.isMultiWindowModeAllowed() ||
                    kioskMode.isNavigationBarHidden() ||
                    kioskMode.isStatusBarHidden() ||
                    kioskMode.isSystemBarHidden() ||
                    !kioskMode.isTaskManagerAllowed() ||
                    !kioskMode.getAllBlockedHardwareKeys().isEmpty();
        }
        catch (SecurityException e)
        {
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Checking kiosk mode state");
        }
    }

    @Override
    public void enableKioskMode(String kioskModeAppPackage) throws ServiceException
    {
        // An empty package name is rejected first, then a package that is not installed, both
        // before any API call.
        if (TextUtils.isEmpty(kioskModeAppPackage))
        {
            throw new ServiceException(ErrorType.INVALID_PARAMETERS, "Enabling kiosk mode");
        }

        if (!Utils.isApplicationInstalled(context, kioskModeAppPackage))
        {
            throw new ServiceException(ErrorType.APPLICATION_NOT_INSTALLED, "Enabling kiosk mode");
        }

        setKioskModeEnabled(true, kioskModeAppPackage);
    }

    @Override
    public void disableKioskMode() throws ServiceException
    {
        // Each call throws on failure, so an exception stops the remaining steps and leaves the
        // later restrictions in place; the empty key list makes setDisabledHardwareKeys pass every
        // currently blocked key to allowHardwareKeys with true.
        setKioskModeEnabled(false, null);
        setDisabledHardwareKeys(new ArrayList<KeyCode>());
        allowMultiWindowMode(true);
        allowTaskManager(true);
        showNavigationBar(true);
        showStatusBar(true);
    }

    @Override
    public void setDisabledHardwareKeys(List<KeyCode> keyCodes) throws ServiceException
    {
        ArmLogger.verbose(LOG_TAG, "setDisabledHardwareKeys(), aKeys: " + Utils.listToString(keyCodes));

        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Setting disabled hardware keys");
        }

        try
        {
            // The requested keys go to allowHardwareKeys with false; then every key still reported
            // as blocked but not requested goes with true. Example: requested {B, C}, blocked list
            // read afterwards {A, B, C}: removing {B, C} leaves A, which is allowed again, so only
            // B and C stay blocked.
            List<Integer> keys = new ArrayList<>(keyCodes.size());
            for (KeyCode key : keyCodes)
            {
                keys.add(key.getCode());
            }

            applyHardwareKeyBlock(keys, false);

            List<Integer> blockedKeys = kioskMode.getAllBlockedHardwareKeys();
            // A null list skips the step that allows keys again.
            if (blockedKeys != null)
            {
                blockedKeys.removeAll(keys);
                applyHardwareKeyBlock(blockedKeys, true);
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Setting disabled hardware keys");
        }
    }

    @Override
    public void showNavigationBar(final boolean allow) throws ServiceException
    {
        ArmLogger.verbose(LOG_TAG, "showNavigationBar(), aShow=" + allow);
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Setting navigation bar visibility");
        }
        try
        {
            // The API takes a hide flag, so allow is inverted: true shows the bar.
            kioskMode.hideNavigationBar(!allow);
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Setting navigation bar visibility");
        }
    }

    @Override
    public void showStatusBar(boolean allow) throws ServiceException
    {
        ArmLogger.verbose(LOG_TAG, "showStatusBar(), aShow=" + allow);
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Setting status bar visibility");
        }
        try
        {
            // Inverted for the same reason: true shows the status bar.
            kioskMode.hideStatusBar(!allow);
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Setting status bar visibility");
        }
    }

    @Override
    public void allowTaskManager(boolean allow) throws ServiceException
    {
        ArmLogger.verbose(LOG_TAG, "allowTaskManager(), aAllow=" + allow);
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Setting task manager allowed state");
        }
        try
        {
            kioskMode.allowTaskManager(allow);
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Setting task manager allowed state");
        }
    }

    @Override
    public void allowMultiWindowMode(boolean allow) throws ServiceException
    {
        ArmLogger.debug(LOG_TAG, "allowMultiWindowMode(), aAllow=" + allow);
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Setting multi window mode allowed state");
        }
        try
        {
            // Blocking calls allowMultiWindowMode(true) before false; each branch ends with the
            // API set to the requested state.
            if (allow)
            {
                kioskMode.allowMultiWindowMode(true);
            }
            else
            {
                kioskMode.allowMultiWindowMode(true);
                kioskMode.allowMultiWindowMode(false);
            }

            // Reached only when the API calls did not throw, so the saved flag matches what was
            // applied.
            ServiceLocator.getSettings()
                    .edit()
                    .putMultiWindowModeBlocked(!allow)
                    .apply();
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Setting multi window mode allowed state");
        }
    }


    /**
     * Shared by enable and disable; packageName is used only when enabling and is null when
     * disabling.
     */
    private void setKioskModeEnabled(boolean enable, String packageName) throws ServiceException
    {
        if (kioskMode == null)
        {
            throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED,
                    "Setting kiosk mode enabled to " + enable);
        }
        try
        {
            if (enable)
            {
                kioskMode.enableKioskMode(packageName);
            }
            else
            {
                kioskMode.disableKioskMode();
            }
        }
        catch (SecurityException e)
        {
            ArmLogger.warn(LOG_TAG, e);
            throw new ServiceException(ErrorType.SAFE_NOT_ENABLED,
                    "Setting kiosk mode enabled to " + enable);
        }
    }

    /**
     * Does nothing for a null or empty list or a null kioskMode; otherwise the flag goes straight
     * to allowHardwareKeys as its allow argument, so false blocks the keys.
     */
    private void applyHardwareKeyBlock(List<Integer> keys, boolean block)
    {
        if (kioskMode != null && keys != null && !keys.isEmpty())
        {
            kioskMode.allowHardwareKeys(keys, block);
        }
    }
}
