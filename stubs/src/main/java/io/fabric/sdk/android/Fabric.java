/*
 * Stand-in for the Fabric crash-reporting SDK (not served on Maven Central): starting it does
 * nothing, so the app's screens and service run without a crash-reporting service.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}
