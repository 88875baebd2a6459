/*
 * Logs to android.util.Log under a fixed tag, prefixing each message with a bracketed list built
 * from the constructor's extra arguments. The constructor probes Log.isLoggable once and keeps the
 * lowest enabled priority, which only the debug method consults; the info, warning and error
 * methods always write. Messages are formatted with Locale.US only when arguments are given.
 */
package com.google.android.gms.common.a;

import android.util.Log;

import com.google.android.gms.common.internal.k;

import java.util.Locale;

public class a {
    private final String b;
    private final String a;
    private final k c;
    private final int d;

    public a(String tag, String... args) {
        this(tag, buildPrefix(args));
    }

    private a(String tag, String prefix) {
        this.b = prefix;
        this.a = tag;
        this.c = new k(tag);
        // lowest priority from VERBOSE (2) up to ASSERT (7) that is loggable for the tag
        int i = 2;
        // If no priority is loggable, the loop ends with i at 8, so a(level) is false for every
        // level from 2 to 7.
        while (7 >= i && !Log.isLoggable(tag, i)) {
            ++i;
        }
        this.d = i;
    }

    private static String buildPrefix(String... args) {
        if (args.length == 0) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (String arg : args) {
                // A length above 1 means something follows the '[', so args "x","y" give "[x,y] ".
                // An empty first argument leaves the length at 1, and the next one gets no comma.
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(arg);
            }
            builder.append(']')
                    .append(' ');
            return builder.toString();
        }
    }

    public boolean a(int level) {
        return this.d <= level;
    }

    public void a(String format, Object... args) {
        if (a(3)) {
            Log.d(this.a, e(format, args));
        }
    }

    public void b(String format, Object... args) {
        Log.i(this.a, e(format, args));
    }

    public void c(String format, Object... args) {
        Log.w(this.a, e(format, args));
    }

    public void d(String format, Object... args) {
        Log.e(this.a, e(format, args));
    }

    private final String e(String format, Object... args) {
        // Without arguments the format string is used as is, so a literal '%' in it is not parsed.
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        return this.b.concat(format);
    }
}
