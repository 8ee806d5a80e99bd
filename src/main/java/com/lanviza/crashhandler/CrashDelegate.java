package com.lanviza.crashhandler;

/**
 * Told about an uncaught exception before the previously installed handler gets it.
 */
public interface CrashDelegate {
    public void didCrash(Thread thread, Throwable throwable);
}
