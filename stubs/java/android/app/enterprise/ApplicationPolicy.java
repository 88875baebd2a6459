// Stand-in for Samsung Knox SDK's android.app.enterprise.ApplicationPolicy (app lists, force stop, install/uninstall), state kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sec.enterprise.AppIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private final EnterpriseDeviceManager edm;
    private final Context context;

    // The calling admin's entries; one admin (this app) calls the stand-in.
    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> whiteList = new LinkedHashSet<>();
    private final Set<String> forceStopBlackList = new LinkedHashSet<>();
    private final Set<String> disabledApplications = new HashSet<>();
    // Packages that may be uninstalled while uninstallation mode 0 blocks uninstalls.
    private final Set<String> uninstallationEnabled = new HashSet<>();
    private final Set<String> installedApks = new LinkedHashSet<>();
    private final Set<String> uninstalledPackages = new HashSet<>();
    private final Set<String> disabledSystemApps = new HashSet<>();
    private final Map<String, Set<String>> runtimePermissions = new HashMap<>();
    private int installationMode = 1;
    private int uninstallationMode = 1;

    ApplicationPolicy(EnterpriseDeviceManager edm, Context context) {
        this.edm = edm;
        this.context = context;
    }

    private List<AppControlInfo> asControlInfo(Set<String> entries) {
        edm.enforceLicense();
        List<AppControlInfo> result = new ArrayList<>();
        if (!entries.isEmpty()) {
            result.add(new AppControlInfo(context.getPackageName(), new ArrayList<>(entries)));
        }
        return result;
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return asControlInfo(blackList);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return asControlInfo(whiteList);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        edm.enforceLicense();
        return blackList.add(packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        edm.enforceLicense();
        return blackList.remove(packageName);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        edm.enforceLicense();
        return whiteList.add(packageName);
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        edm.enforceLicense();
        return whiteList.remove(packageName);
    }

    public List<String> getPackagesFromForceStopBlackList() {
        edm.enforceLicense();
        return new ArrayList<>(forceStopBlackList);
    }

    public boolean addPackagesToForceStopBlackList(List<String> packageNames) {
        edm.enforceLicense();
        return forceStopBlackList.addAll(packageNames);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packageNames) {
        edm.enforceLicense();
        return forceStopBlackList.removeAll(packageNames);
    }

    public boolean setEnableApplication(String packageName) {
        edm.enforceLicense();
        disabledApplications.remove(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        edm.enforceLicense();
        disabledApplications.add(packageName);
        return true;
    }

    /**
     * Whether the given package has been disabled through this policy.
     */
    public boolean isApplicationDisabled(String packageName) {
        edm.enforceLicense();
        return disabledApplications.contains(packageName);
    }

    public void setApplicationInstallationMode(int mode) {
        edm.enforceLicense();
        installationMode = mode;
    }

    public int getApplicationInstallationMode() {
        edm.enforceLicense();
        return installationMode;
    }

    public void setApplicationUninstallationMode(int mode) {
        edm.enforceLicense();
        uninstallationMode = mode;
    }

    public int getApplicationUninstallationMode() {
        edm.enforceLicense();
        return uninstallationMode;
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        edm.enforceLicense();
        return uninstallationMode == 1 || uninstallationEnabled.contains(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        edm.enforceLicense();
        uninstallationEnabled.add(packageName);
    }

    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        edm.enforceLicense();
        // Only an APK file that exists and can be read is installed.
        File apk = new File(apkPath);
        if (!apk.isFile() || !apk.canRead()) {
            return false;
        }
        installedApks.add(apk.getAbsolutePath());
        return true;
    }

    public boolean updateApplication(String apkPath) {
        return installApplication(apkPath, false);
    }

    /**
     * The APK files installed through this policy.
     */
    public List<String> getInstalledApks() {
        edm.enforceLicense();
        return new ArrayList<>(installedApks);
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        edm.enforceLicense();
        if (!getApplicationUninstallationEnabled(packageName) || uninstalledPackages.contains(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        uninstalledPackages.add(packageName);
        return true;
    }

    /**
     * Whether the given package has been uninstalled through this policy.
     */
    public boolean isApplicationUninstalled(String packageName) {
        edm.enforceLicense();
        return uninstalledPackages.contains(packageName);
    }

    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        edm.enforceLicense();
        if (appIdentity == null || appIdentity.getPackageName() == null || permissions == null) {
            return -1;
        }
        Set<String> granted = runtimePermissions.get(appIdentity.getPackageName());
        if (granted == null) {
            granted = new HashSet<>();
            runtimePermissions.put(appIdentity.getPackageName(), granted);
        }
        // State 1 grants, any other state revokes.
        if (permState == 1) {
            granted.addAll(permissions);
        } else {
            granted.removeAll(permissions);
        }
        return 0;
    }

    private boolean setSystemAppEnabled(String name, boolean enable) {
        edm.enforceLicense();
        if (enable) {
            disabledSystemApps.remove(name);
        } else {
            disabledSystemApps.add(name);
        }
        return true;
    }

    public boolean enableAndroidBrowser() {
        return setSystemAppEnabled("browser", true);
    }

    public boolean disableAndroidBrowser() {
        return setSystemAppEnabled("browser", false);
    }

    public boolean enableAndroidMarket() {
        return setSystemAppEnabled("market", true);
    }

    public boolean disableAndroidMarket() {
        return setSystemAppEnabled("market", false);
    }

    public boolean enableVoiceDialer() {
        return setSystemAppEnabled("voiceDialer", true);
    }

    public boolean disableVoiceDialer() {
        return setSystemAppEnabled("voiceDialer", false);
    }

    public boolean enableYouTube() {
        return setSystemAppEnabled("youTube", true);
    }

    public boolean disableYouTube() {
        return setSystemAppEnabled("youTube", false);
    }
}
