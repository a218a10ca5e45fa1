/*
 * Singleton that decides whether a native ad view is made and which provider makes it. createView
 * reads the same PRE_DEFAULT preferences as the page-switch ads. A bought remove-ad flag blocks
 * every item, and a live no-ad period blocks all but the remove-ad banner. Otherwise the item's
 * type picks the Facebook creator or the Default creator from AppInitializer.
 */
package com.lordavia.soundchanger.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.common.app.AppInitializer;
import com.lordavia.core.ads.AdFactory;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.core.ads.model.AdItem;
import com.lordavia.soundchanger.MyApp;

public class BannerAdManager implements NativeAdCreator {

    private static BannerAdManager instance;
    private NativeAdCreator defaultProvider;
    private NativeAdCreator facebookProvider;

    public static AdItem defaultBannerType;
    public static AdItem facebookBannerType;
    public static AdItem removeAdBannerType;
    public static AdItem exitBannerType;

    private BannerAdManager() {
        defaultProvider = AppInitializer.getInstance().createNativeAd(AdFactory.AdProvider.Default);
        facebookProvider = AppInitializer.getInstance().createNativeAd(AdFactory.AdProvider.Facebook);
    }

    public static final synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    @Override
    public View createView(AdItem adItem, NativeAdOptions options) {
        NativeAdCreator adProvider = null;

        if (adItem != null) {
            SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
            // Checked before the expiry, so a purchase also hides the remove-ad banner.
            boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
            if (isBuyRemoveAd) {
                return null;
            }
            // The expiry is an epoch time in milliseconds compared with
            // System.currentTimeMillis(), and the default -1 means no period. The remove-ad item
            // is matched by reference, not by equals.
            long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
            // The remove-ad banner is still shown while the no-ad period lasts.
            if (removeAdBannerType != adItem && noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) {
                return null;
            }

            if (adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_ALL
                    || adItem.getType() == AdItem.AdType.TYPE_FACEBOOK_SMALL) {
                adProvider = facebookProvider;
            } else {
                adProvider = defaultProvider;
            }

            // Either provider may be null if AppInitializer returned none, and then no view is
            // made.
            return adProvider != null ? adProvider.createView(adItem, options) : null;
        } else {
            return null;
        }
    }
}
