// Stand-in for the Play Store's signing certificates, which can't be had here: placeholder values
// that match no real Play Store, so every signature check against them refuses until a run
// installs a Play Store package signed with one of them.
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

final class PlayStoreSignatures {
  static final Signature RELEASE_SIGNATURE = new Signature("0a0b0c0d01");

  static final Signature DEBUG_SIGNATURE = new Signature("0a0b0c0d02");

  private PlayStoreSignatures() {}
}
