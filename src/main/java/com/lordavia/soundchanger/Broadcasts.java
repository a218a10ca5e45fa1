/*
 * Builds broadcast action names prefixed with the app's package name and sends intents through the
 * in-process LocalBroadcastManager.
 */
package com.lordavia.soundchanger;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Broadcasts {
    /**
     * Evaluated during static initialization, so MyApp.onCreate must have stored the context
     * before this class is first used; otherwise getAppContext returns null and class loading
     * fails. With package "com.x" the action below becomes "com.x.COMMENTED".
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();
    public final static String commentedAction = packageName +".COMMENTED";

    public final static String deleteVideoAction = packageName + ".DELETE_VIDEO";
    public final static String removeAdAction = packageName + ".ACTION_REMOVE_AD";
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApp.getAppContext());
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The intent carries only the action, with no extras or target component.
     */
    public static void sendCommentedBroadcast() {
        // 发送广播
        Intent intent = new Intent();
        intent.setAction(Broadcasts.commentedAction);
        sendLocalBroadcast(intent);
    }
}
