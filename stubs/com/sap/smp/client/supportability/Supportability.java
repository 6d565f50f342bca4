package com.sap.smp.client.supportability;

import android.content.Context;

/**
 * Stand-in for the supportability (logging) library of the mobile platform SDK, which no
 * registry serves: it hands out loggers that write to android.util.Log.
 */
public class Supportability {

    private static final Supportability INSTANCE = new Supportability();

    public static Supportability getInstance() {
        return INSTANCE;
    }

    public ClientLogManager getClientLogManager(Context context) {
        return new ClientLogManager();
    }
}
