// Stand-in for the Tapjoy SDK's user id callbacks (com.tapjoy.TJSetUserIDListener); the SDK is not
// served by any registry.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(String reason);
}
