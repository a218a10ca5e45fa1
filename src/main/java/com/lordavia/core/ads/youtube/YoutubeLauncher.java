/*
 * Opens a video in an app that handles the vnd.youtube scheme, and falls back to the watch URL in
 * a browser.
 */
package com.lordavia.core.ads.youtube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class YoutubeLauncher {
    public static void openVideo(Activity context,String videoid){
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoid));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoid));
        // When no activity resolves the app URI, startActivity throws ActivityNotFoundException
        // and the web intent is tried instead; a failure there propagates to the caller.
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }
}
