/*
 * Describes one native ad slot by layout resource, name, provider type and size, with equality
 * rules that depend on the type.
 */
package com.lordavia.core.ads.model;

import android.support.annotation.LayoutRes;

public class AdItem {
    @LayoutRes
    private int layoutRes;
    private String name;
    private AdType type;
    private int adWidth;
    private int adHeight;

    public enum AdType {
        TYPE_XIAOMI_BIG_PIC, TYPE_XIAOMI_SMALL_PIC, TYPE_XIAOMI_GROUP_PIC, TYPE_FACEBOOK_ALL, TYPE_FACEBOOK_SMALL, TYPE_ADMOB, TYPE_OPPO_SMALL, TYPE_OPPO_BIG, TYPE_GDTUnion, TYPE_BAIDU_SMAIL, TYPE_BAIDU_BIG, TYPE_ADHUB
    }


    public AdType getType() {
        return type;
    }

    @LayoutRes
    public int getLayoutRes() {
        return layoutRes;
    }

    /**
     * The receiver's type picks the rule. For AdMob and GDT items only name, width and height are
     * compared, so two AdMob items named "x" at 320x50 are equal even when their layouts differ.
     * For every other type, name, type and layout resource must match and size is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AdItem) {
            AdItem adItem = (AdItem) obj;
            if (type == AdType.TYPE_ADMOB) {
                return name.equals(adItem.name) && adWidth == adItem.adWidth && adHeight == adItem.adHeight;
            }
            if (type == AdType.TYPE_GDTUnion) {
                return name.equals(adItem.name) && adWidth == adItem.adWidth && adHeight == adItem.adHeight;
            }
            return name.equals(adItem.name) && type == adItem.getType() && layoutRes == adItem.getLayoutRes();
        } else {
            return false;
        }
    }
}
