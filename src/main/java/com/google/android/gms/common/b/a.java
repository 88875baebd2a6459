/*
 * Answers package queries through the held Context's PackageManager: application info, package
 * info and the application label, each passing on NameNotFoundException for an unknown package.
 * The boolean method checks that a package name belongs to a uid. It uses
 * AppOpsManager.checkPackage when j.e() is true, and otherwise scans getPackagesForUid.
 */
package com.google.android.gms.common.b;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.j;

public class a {
    private final Context a;

    public a(Context context) {
        this.a = context;
    }

    public ApplicationInfo a(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo b(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    @TargetApi(19)
    public final boolean a(int callerUid, String callerPackageName) {
        if (j.e()) {
            // checkPackage throws SecurityException when the uid does not own the package, and
            // that case maps to false.
            try {
                ((AppOpsManager) this.a.getSystemService("appops")).checkPackage(callerUid, callerPackageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            String[] packages = this.a.getPackageManager().getPackagesForUid(callerUid);
            // A null package name, or a uid with no packages, gives false; otherwise only an exact
            // string match counts.
            if (callerPackageName != null && packages != null) {
                String[] candidates = packages;
                int count = packages.length;

                for (int index = 0; index < count; ++index) {
                    String callingPackage = candidates[index];
                    if (callerPackageName.equals(callingPackage)) {
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    public CharSequence a(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the application info with flags 0 before taking its label.
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }
}
