/*
 * Checks CrashHelper's handling of uncaught exceptions against a handler installed beforehand: of
 * two installs the later delegate replaces the first, the first crash goes to that delegate and
 * then to the earlier handler and sets hasAppCrashed, and a later crash reaches only the earlier
 * handler.
 */
package com.lanviza.crashhandler;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHelperTest {

    @Test
    public void uncaughtExceptionReachesTheDelegateThenThePreviousHandler() throws Exception {
        final List<String> calls = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // This is the handler CrashHelper must pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.add("previous " + e.getMessage()));
        try {
            CrashHelper.install((t, e) -> calls.add("delegate " + e.getMessage()));
            // Only this second delegate must be called.
            CrashHelper.install((t, e) -> calls.add("delegate2 " + e.getMessage()));
            assertFalse(CrashHelper.hasAppCrashed());
            Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
            thread.start();
            thread.join();
            assertEquals(List.of("delegate2 boom", "previous boom"), calls);
            assertTrue(CrashHelper.hasAppCrashed());
            // a second crash, on another thread, goes straight to the previous handler
            thread = new Thread(() -> { throw new IllegalStateException("again"); });
            thread.start();
            thread.join();
            assertEquals(List.of("delegate2 boom", "previous boom", "previous again"), calls);
        } finally {
            CrashHelper.uninstall();
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
