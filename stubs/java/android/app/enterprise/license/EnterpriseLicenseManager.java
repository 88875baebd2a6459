// Stand-in for Samsung Knox SDK's android.app.enterprise.license.EnterpriseLicenseManager (licence activation); it refuses every key.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * No licence server is reachable from the stand-in: every activation is refused, and the result
     * is broadcast to the calling admin as a failure.
     */
    public void activateLicense(String licenseKey) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.setPackage(context.getPackageName());
        status.putExtra("result", 1);
        status.putExtra("status", "fail");
        context.sendBroadcast(status);
    }
}
