// Stand-in for Samsung Knox SDK's com.sec.enterprise.AppIdentity (package name + signature of an app).
package com.sec.enterprise;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }
}
