/*
 * Shows a bottom-anchored exit sheet for the host activity, with two layouts chosen in
 * onCreateView. If the stored rated flag is set or MyApp.isChinaMarket() is true, the rating
 * prompt and its button are hidden, the remaining button finishes the host activity, and a banner
 * ad is added when one can be created. Otherwise one button opens the store rating page and just
 * dismisses the sheet, while the other finishes the host activity. onStart then stretches the
 * dialog window across the screen bottom, and getTheme supplies the sheet style.
 */
package com.lordavia.soundchanger.activityes;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.ads.BannerAdManager;

public class BottomExitDialogFragment extends DialogFragment {
    /**
     * Gets a child ad view only in the rated or China-market branch. In the other branch it is
     * hidden.
     */
    LinearLayout adContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_bottom_exit, container, false);
        Button btnSure = (Button) v.findViewById(R.id.btn_sure);
        Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
        adContainer = (LinearLayout) v.findViewById(R.id.lvAds);
        // A missing key reads as false, so a fresh install takes the branch that shows the rating
        // prompt.
        SharedPreferences sp = getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isCommented = sp.getBoolean("KEY_IS_COMMENTED", false);
        if (isCommented || MyApp.isChinaMarket()) {
            //已经去评论了，不再显示评论提示
            btnSure.setVisibility(View.GONE);
            btnCancel.setText(R.string.sure_exit_app);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before finishing closes the sheet first, then closes the activity
                    // that showed it, such as RecordActivity.
                    dismiss();
                    getActivity().finish();
                }
            });
            View ratePromptLayout = v.findViewById(R.id.rate_prompt_layout);
            ratePromptLayout.setVisibility(View.GONE);
            // createView can return null when no banner is available. In that case the container
            // is left as the layout defines it.
            View adView = BannerAdManager.getInstance().createView(BannerAdManager.exitBannerType, new NativeAdCreator.NativeAdOptions() {});
            if (adView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        } else {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the sheet is dismissed here, so the host activity stays open after the
                    // store is launched.
                    StoreLauncher.rateApp(getActivity());
                    Analytics.getInstance().trackEvent("点击", "去评论-退出", "");
                    dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
            adContainer.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, so the window is only
        // adjusted when one exists.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // MATCH_PARENT width with bottom gravity makes the sheet span the full screen width.
            // WRAP_CONTENT keeps its height to the content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }
}
