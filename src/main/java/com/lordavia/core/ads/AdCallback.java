/*
 * Marker type with an empty nested Listener, which the interstitial and splash ad interfaces
 * extend and accept.
 */
package com.lordavia.core.ads;

public interface AdCallback {
    interface Listener {
    }
}
