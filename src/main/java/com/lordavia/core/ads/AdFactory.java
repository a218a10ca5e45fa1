/*
 * Contract for ad setup: init receives the Application, then each method returns a switch, generic
 * ad, banner or native-view creator for one provider.
 */
package com.lordavia.core.ads;

import android.app.Application;

public interface AdFactory {

    enum AdProvider{
        Default,
        AdMob,
        Facebook,
        XiaoMi,
        Oppo,
        GDT,
        Baidu,
        AdHub
    }

    void init(Application application);

    AdSwitch getAdSwitch(AdProvider adProvider);

    AdCallback createAd(AdProvider adProvider);

    BannerAd createBannerAd(AdProvider adProvider);

    NativeAdCreator createNativeAd(AdProvider adProvider);
}
