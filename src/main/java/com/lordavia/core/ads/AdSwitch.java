/*
 * Single query that tells callers whether ads are turned on.
 */
package com.lordavia.core.ads;

public interface AdSwitch {
    /**
     * 广告是否开启
     */
    boolean isEnabled();
}
