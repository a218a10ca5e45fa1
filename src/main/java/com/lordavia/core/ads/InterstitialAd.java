/*
 * Interstitial contract with load and show, each optionally taking a callback listener.
 */
package com.lordavia.core.ads;

public interface InterstitialAd extends AdCallback{


    void load();
    void load(AdCallback.Listener listener);

    void show();

    void show(AdCallback.Listener listener);


}
