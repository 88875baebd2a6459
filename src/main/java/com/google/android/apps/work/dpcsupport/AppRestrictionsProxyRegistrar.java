/*
 * Public entry point for turning on the managed-configurations proxy. The constructor rejects a
 * null context or admin component. enableProxy asks ManifestChecker whether the proxy service is
 * declared and, only if it is, saves the admin component through
 * AppRestrictionsProxyHandler.enable for the handler to read later. Otherwise it logs and throws
 * IllegalStateException, and nothing is saved.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Registrar for managed configuration proxy enablement.
 *
 * <p>Saves the admin component for the managed configurations proxy after checking that the
 * proxy service is declared in the manifest.
 */
@TargetApi(21)
public class AppRestrictionsProxyRegistrar {
  private final Context context;
  private final ComponentName adminComponent;

  public AppRestrictionsProxyRegistrar(Context context, ComponentName adminComponent) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (adminComponent == null) {
      throw new NullPointerException("Admin component cannot be null");
    }

    this.context = context;
    this.adminComponent = adminComponent;
  }

  public void enableProxy() {
    // A fresh checker, built with its own DeviceOwnerChecker, is used on every call.
    ManifestChecker manifestChecker =
        new ManifestChecker(context, adminComponent, new DeviceOwnerChecker(context));
    String requiredService =
        "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";
    // The component is persisted only after the service check passes; the failure branch throws so
    // the caller cannot miss that the proxy stayed off.
    if (manifestChecker.checkService(requiredService)) {
      AppRestrictionsProxyHandler.enable(context, adminComponent);
    } else {
      String errorMessage = String.format("Missing service %s in manifest.", requiredService);
      Log.e("dpcsupport", errorMessage);
      throw new IllegalStateException(errorMessage);
    }
  }
}
