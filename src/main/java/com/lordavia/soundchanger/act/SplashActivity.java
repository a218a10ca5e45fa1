/*
 * Splash screen that shows an ad while app initialization finishes on a pool thread, then opens
 * RecordActivity. startAdFlow picks the ad path from MyApp's market checks: a splash banner loaded
 * at once, a splash banner after a runtime-permission request, or a native ad placed in the
 * layout. Three flags decide when to move on: permissionsHandled (checked only for the
 * splash-banner markets), initFinished and adFailed. checkProceed evaluates them again whenever
 * one of them changes. SplashHandler carries the timeout (1), navigation (2) and one-second
 * countdown (3) messages, and skipToMain opens the next screen at most once.
 */
package com.lordavia.soundchanger.act;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.lordavia.core.ads.BannerAd;
import com.lordavia.core.ads.Logger;
import com.lordavia.core.ads.MediaView;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.activityes.RecordActivity;
import com.lordavia.soundchanger.ads.BannerAdManager;
import com.lordavia.soundchanger.ads.SplashAdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash Activity
 */
public class SplashActivity extends BaseActivity {
    /**
     * Set in onDestroy; SplashHandler and skipToMain read it so they ignore work that arrives
     * after the activity is gone.
     */
    private boolean isDestroyed = false;
    private ShimmerFrameLayout shimmerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // For this class super.onCreate skips the page-switch ad, but it still opens the
        // preferences that getPrefs returns below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        iconContainer = (LinearLayout) findViewById(R.id.icon_splash);
        shimmerView = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        shimmerView.setBaseAlpha(0.5f);
        shimmerView.setDropoff(1);

