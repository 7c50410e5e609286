// Stand-in for the Zopim chat SDK's API entry (com.zopim.android.sdk.api.ZopimChatApi); the SDK is
// not served by any registry. It hands out the one chat data source.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.data.DataSource;

public class ZopimChatApi {
    private static final DataSource dataSource = new DataSource();

    public static DataSource getDataSource() {
        return dataSource;
    }
}
