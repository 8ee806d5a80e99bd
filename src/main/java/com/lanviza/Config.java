/*
 * Holds the log tags; AutoUpdateActivity logs its failures under TAG.
 */
package com.lanviza;

public class Config {

    public static final String TAG = "Lanviza";
    public static final String DEBUG_TAG = "LanvizaDebug";
}