        // Free editions are marked as already rated at startup, which keeps the rate prompt off
        // for them.
        if (!getPrefs().getBoolean("KEY_IS_COMMENTED", false) && MyApp.isFreeEdition()) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean("KEY_IS_COMMENTED", true);
            editor.apply();
        }

        ImageView iconView = (ImageView)findViewById(R.id.icon);
        if(MyApp.isGooglePro()) {
            iconView.setImageResource(R.mipmap.ic_launcher);
        } else {
            iconView.setImageResource(R.mipmap.ic_launcher);
        }

        // handler, skipView and countdownView must be assigned before startAdFlow, because the
        // native-ad path calls showAdView synchronously and showAdView uses all three.
        handler = new SplashHandler(this);
        skipView = findViewById(R.id.tv_skip);
        countdownView = (TextView) findViewById(R.id.tv_count_time);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToMain();
            }
        });

        startAdFlow();

        // This runs on a pool thread, and checkProceed there only reads flags and posts to
        // handler, whose messages run on the main thread that created it.
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // 标记初始化完成，并检查是否可以进入下一步
                initFinished = true;
                checkProceed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shimmerView != null)
            shimmerView.startShimmerAnimation();

    }

    @Override
    public void onPause() {
        if (shimmerView != null)
            shimmerView.stopShimmerAnimation();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 启动页屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first back press is consumed; key repeats still go to super.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; any handler message delivered later returns early.
        isDestroyed = true;
    }

    private void startAdFlow() {
        // Oppo loads the splash banner without asking for permissions. China-market and GDT-union
        // builds ask first on API 23 and above, where runtime permissions exist. Every other build
        // shows a native ad.
        if (MyApp.isOppo()) {
            permissionsHandled = true;
            loadSplashAd();
        } else if (MyApp.isChinaMarket() || MyApp.isGdtUnion()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions();
            } else {
                permissionsHandled = true;
                loadSplashAd();
            }
        } else {
            loadNativeAd();
        }
    }

    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity act = activityRef.get();
            // The weak reference and the isDestroyed check stop delayed messages from touching a
            // finished activity or keeping it in memory.
            if (act == null || act.isDestroyed) return;
            // 1: 广告超时, 2: 进入主界面, 3: 倒计时刷新
            if (msg.what == 1) {
                act.adFailed = true;
                act.checkProceed();
            } else if (msg.what == 2) {
                act.skipToMain();
            } else if (msg.what == 3) {
                // Counts whole seconds since showAdView. For example, 4.6 s elapsed gives 4, so 11
                // is shown. From 15 s on, the countdown hides and skip stays visible.
                final long interval = (System.currentTimeMillis() - act.adStartTime) / 1000;
                long time = 15L - interval;
                if (time >= 1) {
                    act.countdownView.setText(act.getString(R.string.skip_time, time));
                } else {
                    act.countdownView.setVisibility(View.GONE);
                    act.skipView.setVisibility(View.VISIBLE);
                }
                // Tick 3 re-posts itself every second and nothing removes it, so it keeps running
                // until isDestroyed makes the handler return early.
                act.handler.sendEmptyMessageDelayed(3, 1000);
            }
        }
    }

    private SplashHandler handler;

    /**
     * 跳过启动页，进入主界面
     */
    private void skipToMain() {
        shimmerView.stopShimmerAnimation();

        // skipped prevents a second launch when the skip button and message 2, or several posted
        // 2s, all arrive.
        if (!skipped && !isDestroyed) {
            skipped = true;
            finish();
            Intent intent = new Intent(this, RecordActivity.class);
            Logger.debug("skip start MainActivity");
            startActivity(intent);
        }
    }

    private View skipView;
    private TextView countdownView;
    private LinearLayout iconContainer;

    /**
     * When createView returns null, nothing is shown and adStartTime stays 0, so checkProceed
     * falls back to its short timeout once init finishes.
     */
    private void loadNativeAd() {
        View adView = BannerAdManager.getInstance().createView(BannerAdManager.defaultBannerType, new NativeAdCreator.NativeAdOptions() {
        });
        if (adView != null) {
            showAdView(adView);
            attachMediaListener(adView);
        }
    }

    private void attachMediaListener(final View adView) {
        // Only a MediaView gets the listener, which overrides nothing.
        if (adView instanceof MediaView) {
            ((MediaView) adView).setLordaviaMediaViewListener(new MediaView.MediaViewListener() {
            });
        }
    }

    private void showAdView(View adView) {
        findViewById(R.id.ll_ad).setVisibility(View.VISIBLE);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.fl_adplaceholder);
        relativeLayout.setVisibility(View.VISIBLE);
        relativeLayout.removeAllViews();
        relativeLayout.addView(adView);

        // Drops pending timeouts, such as the short one checkProceed may have posted, before
        // setting the 15 s timeout that matches the countdown text.
        handler.removeMessages(1);

        handler.sendEmptyMessageDelayed(1, 15000);
        // A nonzero adStartTime tells checkProceed an ad is on screen, and it is the base for
        // message 3's countdown.
        adStartTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(3, 1000);
        skipView.setVisibility(View.VISIBLE);
        countdownView.setVisibility(View.VISIBLE);

        countdownView.setText(getString(R.string.skip_time, 15L));
    }

    private ViewGroup adContainer;
    /**
     * Stays 0 until showAdView runs.
     */
    private long adStartTime = 0L;
    private boolean skipped = false;
    /**
     * Set by a message-1 timeout or by any splash banner event.
     */
    private boolean adFailed = false;
    private boolean initFinished = false;
    /**
     * Stays false until the permission step ends, which blocks checkProceed for GDT-union, Oppo
     * and China-market builds.
     */
    private boolean permissionsHandled = false;

    private void checkProceed() {
        if (MyApp.isGdtUnion() || MyApp.isOppo() || MyApp.isChinaMarket()) {
            if (!permissionsHandled) return;
        }
        // Once both are done, navigation follows after 500 ms. On the native path with no ad: init
        // ends, a 3000 ms timeout posts message 1, the handler sets adFailed and calls back here,
        // and message 2 opens RecordActivity about 3.5 s in.
        if (adFailed && initFinished) {
            handler.sendEmptyMessageDelayed(2, 500);
        }
        if (initFinished && !adFailed) {
            Logger.debug("app已加载好，广告还没加载完成");
            // GDT union gets no timeout here and waits for its own banner event, and a shown ad
            // keeps the 15 s timeout of showAdView; pro builds wait 500 ms and other builds 3000 ms.
            if (!MyApp.isGdtUnion() && adStartTime == 0) {
                int delay = 3000;
                if (MyApp.isGooglePro() || MyApp.isThirdMarketPro()) {
                    delay = 500;
                }

                // Each call posts another timeout without removing earlier ones.
                handler.sendEmptyMessageDelayed(1, delay);
            }
        }
    }

    private void loadSplashAd() {
        adContainer = (ViewGroup) findViewById(R.id.ll_ad);
        adContainer.setVisibility(View.VISIBLE);

            // Every banner event, whatever its text, sets adFailed. For GDT union this is the only
            // place that sets it, since checkProceed posts no timeout there.
            SplashAdManager.getInstance().showBanner(adContainer, new BannerAd.BannerListener() {
                @Override
                public void onBannerEvent(String event) {
                    Logger.warn("onAdFailed :" + event);
                    adFailed = true;
                    checkProceed();
                }

            });
    }

    @TargetApi(23)
    private void checkAndRequestPermissions() {
        // 先检查本地要使用的权限，把缺失的权限调用系统对话框进行请求
        List<String> lackedPermission = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // China-market builds do not ask for location.
        if (!MyApp.isChinaMarket() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // With nothing missing, the banner loads at once and no system dialog appears.
        if (lackedPermission.size() == 0) {
            permissionsHandled = true;
            loadSplashAd();
        } else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // Request code 1024 is the one onRequestPermissionsResult checks.
            requestPermissions(requestPermissions, 1024);
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {

        // An empty grantResults array counts as all granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super forwards the result to any BaseActivity permission listener.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            permissionsHandled = true;
            loadSplashAd();
        } else {
            // A denial only adds a warning toast. Both branches mark permissions handled and load
            // the splash banner, so startup always continues past this step.
            Toast.makeText(this, "应用缺少必要的权限！将会导致运行异常，请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            permissionsHandled = true;
            loadSplashAd();
        }
    }
}
