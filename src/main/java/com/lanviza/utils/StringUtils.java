/*
 * String helpers for joining collections and arrays with a delimiter, URL encoding and decoding,
 * hex formatting of bytes, trimming and email checks. The array forms of implode wrap the array as
 * a list and use the collection form. The one-argument forms supply a comma as the delimiter.
 */
package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {

    public static String implode(Collection<String> items) {
        return implode(items, ',');
    }

    /**
     * Puts the delimiter only between items, never before the first or after the last. A null
     * delimiter concatenates, an empty collection gives an empty string, and null items appear as
     * "null".
     */
    public static String implode(Collection<String> items, Character delimitter) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();

        for (String item : items) {
            if (!first && delimitter != null) {
                sb.append(delimitter);
            }

            sb.append(item);
            first = false;
        }

        return sb.toString();
    }

    public static String implode(String[] items) {
        return StringUtils.implode(Arrays.asList(items));
    }

    public static String implode(String[] items, Character delimitter) {
        return StringUtils.implode(Arrays.asList(items), delimitter);
    }

    /**
     * Form encoding in UTF-8, so a space becomes "+". Returns null on any failure.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Throwable ignore) {
        }

        return null;
    }

    /**
     * Turns \xHH escapes into %HH, then URL-decodes, so "a\x2Fb" becomes "a/b". A "+" also decodes
     * to a space. On any failure, such as a stray "%", the unmodified input is returned.
     */
    public static String decodeUrl(String url) {
        String modifiedUrl;

        try {
            modifiedUrl = url.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1");
            return URLDecoder.decode(modifiedUrl, "UTF-8");
        } catch (Exception ignore) {
        }

        return url;
    }

    public static String toHexString(byte[] bytes) {

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first digit keeps two with a
            // leading zero. Byte 0x0A gives 266, then "10a", then "0a"; byte -1 masks to 255,
            // giving "1ff", then "ff".
            stringBuffer.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return stringBuffer.toString();
    }

    public static String toColonSeparatedHexString(byte[] bytes) {
        String string = StringUtils.toHexString(bytes);
        // Each byte takes two hex chars plus a colon, so n bytes need 3n chars, and the final
        // colon is cut by the length minus one below. At least one byte is expected: for an empty
        // array that length is -1, and the String constructor throws.
        char[] result = new char[string.length() + string.length() / 2];
        int resInd = 0;
        for (int i = 0; i < string.length(); i += 2) {
            result[resInd++] = string.charAt(i);
            result[resInd++] = string.charAt(i + 1);
            result[resInd++] = ':';
        }

        return new String(result, 0, result.length - 1);
    }

    @SuppressWarnings("rawtypes")
    public static String toString(List list) {

        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (Object item : list) {
            if (!first) {
                builder.append(',');
            }

            first = false;
            builder.append(String.valueOf(item));
        }

        return builder.toString();
    }

    /**
     * Returns the input trimmed, or an empty string for null, e.g. for logging a value.
     */
    public static String clean(String string) {
        return string == null ? "" : string.trim();
    }

    /**
     * Returns `true` if given input is a valid email address, `false` otherwise
     */
    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty treats null and zero length alike, so both return false before the
        // pattern runs.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
