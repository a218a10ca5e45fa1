/*
 * Supplies one lazily created AdFactory whose methods do nothing: init ignores the application,
 * and every switch or ad lookup returns null for any provider, so callers receive no ad objects
 * from it.
 */
package com.lordavia.common.app;

import android.app.Application;

import com.lordavia.core.ads.AdCallback;
import com.lordavia.core.ads.AdFactory;
import com.lordavia.core.ads.AdSwitch;
import com.lordavia.core.ads.BannerAd;
import com.lordavia.core.ads.NativeAdCreator;

public class AppInitializer implements AdFactory {

	private static AdFactory instance;

	private AppInitializer() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static AdFactory getInstance() {
		if (instance == null) {
			instance = new AppInitializer();
		}
		return instance;
	}

	@Override
	public void init(Application application) {

	}

	@Override
	public AdSwitch getAdSwitch(AdProvider provider) {
		return null;
	}

	@Override
	public AdCallback createAd(AdProvider provider) {
		return null;
	}

	@Override
	public BannerAd createBannerAd(AdProvider provider) {
		return null;
	}

	@Override
	public NativeAdCreator createNativeAd(AdProvider provider) {
		return null;
	}
}
