/*
 * Drawable-valued subclass of g, created by passing 0 to its constructor.
 */
package com.google.android.gms.internal.a;

import android.graphics.drawable.Drawable;

public final class e extends android.support.v4.f.g<Object, Drawable> {
    protected e() {
        super(0);
    }
}
