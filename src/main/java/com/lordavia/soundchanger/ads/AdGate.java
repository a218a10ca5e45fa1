/*
 * Lazily creates one shared gate that holds the Default provider's AdSwitch from AppInitializer
 * and answers isEnabled by asking it.
 */
package com.lordavia.soundchanger.ads;

import com.lordavia.common.app.AppInitializer;
import com.lordavia.core.ads.AdFactory;
import com.lordavia.core.ads.AdSwitch;

public class AdGate implements AdSwitch {
    private static AdGate instance;
    private AdSwitch adService;

    private AdGate(){
        adService = AppInitializer.getInstance().getAdSwitch(AdFactory.AdProvider.Default);
    }

    /**
     * Synchronized so that concurrent first calls still build one instance; the provider is
     * fetched only once, in the constructor.
     */
    public static final synchronized AdGate getInstance(){
        if(instance == null){
            instance = new AdGate();
        }
        return instance;
    }

    // The provider's answer is returned; with no provider this reports disabled.
    @Override
    public boolean isEnabled() {
        if (adService != null) {
            return adService.isEnabled();
        }
        return false;
    }
}
