/*
 * Intent action strings for device boot completion and the app's own alarm tick.
 */
package com.renvinia.mikuweather2.constants;

public class Constants {
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_ALARM_TICK = "com.renvinia.mikuweather2.ALARM_TICK";
}
