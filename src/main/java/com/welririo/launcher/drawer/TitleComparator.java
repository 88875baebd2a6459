/*
 * Orders apps by passing their titles to ComparisonsKt.a; AppDrawerController uses it before
 * grouping apps by first letter.
 */
package com.welririo.launcher.drawer;

import c8.AppInfo;

import java.util.Comparator;

import y8.ComparisonsKt;

public final class TitleComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.a(((AppInfo) t).getTitle(), ((AppInfo) t2).getTitle());
    }
}
