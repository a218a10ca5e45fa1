/*
 * Application subclass that, on creation, stores itself and a main-thread Handler in static
 * fields, reads the screen-off timeout and runs the shared AppInitializer. Other classes reach the
 * context through getAppContext, so they depend on onCreate having already run. It also holds a
 * per-instance ad on/off flag, a fixed pool of four threads and channel checks that compare
 * constant strings.
 */
package com.lordavia.soundchanger;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.lordavia.common.app.AppInitializer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {
    private static Context appContext;
    private static Handler mainHandler;
    /**
     * Stays 0 when the system setting is missing, because that exception is only printed.
     */
    private static float screenOffTimeout;
    /**
     * Starts true and changes only through disableAds and enableAds.
     */
    private boolean adEnabled=true;

    public void disableAds(){
        this.adEnabled = false;
    }

    public void enableAds(){
        this.adEnabled = true;

    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Created when the class loads and shared by every caller of getThreadPool.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(4);
    public static int maxCount = 10;

    public static int currentCount = 0;




    public boolean isAdEnabled() {
        return adEnabled;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // new Handler() binds to the calling thread's Looper; onCreate runs on the main thread, so
        // posts go to the UI thread.
        mainHandler = new Handler();
        // Set before AppInitializer.init runs, so code reached from that call can already use
        // getAppContext.
        appContext = this;
        try {
            // The setting is read as an int of milliseconds and widened to float.
            screenOffTimeout = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        AppInitializer.getInstance().init(this);

    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this log appears only in
        // emulated process environments.
        Log.d("onclick","程序终止");
        super.onTerminate();
    }

    /**
     * These compare fixed literals, so each result is constant: every channel check returns false
     * and isFreeEdition returns true.
     */
    public static boolean isGoogleFree() {
        return "version_google_play_pro".equals("google_free");
    }

    public static boolean isGooglePro() {
        return "version_google_play_pro".equals("google_pro");
    }

    public static boolean isOppo() {
        return "version_google_play_pro".equals("oppo");
    }

    public static boolean isGdtUnion() {
        return "version_google_play_pro".equals("gdtunion");
    }

    public static boolean isChinaMarket() {
        return "version_google_play_pro".equals("xiaomi") ||
                "version_google_play_pro".equals("version_360_free") ||
                "version_google_play_pro".equals("sougou") ||
                "version_google_play_pro".equals("vivo")||"version_google_play_pro".equals("association");
    }

    public static boolean isThirdMarketPro() {
        return "version_google_play_pro".equals("thirdMarketPro");
    }

    public static boolean isFreeEdition() {
        return ! isGoogleFree () && ! isGooglePro ();
    }
}
