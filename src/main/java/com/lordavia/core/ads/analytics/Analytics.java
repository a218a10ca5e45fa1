/*
 * Lazily created singleton whose trackEvent and trackScreen bodies are empty, so calls have no
 * effect.
 */
package com.lordavia.core.ads.analytics;

public class Analytics {
    private static Analytics instance;

    private Analytics() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static final synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackEvent(String cat, String act, String label) {
    }

    public void trackScreen(String screenName) {
    }
}
