/*
 * Collects facts about the device: memory size from /proc/meminfo, the CPU core count from /sys
 * entries, the OS version, a root check, and a JSON summary of Build, display and locale values.
 * getDeviceData calls the other getters and caches the object it builds. getMemorySize and
 * getNumCores each cache their own result in an instance field, where -1 means not yet read. All
 * caches belong to the instance.
 */
package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Device {
    private static final String SYS_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";
    private static final String PROC_MEMINFO = "/proc/meminfo";
    private static final String TEST_KEYS = "test-keys";
    private static final String SYSTEM_APP_SUPERUSER_APK = "/system/app/Superuser.apk";
    private static final String OS_VERSION = "os.version";

    /**
     * -1 means not yet computed. getNumCores stores either the count or its fallback of 1 here.
     */
    private int numCores = -1;
    /**
     * Total memory in kB as read from MemTotal: 0 after a failed read, -1 before the first read.
     */
    private int memorySize = -1;

    private JSONObject deviceData;

    public int getMemorySize() {
        try {
            // A value of -1 means not yet read. The cache is set to 0 before the file is read, so
            // after a failure the file is not read again.
            if (memorySize >= 0) {
                return memorySize;
            }

            memorySize = 0;
            // The whole line must match. For the line "MemTotal:  3882340 kB", group 1 is 3882340,
            // and that count in kB is what gets cached.
            Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
            BufferedReader reader = new BufferedReader(new FileReader(PROC_MEMINFO));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    // A number too large for an int throws NumberFormatException, which the catch
                    // below handles, and the cached value stays 0.
                    memorySize = Integer.valueOf(m.group(1));
                    break;
                }
            }
            reader.close();

            return memorySize;
        } catch (Exception e) {
            Log.e(Config.TAG, "failed to get memory size");
        }

        return 0;
    }

    @SuppressWarnings("Convert2Lambda")
    public int getNumCores() {
        try {
            if (numCores >= 0) {
                return numCores;
            }

            // Get directory containing CPU info
            File dir = new File(SYS_DEVICES_SYSTEM_CPU);
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Check if filename is "cpu", followed by a single digit number
                    return Pattern.matches("cpu[0-9]", name);
                }
            });

            // Return the number of cores (virtual CPU devices)
            numCores = files.length;

            return numCores;
        } catch (Exception e) {
            // Default to return 1 core
            numCores = 1;
            return numCores;
        }
    }

    public String getOsVersion() {
        // Returns null if the os.version property is unset.
        return System.getProperty(OS_VERSION);
    }

    /**
     * Returns true if the build tags contain test-keys or the Superuser.apk file exists. Any
     * throwable from the file check counts as not found.
     */
    public boolean isRoot() {

        if (Build.TAGS != null && Build.TAGS.contains(TEST_KEYS)) {
            return true;
        }

        try {
            File file = new File(SYSTEM_APP_SUPERUSER_APK);
            //noinspection RedundantIfStatement
            if (file.exists()) {
                return true;
            }
        } catch (Throwable ignore) {
        }

        return false;
    }

    /**
     * Built once per instance and returned as is afterwards. Numbers are stored as strings, so
     * apiLevel 30 is stored as "30".
     */
    public JSONObject getDeviceData(final Context context) {
        if (deviceData != null) {
            return deviceData;
        }

        try {
            // The field is assigned before it is filled. If a put throws, the exception is
            // ignored, and the partly filled object is cached and returned from then on.
            deviceData = new JSONObject();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // JSONObject.put with a null value removes the key instead of storing it, so a null
            // Build field leaves its key out.
            deviceData.put("product", Build.PRODUCT);
            deviceData.put("deviceModel", Build.MODEL);
            deviceData.put("brand", Build.BRAND);
            deviceData.put("bootloader", Build.BOOTLOADER);
            deviceData.put("board", Build.BOARD);
            deviceData.put("deviceId", Build.ID);
            deviceData.put("device", Build.DEVICE);
            deviceData.put("display", Build.DISPLAY);
            deviceData.put("manufacturer", Build.MANUFACTURER);
            deviceData.put("osRelease", Build.VERSION.RELEASE);
            deviceData.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            deviceData.put("screenWidth", String.valueOf(displayMetrics.widthPixels));
            deviceData.put("screenHeight", String.valueOf(displayMetrics.heightPixels));
            deviceData.put("screenDensity", String.valueOf(displayMetrics.densityDpi));
            // getNumCores and getMemorySize use their own caches, so these values match what those
            // getters return elsewhere on this instance.
            deviceData.put("cpuCores", String.valueOf(getNumCores()));
            deviceData.put("abi", Build.CPU_ABI);
            deviceData.put("abi2", Build.CPU_ABI2);
            deviceData.put("memorySize", String.valueOf(getMemorySize()));
            deviceData.put("osVersion", getOsVersion());
            deviceData.put("isRoot", String.valueOf(isRoot()));
            deviceData.put("localeCountry", Locale.getDefault().getCountry());
            deviceData.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception ignore) {
        }

        return deviceData;
    }
}
