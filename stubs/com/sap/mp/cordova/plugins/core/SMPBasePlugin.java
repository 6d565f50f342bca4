package com.sap.mp.cordova.plugins.core;

import android.util.Log;

import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the base class of the mobile platform's Cordova plug-ins, which no registry
 * serves: a Cordova plug-in that hands out loggers.
 */
public class SMPBasePlugin extends CordovaPlugin {

    public ClientLogger getLogger(String tag) {
        return Supportability.getInstance().getClientLogManager(cordova.getActivity()).getLogger(tag);
    }

    public static void logStackTrace(ClientLogger logger, Throwable throwable) {
        logger.logDebug(Log.getStackTraceString(throwable));
    }
}
