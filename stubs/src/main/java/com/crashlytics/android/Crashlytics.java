/*
 * Stand-in for the Crashlytics kit of the crash-reporting SDK (not served on Maven Central): it
 * reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
