/*
 * Launches the app the way the launcher would and follows SplashActivity until it starts
 * RecordActivity. The application must be MyApp, and the package's launch intent must name
 * SplashActivity. After setting up the splash, the test polls for the next started activity. It
 * then checks that the splash is finishing and sets up RecordActivity from the intent the splash
 * sent.
 */
package com.lordavia.soundchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lordavia.soundchanger.act.SplashActivity;
import com.lordavia.soundchanger.activityes.RecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does; also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensRecordActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Up to 100 rounds: a 10 ms real sleep for any background work, then 100 ms of main-looper
        // time for delayed posts.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(splash.isFinishing());
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());

        Activity record = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
        // Reaching this print means RecordActivity's create, start and resume ran without
        // throwing.
        System.out.println("Started " + record.getClass().getSimpleName() + ": " + record.getTitle());
    }
}
