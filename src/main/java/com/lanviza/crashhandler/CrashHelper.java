/*
 * Installs one shared default uncaught-exception handler that, on the first crash, sets the
 * crashed flag, calls the delegate and then passes the crash to the default handler that was in
 * place at install time. Any later crash goes to defaultExceptionHandler instead. Calling install
 * again while EXCEPTION_HANDLER is still the default only replaces the delegate.
 */
package com.lanviza.crashhandler;

public class CrashHelper {

    private static final Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            onCrash(t, e);
        }
    };

    private static CrashDelegate delegate;

    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Set on the first crash and never cleared, so every later crash takes the second-crash route.
     */
    private static boolean appCrashed;

    public static boolean hasAppCrashed() {
        return appCrashed;
    }

    public static void install(CrashDelegate d) {


        delegate = d;

        if (Thread.getDefaultUncaughtExceptionHandler() != EXCEPTION_HANDLER) {
            // On a reinstall after uninstall, the handler saved by the earlier install becomes the
            // fallback, rather than whatever is the default now.
            defaultExceptionHandler = exceptionHandler == null ? Thread.getDefaultUncaughtExceptionHandler() : exceptionHandler;
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(EXCEPTION_HANDLER);
        }
    }

    public static void uninstall() {
        if (exceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }

    private static void onCrash(Thread t, Throwable e) {

        // A second crash, e.g. one thrown inside the delegate or the previous handler, goes to
        // defaultExceptionHandler, the handler that was installed before this one first was.
        if (appCrashed) {
            defaultExceptionHandler.uncaughtException(t, e);
            return;
        } else {
            appCrashed = true;
            if (delegate != null) {
                delegate.didCrash(t, e);
            }
            exceptionHandler.uncaughtException(t, e);
        }
    }

}
