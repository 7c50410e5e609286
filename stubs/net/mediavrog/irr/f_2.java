// Stand-in for the rating library net.mediavrog.irr's app-start counter (the name is the one the
// app calls). The library is not served by any registry; the count goes to the rule engine.
package net.mediavrog.irr;

import android.content.Context;

import rating.rules.engine.SessionInfo;

public class f_2 {
    public static void c(Context context) {
        SessionInfo.countAppStart(context);
    }
}
