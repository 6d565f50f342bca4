/*
 * One-method callback; tests register a lambda that counts down a latch on evictAll.
 */
package com.sap.kapsel.browser.cache;

/**
 * Told by the CacheManager implementation when the whole browser cache must be dropped.
 */
public interface CacheListener {
    void evictAll();
}
