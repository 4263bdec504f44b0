/*
 * Carries a finished inventory query's result and inventory (null when the query failed) to the
 * listener. InventoryRefreshTask posts it to a handler, so run invokes the callback on that
 * handler's thread. The stored task reference is not used by run.
 */
package com.quavonor.billing;

final class InventoryResultNotifier implements Runnable {
    final InventoryRefreshTask refreshTask;
    private final InventoryListener listener;
    private final IabResult result;
    private final Inventory inventory;

    InventoryResultNotifier(final InventoryRefreshTask refreshTask,
                            final InventoryListener listener,
                            final IabResult result,
                            final Inventory inventory) {
        this.refreshTask = refreshTask;
        this.listener = listener;
        this.result = result;
        this.inventory = inventory;
    }

    @Override
    public final void run() {
        listener.onInventoryResult(result, inventory);
    }
}
