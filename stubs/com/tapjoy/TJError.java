// Stand-in for the Tapjoy SDK's error (com.tapjoy.TJError); the SDK is not served by any registry.
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TJError code " + code + ": " + message;
    }
}
