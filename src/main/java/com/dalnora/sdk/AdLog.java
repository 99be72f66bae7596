/*
 * Writes error messages to Android's log under one fixed tag.
 */
package com.dalnora.sdk;

import android.util.Log;

public class AdLog {

    private static final String TAG = "DalnoraAd";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
