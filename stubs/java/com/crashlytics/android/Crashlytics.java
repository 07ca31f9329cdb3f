/*
 * Stand-in for Crashlytics (Fabric's crash reporting), which no reachable registry serves.
 * Crash reports are a remote service: this kit only lets the app's start run.
 */
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Empty here; Crashlytics itself records the exception as a non-fatal.
     */
    public static void logException(Throwable throwable) {
    }
}
