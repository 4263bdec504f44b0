/*
 * Runs an inventory query through the BatteryMonitor on whatever thread executes it, turning an
 * IabException into a failing result. Once the query is done it calls flagEndAsync. Then, unless
 * the fetcher is marked disposed or no listener was given, it posts an InventoryResultNotifier to
 * the handler, so the listener is called on the handler's thread.
 */
package com.quavonor.billing;

import android.os.Handler;

import java.util.List;

public final class InventoryRefreshTask implements Runnable {

    final BatteryMonitor inventoryFetcher;
    private final boolean checkSignatures;
    private final List skus;
    private final InventoryListener listener;
    private final Handler handler;

    public InventoryRefreshTask(final BatteryMonitor inventoryFetcher, final List skus,
                                final InventoryListener listener, final Handler handler) {
        this.inventoryFetcher = inventoryFetcher;
        // Signature checking is always requested, because the constructor takes no flag for it.
        checkSignatures = true;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Do the task. In this case, this means querying the inventory.
     */
    @Override
    public final void run() {
        // Starts as a success with response code 0. It is replaced by the exception's result if
        // the query throws, and inventory then stays null.
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = inventoryFetcher.queryInventory(checkSignatures, skus);
        } catch (final IabException ex) {
            result = ex.getResult();
        }

        // This is reached after a successful query and after an IabException alike.
        inventoryFetcher.flagEndAsync();

        // only notify if we haven't been disposed of in the meantime
        if (!inventoryFetcher.disposed && listener != null) {
            handler.post(new InventoryResultNotifier(this, listener, result, inventory));
        }
    }
}
