// Stand-in for Samsung Knox SDK's android.app.enterprise.AppControlInfo (one admin's entries of an app list).
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries;

    AppControlInfo(String adminPackageName, List<String> entries) {
        this.adminPackageName = adminPackageName;
        this.entries = new ArrayList<>(entries);
    }
}
