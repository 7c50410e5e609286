// Stand-in for the Tapjoy SDK's purchase/reward request (com.tapjoy.TJActionRequest); the SDK is
// not served by any registry. The app only names the type in its listener signatures, and this
// build never makes such a request.
package com.tapjoy;

public interface TJActionRequest {
}
