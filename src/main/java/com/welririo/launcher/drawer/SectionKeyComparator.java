/*
 * Orders section keys by their text form, passing String.valueOf of each Character to
 * ComparisonsKt.a, so a null key becomes the text "null".
 */
package com.welririo.launcher.drawer;

import java.util.Comparator;

import y8.ComparisonsKt;

public final class SectionKeyComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.a(String.valueOf((Character) t), String.valueOf((Character) t2));
    }
}
