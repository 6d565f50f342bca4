package com.sap.smp.client.supportability;

/**
 * Stand-in for the SDK's log manager: a logger per tag.
 */
public class ClientLogManager {

    public ClientLogger getLogger(String tag) {
        return new ClientLogger(tag);
    }
}
