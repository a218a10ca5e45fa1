/*
 * Robolectric tests for the ad layer: the no-ad paths of the three managers, AdGate's answer from
 * its AdSwitch, the splash screen's timing with a native ad, and how showAdWithListener routes to
 * a SplashAd. Tests that swap a private field on a singleton read it first and put it back in a
 * finally block, so later tests see the original instance state. Lifecycle and looper timing come
 * from Robolectric's simulated clock.
 */
package com.lordavia.soundchanger.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lordavia.core.ads.AdSwitch;
import com.lordavia.core.ads.AdCallback;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.core.ads.SplashAd;
import com.lordavia.core.ads.model.AdItem;
import com.lordavia.soundchanger.act.BaseActivity;
import com.lordavia.soundchanger.act.SplashActivity;
import com.lordavia.soundchanger.activityes.RecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        // Pausing the shadow Choreographer keeps frame callbacks from running on their own, so
        // timing follows only what the test advances.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void everyAdTakesItsNoAdPath() {
        // setup() drives the activity through create, start and resume before any ad call.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();

        List<String> events = new ArrayList<>();
        // The callback collects every message, so the assertion also proves exactly one report was
        // made.
        SplashAdManager.getInstance().showBanner(new FrameLayout(activity), events::add);
        assertEquals(List.of("no splash ad service"), events);

        NativeAdCreator.NativeAdOptions options = new NativeAdCreator.NativeAdOptions() {};
        // The test expects null both for a blank AdItem and for a null item.
        assertNull(BannerAdManager.getInstance().createView(new AdItem(), options));
        assertNull(BannerAdManager.getInstance().createView(null, options));

        PageSwitchAdManager ads = PageSwitchAdManager.getInstance();
        AdCallback.Listener listener = new AdCallback.Listener() {};
        // Every PageSwitchAdManager entry point is called in a register, prepare, show, unregister
        // order; the test only needs none of them to throw.
        ads.registerListener(activity, listener);
        ads.prepareAd(activity);
        ads.showAd(activity);
        ads.showPageSwitchAd(activity);
        ads.unregisterListener(activity, listener);
        // Finishing the lifecycle after the ad calls checks that they left nothing that blocks the
        // activity's teardown.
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
            // AdSwitch is cast from a lambda, so it has a single boolean method whose result
            // isEnabled is expected to pass on.
            field.set(gate, (AdSwitch) () -> true);
            assertTrue(gate.isEnabled());
            field.set(gate, (AdSwitch) () -> false);
            assertFalse(gate.isEnabled());
            field.set(gate, null);
            // With no service set, the gate is expected to answer false rather than throw.
            assertFalse(gate.isEnabled());
        } finally {
            field.set(gate, saved);
        }
    }

    // A native ad shown on the splash keeps its 15 s before the record screen opens.
    @Test
    public void splashAdIsShownItsFullTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field provider = BannerAdManager.class.getDeclaredField("defaultProvider");
        provider.setAccessible(true);
        // Any native ad request now yields a plain View, so the splash has an ad to show.
        provider.set(BannerAdManager.getInstance(), (NativeAdCreator) (item, options) -> new View(app));
        // A non-null default banner type is set so the splash takes its ad path.
        BannerAdManager.defaultBannerType = new AdItem();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Thread.sleep(300); // the start-up work on the thread pool
            Intent next = null;
            int ms = 0;
            // Each step advances the main looper by 100 ms and checks for a started activity. ms
            // is raised after the check, so on exit it equals the simulated time elapsed. For
            // example, a start seen in the 151st step leaves ms at 15100.
            for (; ms < 20000 && next == null; ms += 100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
            // The 15000 to 16000 ms window allows up to one second of scheduling slack past the 15
            // s.
            assertTrue("opened after " + ms + " ms", ms >= 15000 && ms <= 16000);
        } finally {
            // Both static settings are cleared so other tests see no provider.
            provider.set(BannerAdManager.getInstance(), null);
            BannerAdManager.defaultBannerType = null;
        }
    }

    @Test
    public void showAdWithListenerShowsTheSplash() throws Exception {
        List<String> calls = new ArrayList<>();
        SplashAd splash = new SplashAd() {
            // Both loadSplash overloads record the same "load" entry.
            @Override public void loadSplash(Activity activity) { calls.add("load"); }
            @Override public void loadSplash(Activity activity, Listener listener) { calls.add("load"); }
            @Override public void showSplash(Activity activity) { calls.add("show"); }
            @Override public void hideSplash(Activity activity) { calls.add("hide"); }
            @Override public void destroySplash(Activity activity) { calls.add("destroy"); }
        };
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Field field = PageSwitchAdManager.class.getDeclaredField("adService");
        field.setAccessible(true);
        PageSwitchAdManager ads = PageSwitchAdManager.getInstance();
        Object saved = field.get(ads);
        try {
            field.set(ads, splash);
            ads.showAdWithListener(activity, new AdCallback.Listener() {});
            // Only "show" is expected: no load, hide or destroy call may happen.
            assertEquals(List.of("show"), calls);
        } finally {
            field.set(ads, saved);
        }
    }
}
