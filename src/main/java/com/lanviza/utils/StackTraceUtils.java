/*
 * Turns exceptions and stack frames into text. flattenStackTrace prints a normal trace for short
 * stacks; for 256 or more frames it prints each distinct frame once, followed by a count of the
 * repeats. stackTraceToString prints the given frames one per line, and getStackTraceMessage keeps
 * the first line of a message.
 */
package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StackTraceUtils {
    /**
     * Stacks with fewer frames than this are printed in full.
     */
    private static final int MAX_ALLOWED_STACK_SIZE = 256;

    public static String flattenStackTrace(Throwable exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        StackTraceElement[] stackTrace = exception.getStackTrace();

        // printStackTrace also writes the exception header and its causes; the long-stack branch
        // writes only frame lines.
        if (stackTrace.length < MAX_ALLOWED_STACK_SIZE) {
            exception.printStackTrace(pw);
        } else {
            printStackTraceWithRemovedDuplicates(stackTrace, pw);
        }

        return sw.toString();
    }

    /**
     * Returns the text before the first newline, so "Boom", newline, "at x" gives "Boom". A
     * message without a newline comes back whole, and a null message throws.
     */
    public static String getStackTraceMessage(String message) {
        int lineFeedIndex = message.indexOf('\n');

        if (lineFeedIndex >= 0) {
            return message.substring(0, lineFeedIndex);
        } else {
            return message;
        }
    }

    public static String stackTraceToString(StackTraceElement[] stackTrace) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        printStackTrace(stackTrace, pw);

        return sw.toString();
    }

    private static void printStackTrace(StackTraceElement[] stackTraceElements, PrintWriter pw) {
        for (StackTraceElement e : stackTraceElements) {
            pw.println(e);
        }
    }

    private static void printStackTraceWithRemovedDuplicates(StackTraceElement[] stackTraceElements, PrintWriter pw) {
        // Frames are compared by their toString text, and first occurrences print in stack order.
        // The set is sized for 264 entries before it resizes.
        Set<String> uniqueElements = new HashSet<String>(MAX_ALLOWED_STACK_SIZE + 8);
        int duplicatesCount = 0;

        for (StackTraceElement element : stackTraceElements) {
            String stackTraceItemString = element.toString();

            if (!uniqueElements.contains(stackTraceItemString)) {
                pw.println(stackTraceItemString);
                uniqueElements.add(stackTraceItemString);
            } else {
                ++duplicatesCount;
            }
        }

        if (duplicatesCount > 0) {
            // For 300 frames of which 40 are distinct, 40 lines print, followed by "... 260 more".
            pw.println(String.format(Locale.ENGLISH, "        ... %d more", duplicatesCount));
        }
    }
}
