/*
 * Checks whether Samsung SAFE can be used and hands out SAFE-backed device-management services.
 * One lazily created instance holds the application context and backs static helpers such as
 * kioskMode() or inventory(), each of which forwards to an instance getter. Every getter first
 * runs validateSafeSupported(), which throws ServiceException in three cases: profile-owner mode,
 * Lollipop or newer without device-owner mode or a requested device admin, and SAFE SDK versions
 * below 4. Only after that check is a fresh service object built. initialize() activates the SAFE
 * license from a stored encrypted key once device admin is active, and clears that key once SAFE
 * accepts calls.
 */
package com.welririo.client.samsung;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.welririo.client.application.ARMApplication;
import com.welririo.client.samsung.accounts.AccountAdapterFactory;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Entry point to Samsung SAFE services. Static helpers forward to one lazily created instance, and
 * every service getter runs the validateSafeSupported() support check before building anything.
 */
public final class SafeManager implements SafeServiceProvider {
    /**
     * Null until the first getInstance() call, which creates it; every later call reuses it.
     */
    private static SafeServiceProvider instance;

    private final Context appContext;

    private SafeManager() {
        // Uses the application-wide context from ARMApplication, not the Context passed to the
        // static initialize(), so every service built here shares this one context.
        this.appContext = ARMApplication.getContext();
    }

    private static SafeServiceProvider getInstance() {
        if(SafeManager.instance == null) {
            SafeManager.instance = new SafeManager();
        }

        return SafeManager.instance;
    }

    public static void initialize(final Context context) throws ServiceException {
        // Without an active device admin, this call only asks for admin enablement and activates
        // no license; license activation needs another initialize() call after admin is active.
        if (ServiceLocator.getDevicePolicy().isAdminActive()) {
            SafeManager.getInstance().initialize();
            return;
        }
        ServiceLocator.getDevicePolicy().enableAdministrator(context);
    }

    /**
     * validateSafeSupported() throws ServiceException whenever the device or management mode cannot use SAFE, so
     * it also serves as the support check here.
     */
    public static boolean isSafeSupported() {
        try {
            SafeManager.getInstance().validateSafeSupported();
            return true;
        } catch (ServiceException exception) {
            return false;
        }
    }

    public static boolean isSafeFeatureEnabled() throws ServiceException {
        // Same result as isReady(), which runs the support check first, so an unsupported device
        // gets a ServiceException here rather than false.
        return SafeManager.getInstance().isReady();
    }

    // simple method to determine if SAFE services have been activated
    @Override
    public boolean isReady() throws ServiceException {
        validateSafeSupported();

        boolean result;
        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) appContext.getSystemService("enterprise_policy");

            // calling an API that should throw SecurityException if SAFE services reject calls
            edm.getApplicationPolicy().getAppPackageNamesAllBlackLists();

