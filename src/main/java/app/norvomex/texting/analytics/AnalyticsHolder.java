package app.norvomex.texting.analytics;

import c.g.a.d_2;

/**
 * Every caller shares one instance, created once when this class loads.
 */
public class AnalyticsHolder {
    private static final d_2 tracker = new d_2();

    public static d_2 getTracker() {
        return tracker;
    }
}
