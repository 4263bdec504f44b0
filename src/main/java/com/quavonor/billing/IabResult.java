package com.quavonor.billing;

/**
 * Represents the result of an in-app billing operation. A result is composed of a
 * {@link BatteryMonitor response code} and a string message. A response code of 0 is
 * considered a success.
 */
public final class IabResult {

    int responseCode;
    String message;

    public IabResult(final int responseCode, final String message) {
        this.responseCode = responseCode;
        // A null or blank message is replaced by the code's description. Otherwise the description
        // is appended, e.g. "Done (response: <desc>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BatteryMonitor.getResponseDesc(responseCode);
        } else {
            this.message = message + " (response: " + BatteryMonitor.getResponseDesc(responseCode) + ")";
        }
    }

    public final boolean isSuccess() {
        // Any other code, including a negative one, is a failure.
        return responseCode == 0;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
