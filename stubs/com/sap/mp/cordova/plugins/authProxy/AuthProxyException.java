package com.sap.mp.cordova.plugins.authProxy;

/**
 * Stand-in for the AuthProxy plug-in's exception: a request that could not be made.
 */
public class AuthProxyException extends Exception {

    public AuthProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
