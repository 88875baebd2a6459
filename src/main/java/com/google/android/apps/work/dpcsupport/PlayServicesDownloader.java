package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback2.AddErrorCode;

/**
 * First step of a Play services update: the new APK is fetched by the Play Store's package update
 * service, so this checks that the service is there before {@link PlayServicesUpdater} binds it.
 */
class PlayServicesDownloader {
  private final Context context;
  private final Handler handler;

  PlayServicesDownloader(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void start(final AddAccountCallback2 callback) {
    Intent intent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
    intent.setPackage("com.android.vending");
    final boolean available = context.getPackageManager().resolveService(intent, 0) != null;
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (available) {
          callback.onSuccess();
        } else {
          Log.e("dpcsupport", "Play Store package update service not found.");
          callback.onError(AddErrorCode.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
      }
    });
  }
}
