/*
 * Checks device data, stack trace flattening and the string and logging helpers under Robolectric,
 * against the application context and fixed inputs.
 */
package com.lanviza.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void deviceDataHasMemoryCoresAndScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject data = new Device().getDeviceData(context);
        // Memory size and core count come back as strings and must parse to positive ints, while
        // the screen sizes are ints equal to the display metrics.
        assertTrue(Integer.parseInt(data.getString("memorySize")) > 0);
        assertTrue(Integer.parseInt(data.getString("cpuCores")) > 0);
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, data.getInt("screenWidth"));
        assertEquals(context.getResources().getDisplayMetrics().heightPixels, data.getInt("screenHeight"));
    }

    @Test
    public void longStackTraceIsDeduplicated() {
        Exception exception = new Exception("first\nsecond", new IllegalStateException("cause"));
        assertTrue(StackTraceUtils.flattenStackTrace(exception).contains("Caused by: java.lang.IllegalStateException"));
        // Only the first line of a multi-line message is expected back.
        assertEquals("first", StackTraceUtils.getStackTraceMessage(exception.getMessage()));

        // 300 frames alternate between call0 and call1. The expected text keeps the first two and
        // collapses the other 298 into one count line.
        StackTraceElement[] frames = new StackTraceElement[300];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("Loop", "call" + (i % 2), "Loop.java", 1);
        }
        exception.setStackTrace(frames);
        // Line separators are normalised to \n so the expected text holds on any OS.
        assertEquals("Loop.call0(Loop.java:1)\nLoop.call1(Loop.java:1)\n        ... 298 more\n",
                StackTraceUtils.flattenStackTrace(exception).replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void stringUtils() {
        // Without a separator the parts are joined with a comma; a null separator joins them with
        // nothing.
        assertEquals("a,b", StringUtils.implode(new String[]{"a", "b"}));
        assertEquals("ab", StringUtils.implode(Arrays.asList("a", "b"), null));
        // The \x41 escape decodes to A and + to a space, while a malformed percent sequence such
        // as %zz is left as it is.
        assertEquals("A b", StringUtils.decodeUrl("\\x41+b"));
        assertEquals("%zz", StringUtils.decodeUrl("%zz"));
        // Each byte becomes two lowercase hex digits, read as unsigned, so 0xFF gives ff.
        assertEquals("0a:ff", StringUtils.toColonSeparatedHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("a%26b", StringUtils.urlEncode("a&b"));
        assertTrue(StringUtils.isValidEmail("shop@example.com"));
        assertFalse(StringUtils.isValidEmail("shop"));
        // Null becomes an empty string and surrounding spaces are trimmed.
        assertEquals("", StringUtils.clean(null));
        assertEquals("x", StringUtils.clean(" x "));
        // Logging with an exception, with null, or with no arguments only has to complete without
        // throwing.
        DebugUtils.log("message", new Exception("logged"));
        DebugUtils.log("message", null);
        DebugUtils.log();
    }
}
