// Stand-in for the Zopim chat SDK's setup class (com.zopim.android.sdk.api.ZopimChat). The SDK is
// not served by any registry, and this build has no chat service: the account key and visitor
// details are only kept.
package com.zopim.android.sdk.api;

import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static String accountKey;
    private static VisitorInfo visitorInfo;

    public static void init(String key) {
        accountKey = key;
        Log.d("ZopimChat", "init " + accountKey);
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
        Log.d("ZopimChat", "visitor " + visitorInfo);
    }
}
