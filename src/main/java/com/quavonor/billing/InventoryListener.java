package com.quavonor.billing;

/**
 * Listener that notifies when an inventory query operation completes.
 */
public interface InventoryListener {

    /**
     * inv is null when result came from a failed query.
     */
    void onInventoryResult(IabResult result, Inventory inv);
}
