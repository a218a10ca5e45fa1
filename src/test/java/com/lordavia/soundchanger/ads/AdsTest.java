package com.lordavia.soundchanger.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.lordavia.core.ads.AdSwitch;
import com.lordavia.core.ads.AdCallback;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.core.ads.model.AdItem;
import com.lordavia.soundchanger.act.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void everyAdTakesItsNoAdPath() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();

        List<String> events = new ArrayList<>();
        SplashAdManager.getInstance().showBanner(new FrameLayout(activity), events::add);
        assertEquals(List.of("no splash ad service"), events);

        NativeAdCreator.NativeAdOptions options = new NativeAdCreator.NativeAdOptions() {};
        assertNull(BannerAdManager.getInstance().createView(new AdItem(), options));
        assertNull(BannerAdManager.getInstance().createView(null, options));

        PageSwitchAdManager ads = PageSwitchAdManager.getInstance();
        AdCallback.Listener listener = new AdCallback.Listener() {};
        ads.registerListener(activity, listener);
        ads.prepareAd(activity);
        ads.showAd(activity);
        ads.showPageSwitchAd(activity);
        ads.unregisterListener(activity, listener);
        controller.pause().stop().destroy();
        assertTrue(activity.destroyed);
    }

    @Test
    public void adGateReturnsProviderAnswer() throws Exception {
        Field field = AdGate.class.getDeclaredField("adService");
        field.setAccessible(true);
        AdGate gate = AdGate.getInstance();
        Object saved = field.get(gate);
        try {
            field.set(gate, (AdSwitch) () -> true);
            assertTrue(gate.isEnabled());
            field.set(gate, (AdSwitch) () -> false);
            assertFalse(gate.isEnabled());
            field.set(gate, null);
            assertFalse(gate.isEnabled());
        } finally {
            field.set(gate, saved);
        }
    }
}
