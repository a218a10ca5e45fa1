/*
 * LinearLayout subclass that only stores a listener; its protected no-argument constructor limits
 * creation to subclasses and this package.
 */
package com.lordavia.core.ads;

import android.widget.LinearLayout;

public class MediaView extends LinearLayout {
    public interface MediaViewListener {}

    public void setLordaviaMediaViewListener(MediaViewListener listener) {
        this.listener = listener;
    }

    protected MediaView() {
        super(null);
    }

    private MediaViewListener listener;

}
