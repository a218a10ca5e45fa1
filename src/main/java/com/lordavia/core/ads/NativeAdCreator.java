/*
 * Builds a native-ad View from an AdItem description and an options object.
 */
package com.lordavia.core.ads;

import android.view.View;

import com.lordavia.core.ads.model.AdItem;

public interface NativeAdCreator {
    interface NativeAdOptions {
    }

    View createView(AdItem item, NativeAdOptions options);
}
