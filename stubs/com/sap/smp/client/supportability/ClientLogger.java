package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * Stand-in for the SDK's logger: each line goes to android.util.Log under the logger's tag.
 */
public class ClientLogger {

    private final String tag;

    ClientLogger(String tag) {
        this.tag = tag;
    }

    public void logDebug(String message) {
        Log.d(tag, message);
    }

    public void logDebug(String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public void logError(String message) {
        Log.e(tag, message);
    }
}
