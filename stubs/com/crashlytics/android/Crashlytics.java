// Stand-in for Crashlytics (crash reporting is not served here): logException writes the error to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
    public static void logException(Throwable throwable)
    {
        Log.e("Crashlytics", "reported", throwable);
    }
}
