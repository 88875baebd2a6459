/*
 * Acts as the process-wide uncaught exception handler: it logs the crash, clears the syncing flag,
 * logs the TAG values of classes on the crashing stack, then passes the exception to the earlier
 * default handler.
 */
package com.welririo.client.application;

import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.lang.reflect.Field;
import java.util.Stack;

public class UnexpectedExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction, so an instance must be created before it is installed as the
     * default.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public UnexpectedExceptionHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ArmLogger.error("UnexpectedExceptionHandler", ex, "Fatal unexpected error occured!");

        Stack<String> p = new Stack<String>();
        for (StackTraceElement x : ex.getStackTrace()) {
            if (x.getClassName() != null) {
                // Only consecutive frames of one class are merged. With frames A.run, A.call,
                // B.main from the top, the stack holds A then B, and popping yields B first, so
                // tags read from the outermost caller inward.
                if (p.isEmpty() || !p.peek().equals(x.getClassName())) p.push(x.getClassName());
            }
        }

        try {
            ServiceLocator.getSettings().edit()
                    .putSyncing(false).apply();
        } catch (Exception e) {
            ArmLogger.debug("UnexpectedExceptionHandler", e);
        }

        try {
            String s = "";

            // collect the TAG fields of the classes on the stack trace
            while (!p.isEmpty()) {
                Class<?> c = Class.forName(p.pop());

                for (Field x : c.getDeclaredFields()) {
                    if ("TAG".equals(x.getName())) {
                        x.setAccessible(true);

                        s += s.length() > 0 ? (" -> " + x.get(null)) : x.get(null);
                        break;
                    }
                }
            }

            ArmLogger.error("UnexpectedExceptionHandler", "Stack: " + s);
        } catch (Exception e) {
            ArmLogger.debug("UnexpectedExceptionHandler", e);
        }

        defaultHandler.uncaughtException(thread, ex);
    }
}
