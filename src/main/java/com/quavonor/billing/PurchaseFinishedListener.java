package com.quavonor.billing;

/**
 * Callback that receives the result of a purchase.
 */
public interface PurchaseFinishedListener {

    /**
     * Check result.isSuccess() before relying on info.
     */
    void onPurchaseFinished(IabResult result, Purchase info);
}
