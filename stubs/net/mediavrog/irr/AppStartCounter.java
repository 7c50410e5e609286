// Stand-in for the rating library net.mediavrog.irr's app-start counter. The library is not served
// by any registry; the count goes to the rule engine.
package net.mediavrog.irr;

import android.content.Context;

import rating.rules.engine.SessionInfo;

public class AppStartCounter {
    public static void countAppStart(Context context) {
        SessionInfo.countAppStart(context);
    }
}
