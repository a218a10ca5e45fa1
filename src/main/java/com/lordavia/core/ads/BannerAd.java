/*
 * Banner contract that shows a banner inside a given container and reports events to a listener as
 * strings.
 */
package com.lordavia.core.ads;

import android.view.ViewGroup;

public interface BannerAd {
    interface BannerListener {
        void onBannerEvent(String event);
    }

    void showBanner(ViewGroup container,BannerListener bannerListener);

}
