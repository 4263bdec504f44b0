package com.quavonor.billing;

/**
 * Callback that receives the result of a billing operation.
 */
public interface ResultListener {

    /**
     * Only a response code of 0 counts as success.
     */
    void onResult(IabResult result);
}
