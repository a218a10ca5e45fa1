/*
 * Splash ad lifecycle with load (optionally with a listener), show, hide and destroy, each taking
 * the hosting Activity.
 */
package com.lordavia.core.ads;

import android.app.Activity;

public interface SplashAd extends AdCallback{
    void loadSplash(Activity activity);

    void loadSplash(Activity activity,Listener listener);

    void showSplash(Activity activity);

    void hideSplash(Activity activity);

    void destroySplash(Activity activity);

}
