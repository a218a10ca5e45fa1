/*
 * Singleton that times and runs full-screen ads using one Default provider from AppInitializer.
 * That provider is driven as a SplashAd if it is one and is otherwise cast to InterstitialAd.
 * showPageSwitchAd counts calls in the PRE_DEFAULT preferences. When the count reaches
 * pageSwitchInterval, it shows directly through showAdInternal if AdGate is enabled, and otherwise
 * only loads through showAd. Both paths first skip ads after a remove-ad purchase or during an
 * unexpired no-ad period, while the listener-based load and show methods skip those checks.
 */
package com.lordavia.soundchanger.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.app.AppInitializer;
import com.lordavia.core.ads.AdCallback;
import com.lordavia.core.ads.AdFactory;
import com.lordavia.core.ads.InterstitialAd;
import com.lordavia.core.ads.SplashAd;
import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.act.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class PageSwitchAdManager implements AdCallback{
    private static PageSwitchAdManager instance;
    private AdCallback adService;
    private SharedPreferences prefs;
    private final Map<Activity, Listener> listeners = new HashMap<>();

    /**
     * Public and mutable: a negative value turns page-switch ads off, and 0 or 1 makes every call
     * trigger one.
     */
    public static int pageSwitchInterval = 12;

    private PageSwitchAdManager(){
        prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        adService = AppInitializer.getInstance().createAd(AdFactory.AdProvider.Default);
    }

    public static final synchronized PageSwitchAdManager getInstance(){
        if(instance == null){
            instance = new PageSwitchAdManager();
        }
        return instance;
    }

    /**
     * Keeps each registered activity's listener until it unregisters.
     */
    public void registerListener(Activity activity, Listener listener) {
        listeners.put(activity, listener);
    }

    public void unregisterListener(Activity activity, Listener listener) {
        // Removal goes by activity key alone; the listener argument is not compared.
        listeners.remove(activity);
    }

    public void prepareAd(Activity activity) {
        // Null providers and interstitials fail this test, so the call does nothing for them.
        if(adService instanceof SplashAd){
            SplashAd splashAd = (SplashAd) adService;
            splashAd.hideSplash(activity);
        }
    }

    public void showAd(Activity activity) {
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if(isBuyRemoveAd){
            return;
        }
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // The expiry is in epoch milliseconds. For example, a value one hour after now blocks ads
        // for that hour, and the default -1 never blocks.
        if(noAdExpire != -1 && System.currentTimeMillis() < noAdExpire){
            return;
        }
        if(adService != null) {
            if (adService instanceof SplashAd) {
                SplashAd splashAd = (SplashAd) adService;
                splashAd.loadSplash(activity);
            } else {
                // Any non-splash provider must implement InterstitialAd, or this cast throws
                // ClassCastException.
                InterstitialAd interstitial = (InterstitialAd) adService;
                interstitial.load();
            }
        }
    }

    /**
     * Shows the ad directly; used when {@link AdGate} is enabled.
     * @param activity
     */
    private void showAdInternal(Activity activity) {
        boolean isBuyRemoveAd = prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
        if(isBuyRemoveAd){
            return;
        }
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if(noAdExpire != -1 && System.currentTimeMillis() < noAdExpire){
            return;
        }
        if(adService != null) {
            if (adService instanceof SplashAd) {
                // A null activity skips only the splash; the interstitial show takes no activity.
                if (activity != null) {
                    SplashAd splashAd = (SplashAd) adService;
                    splashAd.showSplash(activity);
                }
            } else {
                InterstitialAd interstitial = (InterstitialAd) adService;
                interstitial.show();
            }
        }
    }

    public void loadAdWithListener(Activity activity, Listener listener) {
        // Unlike showAd and showAdInternal, no purchase or no-ad checks are made here or in
        // showAdWithListener.
        if(adService != null) {
            if (adService instanceof SplashAd) {
                SplashAd splashAd = (SplashAd) adService;
                splashAd.loadSplash(activity, listener);
            } else {
                InterstitialAd interstitial = (InterstitialAd) adService;
                interstitial.load(listener);
            }
        }
    }

    public void showAdWithListener(Activity activity, Listener listener) {
        if(adService != null) {
            if (adService instanceof SplashAd) {
                // A splash reports to the listener that loadAdWithListener gave it.
                SplashAd splashAd = (SplashAd) adService;
                splashAd.showSplash(activity);
            } else {
                InterstitialAd interstitial = (InterstitialAd) adService;
                interstitial.show(listener);
            }
        }
    }

    // Counts page switches and shows an ad once the interval is reached.
    public void showPageSwitchAd(BaseActivity activity){
        if(MyApp.isFreeEdition() || pageSwitchInterval < 0){
            return;
        }
        // Trace with an interval of 12: the stored count starts at 1 and rises to 12 over eleven
        // calls. The twelfth call shows or loads an ad and writes 1 again, so every twelfth call
        // triggers one.
        int pageSwitchCount = prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
        SharedPreferences.Editor editor = prefs.edit();
        if(pageSwitchCount >= pageSwitchInterval){
            if(AdGate.getInstance().isEnabled()) {
                showAdInternal(activity);
            }else{
                showAd(activity);
            }
            pageSwitchCount = 1;
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", pageSwitchCount);
        }else{
            pageSwitchCount += 1;
            editor.putInt("KEY_SHOW_PAGE_SWITCH_AD", pageSwitchCount);
        }
        // apply writes asynchronously, and the count persists across launches through the
        // preferences file.
        editor.apply();
    }
}
