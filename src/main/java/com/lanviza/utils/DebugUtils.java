/*
 * Debug logging helpers built around log, which joins its arguments and hands them to logDebug.
 * logDebug writes only inside its build-type check and only for callers whose class carries LogMe,
 * and it prefixes each line with the caller's class, method and line number. isRunningTest detects
 * an instrumentation test by whether the Espresso class can be loaded, and it caches that answer.
 */
package com.lanviza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.lanviza.Config;

import java.util.concurrent.atomic.AtomicBoolean;

public class DebugUtils {

    /**
     * Null until isRunningTest first runs; after that it holds the cached answer.
     */
    private static AtomicBoolean isRunningTest;

    /**
     * Synchronized, so the class lookup runs only once even if two threads call this together.
     * Later calls only read the cached flag.
     */
    private static synchronized boolean isRunningTest() {
        if (isRunningTest == null) {
            boolean runningTest;

            try {
                Class.forName("android.support.test.espresso.Espresso");
                log("Running in tests");
                runningTest = true;
            } catch (ClassNotFoundException e) {
                runningTest = false;
            }

            isRunningTest = new AtomicBoolean(runningTest);
        }

        return isRunningTest.get();
    }

    @SuppressLint("MissingPermission")
    public static void keepScreenOn(final Activity activity) {
    }


    /**
     * Each argument is appended as by String.valueOf and followed by a newline, so log("a", 1)
     * yields a, newline, 1, newline. A Throwable in the last position also appears as text, and it
     * is passed on separately so its stack trace is logged as well.
     */
    public static void log(Object... l) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (Object i : l) {
            stringBuilder.append(i).append('\n');
        }

        if (l.length > 0 && l[l.length - 1] instanceof Throwable) {
            Throwable e = (Throwable) l[l.length - 1];
            logDebug(stringBuilder.toString(), e);
        } else {
            logDebug(stringBuilder.toString(), null);
        }
    }

    /**
     * Marker that logDebug looks for on the calling class.
     */
    public @interface LogMe {
    }

    private static void logDebug(String message, Throwable throwable) {
        if ("release".contains("debug")) {
            // Frame 4 of the current stack is taken as the caller, and class, method and line are
            // all read from that same index so they describe one frame. Adding or removing a call
            // between the caller and this point would change which frame index 4 names.
            String className = Thread.currentThread().getStackTrace()[4].getClassName();
            boolean myClass = false;
            try {
                Class clz = Class.forName(className);
                if (clz.getAnnotation(LogMe.class) != null) {
                    myClass = true;
                }
            } catch (ClassNotFoundException ignore) {
            }

            if (myClass) {
                // Keeps the part after the last dot. For a class with no package, lastIndexOf
                // gives -1 and the whole name is kept.
                String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
                String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
                int lineNumber = Thread.currentThread().getStackTrace()[4].getLineNumber();
                // A throwable goes to Log.e together with its trace; otherwise the message goes to
                // Log.d.
                if (throwable != null) {
                    Log.e(Config.DEBUG_TAG, simpleClassName + "." + methodName + "():" + lineNumber + " " + message, throwable);
                } else {
                    Log.d(Config.DEBUG_TAG, simpleClassName + "." + methodName + "():" + lineNumber + " " + message);
                }
            }
        }
    }
}
