package com.lordavia.common.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.soundchanger.Broadcasts;

import java.util.List;

public class StoreLauncher {

    /**
     * Opens prefix + id in the Play Store app when it resolves the link; otherwise opens the
     * matching Play web page.
     */
    private static void openMarketLink(Context context, String prefix, String id) {
        String webUrl;
        String url = prefix + id;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);

        for (ResolveInfo r : list) {
            if (r.activityInfo.packageName.equals("com.android.vending")) {
                i.setPackage("com.android.vending");
                context.startActivity(i);
                return;
            }
        }

        // A prefix containing "search" maps to a publisher search, e.g. id "X" gives search?q=pub:X;
        // anything else maps to app details.
        if (prefix.contains("search")) {
            webUrl = "https://play.google.com/store/search?q=pub:" + id;
        } else {
            webUrl = "https://play.google.com/store/apps/details?id=" + id;
        }
        // Throws ActivityNotFoundException if no app can open the web URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }

    public static void rateApp(Context context) {
        // The app is marked as rated before the store opens, even if no rating is ever submitted.
        SharedPreferences preferences = context.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("KEY_IS_COMMENTED", true);
        editor.apply();
        Broadcasts.sendCommentedBroadcast();

        String prefix = "market://details?id=";
        String id = context.getPackageName();
        openMarketLink(context, prefix, id);
    }

    public static void openProVersion(Context context) {
        String prefix = "market://details?id=";
        String id = "com.lordavia.voicechanger.pro";
        openMarketLink(context, prefix, id);
    }
}
