/*
 * Singleton that forwards banner requests to the Default provider's BannerAd from AppInitializer,
 * which is created once in the constructor.
 */
package com.lordavia.soundchanger.ads;

import android.view.ViewGroup;

import com.lordavia.common.app.AppInitializer;
import com.lordavia.core.ads.AdFactory;
import com.lordavia.core.ads.BannerAd;

public class SplashAdManager implements BannerAd {
    private static SplashAdManager instance;
    private BannerAd splashProvider;

    private SplashAdManager() {
        splashProvider = AppInitializer.getInstance().createBannerAd(AdFactory.AdProvider.Default);
    }

    public static final synchronized SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }
        return instance;
    }

    @Override
    public void showBanner(ViewGroup bannerTemplate, BannerListener listener) {
        // With no provider, the listener gets one event with a fixed message and nothing is shown;
        // a null listener makes this a silent return.
        if (splashProvider == null) {
            if (listener != null) {
                listener.onBannerEvent("no splash ad service");
            }
            return;
        }
        splashProvider.showBanner(bannerTemplate, listener);
    }
}
