/*
 * Shared base activity that ties page-switch ads, a periodic rate-the-app dialog and
 * runtime-permission forwarding to the activity lifecycle. onCreate prepares and shows a
 * page-switch ad for every subclass except SplashActivity, and it registers an ad listener that
 * onDestroy later removes. onStop calls enableAds on MyApp when the app seems to have left the
 * foreground. The next onResume that finds ads enabled may show the rate prompt and an ad, and
 * then disables ads again. Permission results go to the PermissionListener set last, if any.
 */
package com.lordavia.soundchanger.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ads.AdCallback;
import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.ads.PageSwitchAdManager;
import com.lordavia.soundchanger.widget.DefaultDialog;

import java.util.List;

/**
 * Activity基类
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds between scheduling the rate dialog and showing it.
     */
    private final int timeoutMillis = 1000;
    private SharedPreferences prefs;
    /**
     * Value the stored resume counter must reach before the rate dialog is scheduled.
     */
    public static int noCommentLimit = 3;
    /**
     * Set after the dialog is shown and cleared by its dismiss listener, so checkProceed-style
     * repeats in checkShowRatePrompt cannot stack a second dialog.
     */
    public boolean rateDialogShowing;
    /**
     * When true, checkShowRatePrompt returns early through isPurchased.
     */
    protected boolean purchased;
    /**
     * Set before super.onDestroy so the delayed showRateDialog sees it and builds no dialog on a
     * finishing activity.
     */
    public boolean destroyed = false;
    /**
     * True until the first ad-enabled resume of this instance, which never shows a page-switch ad.
     */
    private boolean firstResume = true;
    private PermissionListener permissionListener;

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = true;
        // SplashActivity reads this same preferences file through getPrefs, so it must be opened
        // before any subclass code runs after super.onCreate.
        prefs = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        // SplashActivity runs its own ad flow, so page-switch ads are skipped there, but the
        // listener is registered for every activity so onDestroy can always unregister it.
        if (!(this instanceof SplashActivity)) {
            PageSwitchAdManager.getInstance().prepareAd(this);
        }
        PageSwitchAdManager.getInstance().registerListener(this, resultListener);
        if (!(this instanceof SplashActivity)) {
            PageSwitchAdManager.getInstance().showPageSwitchAd(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this instanceof SplashActivity) {
            // The immersive sticky full-screen flags need API 19, and they are applied again each
            // time the splash window gains focus.
            if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        long noADExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // 条件成立时暂不做处理
        if (!"com.example.voicechanger.pro".equals("com.example.voicechanger.pro")
                && !prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)
                && (noADExpire == -1 || System.currentTimeMillis() >= noADExpire)
                && MyApp.isFreeEdition()) {
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // If the app has left the foreground, ads are enabled so that the next onResume handles
        // the return.
        if (isAppInBackground())
            ((MyApp) getApplication()).enableAds();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only enableAds in onStop sets the flag in this class, and the block always clears it
        // with disableAds, so it runs once per return to the foreground.
        if (!(this instanceof SplashActivity)) {
            if (((MyApp) getApplication()).isAdEnabled()) {
                checkShowRatePrompt();
                // An ad shows only on a later ad-enabled resume of a non-free edition. Every other
                // case takes the else branch, which clears firstResume.
                if (!firstResume && !MyApp.isFreeEdition()) {
                    PageSwitchAdManager.getInstance().showAd(this);
                } else {
                    firstResume = false;
                }
                ((MyApp) getApplication()).disableAds();
            }
        }

    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        // This passes the same resultListener instance that onCreate registered, so the manager
        // can match it.
        PageSwitchAdManager.getInstance().unregisterListener(this, resultListener);
    }

    private int pendingRequestCode = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes only to the listener; there is no super call.
        dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the listener's answer, or false when no listener is set; subclasses reach it through
     * super.onRequestPermissionsResult.
     */
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionListener != null)
            return permissionListener.onPermissionsResult(requestCode, permissions, grantResults);
        return false;
    }

    public interface PermissionListener {
        /**
         * 获取权限结果的回调
         */
        boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Overrides nothing; it exists to be registered in onCreate and unregistered in onDestroy.
     */
    private AdCallback.Listener resultListener = new AdCallback.Listener() {};

    /**
     * Treats the app as foreground when the top task belongs to this package or the list is empty.
     * If getRunningTasks throws SecurityException, a counter in MyApp decides instead: it returns
     * false and increments until currentCount reaches maxCount, then resets to 0 and returns true.
     * For example, with maxCount 3 and currentCount 0, the fourth call reports background.
     */
    private boolean isAppInBackground() {
        ActivityManager tasks = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = null;
        try {
            tasksInfo = tasks.getRunningTasks(1);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        boolean isInBackground;
        if (tasksInfo == null) {
            if (MyApp.currentCount >= MyApp.maxCount) {
                MyApp.currentCount = 0;
                isInBackground = true;
            } else {
                ++MyApp.currentCount;
                isInBackground = false;
            }
        } else {
            if (tasksInfo.isEmpty() ||
                    tasksInfo.get(0).topActivity.getPackageName().equals(getPackageName())) {
                isInBackground = false;
            } else {
                isInBackground = true;
            }
        }
        return isInBackground;
    }

    //评论提示，按计数间隔显示
    private void checkShowRatePrompt() {
        // Free editions never get the prompt, and neither do users who already rated or purchased.
        if (rateDialogShowing || MyApp.isFreeEdition()) return;
        //已经评论过了，就不显示了
        Boolean isCommented = prefs.getBoolean("KEY_IS_COMMENTED", false);
        if (isCommented) return;
        if (isPurchased()) return;
        SharedPreferences.Editor editor = prefs.edit();
        // The default of noCommentLimit - 1 makes the first qualifying resume store 3 and the
        // second schedule the dialog. After that the counter restarts at 1, so with a limit of 3
        // the cycle runs 1→2, 2→3, 3→show.
        int noCommentCount = prefs.getInt("KEY_REMAIN_NO_COMMENT_COUNT", noCommentLimit - 1);
        if (noCommentCount >= noCommentLimit) {
            // The reset is written before the delayed dialog, so it holds even if the dialog is
            // never built.
            editor.putInt("KEY_REMAIN_NO_COMMENT_COUNT", 1).apply();

            final Activity activity = this;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showRateDialog(activity);
                }
            };
            // Posted to the main looper; the activity may be destroyed or the app rated within
            // this second, which showRateDialog checks again.
            new Handler(Looper.getMainLooper()).postDelayed(runnable, timeoutMillis);
        } else {
            editor.putInt("KEY_REMAIN_NO_COMMENT_COUNT", ++noCommentCount).apply();
        }
    }

    private void showRateDialog(final Activity activity) {
        // Both checks repeat conditions from checkShowRatePrompt because they may have changed
        // during the delay.
        if (destroyed) return;
        Boolean isCommented = prefs.getBoolean("KEY_IS_COMMENTED", false);
        if (isCommented) return;
        final DefaultDialog rateDialog = new DefaultDialog(activity);
        rateDialog.setCanceledOnTouchOutside(false);
        rateDialog.showFiveStar();
        rateDialog.setTitle(R.string.dlg_rate_notification);
        rateDialog.setOkButton(R.string.goto_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreLauncher.rateApp(activity);
                Analytics.getInstance().trackEvent("点击", "去评论-弹窗", "");
            }
        });
        // A null listener simply dismisses the dialog; the counter was already reset, so the
        // prompt returns after the next full cycle.
        rateDialog.setCancelButton(R.string.no_thanks, null);
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseActivity.this.rateDialogShowing = false;
            }
        });
        rateDialog.show();
        // Set only after show succeeds; the dismiss listener above resets it for both buttons.
        rateDialogShowing = true;
    }

    private boolean isPurchased() {

        return purchased;
    }

    /**
     * Replaces any earlier listener; passing null makes dispatchPermissionResult return false.
     */
    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }
}
