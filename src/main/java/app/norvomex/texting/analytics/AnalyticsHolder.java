/*
 * Holds one static Otto event bus that every caller shares through getBus.
 */
package app.norvomex.texting.analytics;

import com.squareup.otto.Bus;

public class AnalyticsHolder {
    private static final Bus bus = new Bus();

    public static Bus getBus() {
        return bus;
    }
}
