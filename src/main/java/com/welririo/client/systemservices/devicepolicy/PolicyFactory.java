/*
 * Builds the policy, unenrollment and listener objects, choosing the handler class by the running
 * SDK level and passing each handler the application context.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.content.Context;
import android.os.Build;

import com.welririo.common.Constants;
import com.welririo.common.Utils;

public class PolicyFactory {

    public static DevicePolicy getDevicePolicy(Context context) {
        // Levels are checked from newest down. Example: SDK 25 fails the O test and gets
        // NougatPolicyHandler with DEVICE_ADMIN, and below Lollipop the base DeviceAdminImpl is
        // used.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return new OreoPolicyHandler(context.getApplicationContext(), NougatPolicyHandler.AdminType.DEVICE_ADMIN);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return new NougatPolicyHandler(context.getApplicationContext(), NougatPolicyHandler.AdminType.DEVICE_ADMIN);
        }
        else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopPolicyHandler(context.getApplicationContext());
        }
        else {
            return new DeviceAdminImpl(context.getApplicationContext());
        }
    }

    public static PolicyAction getUnenrollmentHandler(Context context){
        // Profile owner mode gets the work-profile handler, and every other mode, NORMAL included,
        // gets the device handler.
        if (Constants.ManagementMode.PROFILE_OWNER.equals(Utils.getOwnerType(context))) {
            return new WorkProfileUnenrollmentHandler();
        } else {
            return new DeviceUnenrollmentHandler();
        }
    }

    public static PolicyListener getPolicyListener(Context context) {
        return new SecurityActionExecutor(context);
    }

    public static ProfilePolicy getProfilePolicy(Context context) {
        // Profile policy needs at least Nougat. Below that, every call on the returned handler
        // throws ServiceException.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return new OreoPolicyHandler(context.getApplicationContext(), NougatPolicyHandler.AdminType.PROFILE_ADMIN);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return new NougatPolicyHandler(context.getApplicationContext(), NougatPolicyHandler.AdminType.PROFILE_ADMIN);
        }
        else {
            return new UnsupportedPolicyHandler(context.getApplicationContext());
        }
    }
}
