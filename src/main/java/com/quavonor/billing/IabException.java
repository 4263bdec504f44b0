package com.quavonor.billing;

/**
 * A failed billing operation, carrying its IabResult.
 */
public final class IabException extends Exception {
    private final IabResult result;

    public IabException(final int response, final String message) {
        this(new IabResult(response, message));
    }

    public IabException(final IabResult result) {
        super(result.message);
        this.result = result;
    }

    public final IabResult getResult() {
        return result;
    }
}
