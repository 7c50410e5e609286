/*
 * Wraps a billing call's outcome as a response code and a message. Success means the code equals
 * BillingHelper.RESPONSE_OK; any other code, the helper's negative ones included, is a failure.
 */
package app.norvomex.texting.billing;

/**
 * The outcome of a billing operation: a store response code (0 is success) or one of the
 * helper's own negative codes, with a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