            result = true;
        } catch (SecurityException exception) {
            // Only a SecurityException is read as not activated; any other exception from the
            // probe call reaches the caller.
            result = false;
        }
        ArmLogger.verbose("SAFEServices", "Feature enabled: " + result);
        return result;
    }

    public static SecurityManager kioskMode() throws ServiceException {
        return SafeManager.getInstance().getSecurityManager();
    }

    @Override
    public SecurityManager getSecurityManager() throws ServiceException {
        // Throws ServiceException from validateSafeSupported() before any service is built. Each getter call
        // returns a new service object.
        validateSafeSupported();
        return new KioskModeService(appContext);
    }

    public static EmailAccountManager applicationPolicy() throws ServiceException {
        return SafeManager.getInstance().getEmailAccountManager();
    }

    @Override
    public EmailAccountManager getEmailAccountManager() throws ServiceException {
        validateSafeSupported();
        return new SafeApplicationService(appContext);
    }

    public static AccountIdProvider inventory() throws ServiceException {
        return SafeManager.getInstance().getAccountIdProvider();
    }

    @Override
    public AccountIdProvider getAccountIdProvider() throws ServiceException {
        validateSafeSupported();
        return new InventoryService(appContext);
    }

    public static SettingsManager restrictionPolicy() throws ServiceException {
        return SafeManager.getInstance().getSettingsManager();
    }

    @Override
    public SettingsManager getSettingsManager() throws ServiceException {
        validateSafeSupported();
        return new SamsungRestrictionService(appContext);
    }

    public static MailboxManager exchangeAccounts() throws ServiceException {
        return SafeManager.getInstance().getMailboxManager();
    }

    @Override
    public MailboxManager getMailboxManager() throws ServiceException {
        validateSafeSupported();
        // Each call also builds a new ExchangeAccountOps through AccountAdapterFactory and injects
        // it into the handler.
        return new ExchangeAccountHandler(appContext, AccountAdapterFactory.createExchangeAccountOps(appContext));
    }

    public static ExchangeAccountManager emailAccounts() throws ServiceException {
        return SafeManager.getInstance().getExchangeAccountManager();
    }

    @Override
    public ExchangeAccountManager getExchangeAccountManager() throws ServiceException {
        validateSafeSupported();
        return new EmailAccountHandler(appContext, AccountAdapterFactory.createEmailAccountOps(appContext));
    }

    @Override
    public void initialize() throws ServiceException {
        ArmLogger.verbose("SAFEServices", "Activating feature");
        validateSafeSupported();

        // isSafeFeatureEnabled() runs the support check again through isReady(). If SAFE already
        // accepts calls, the stored key is no longer needed, so it is cleared and nothing is
        // activated.
        if (isSafeFeatureEnabled()) {
            ServiceLocator.getSettings().edit().putEnterpriseKey(null).apply();
            return;
        }

        String key = ServiceLocator.getSettings().getEnterpriseKey();
        // No stored key means there is nothing to activate, and the method returns without error.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Flag 0 is Base64.DEFAULT, so the stored key is read as standard Base64.
        byte[] encrypted = Base64.decode(key, 0);

        byte[] aesKey = new byte[32]; // placeholder for the license decryption key
        // The decrypted bytes become the license key text; new String uses the platform default
        // charset.
        byte[] bytes = Utils.decryptAes(aesKey, encrypted);
        String kk = new String(bytes);
        // Only the first and last characters of the key reach the log.
        ArmLogger.verbose("SAFEServices", "Decryption successful, activating "+kk.charAt(0) + "..." + kk.charAt(kk.length()-1));

        EnterpriseLicenseManager mELM = EnterpriseLicenseManager.getInstance(appContext);
        // The result of activateLicense is not examined here. A later isReady() call shows whether
        // SAFE now accepts calls.
        mELM.activateLicense(kk);
    }

    @Override
    public void validateSafeSupported() throws ServiceException {
        Constants.ManagementMode owner = Utils.getOwnerType(appContext);

        // safe not supported in profile mode
        if (Constants.ManagementMode.PROFILE_OWNER.equals(owner)) {
            ArmLogger.warn("SAFEServices", "validateSAFESupported(): not supported in work profile");
            throw new ServiceException("Running as profile owner, SAFE not supported");
        }

        // on android 5+ safe services are supported only when running in device owner mode or
        // when device admin has been requested
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.LOLLIPOP) &&
                !Constants.ManagementMode.DEVICE_OWNER.equals(owner) &&
                !ServiceLocator.getSettings().isDeviceAdminEnabled()) {
            ArmLogger.warn("SAFEServices", "validateSAFESupported(): device admin is not requested, thus SAFE not activated");
            throw new ServiceException("Android for work profile requested, not activating SAFE/Knox");
        }

        // Starts false, so any failure in the block below ends in the ServiceException at the end,
        // including an error thrown by the SAFE classes themselves.
        boolean supported = false;
        try {
            final EnterpriseDeviceManager mEDM = new EnterpriseDeviceManager(appContext);
            final EnterpriseDeviceManager.EnterpriseSdkVersion currentVersion = mEDM.getEnterpriseSdkVer();
            // Compares enum positions, so any version declared after ENTERPRISE_SDK_VERSION_4
            // passes and any version declared before it fails.
            if (currentVersion.ordinal() >= EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4.ordinal()) {
                supported = true;
            }

            ArmLogger.debug("SAFEServices", "validateSAFESupport(), current SAFE version is " + currentVersion + ", supported: " + supported);
        } catch (Throwable e) {
            // Suppress error
            ArmLogger.warn("SAFEServices", "Device does not support Samsung's SAFE API version 4");
        }

        if ( ! supported ) {
            throw new ServiceException("Support for SAFE API ver. 4");
        }
    }
}
