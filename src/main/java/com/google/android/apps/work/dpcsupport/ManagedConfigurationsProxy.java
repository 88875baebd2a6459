package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service the Play Store binds to hand over managed configurations; each message goes to
 * {@link AppRestrictionsProxyHandler}.
 */
public class ManagedConfigurationsProxy extends Service {
  private Messenger messenger;

  @Override
  public void onCreate() {
    super.onCreate();
    messenger = new Messenger(new AppRestrictionsProxyHandler(this));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
