// Stand-in for the Tapjoy SDK's connect callbacks (com.tapjoy.TJConnectListener); the SDK is not
// served by any registry.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
