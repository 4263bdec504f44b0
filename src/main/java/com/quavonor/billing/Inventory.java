package com.quavonor.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public final class Inventory {

    Map skuDetails = new HashMap<>();
    /**
     * Keyed by SKU, so getPurchase returns null for an SKU that was never purchased.
     */
    Map purchases = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public final Purchase getPurchase(final String sku) {
        return (Purchase) purchases.get(sku);
    }

    /**
     * Returns a list of all owned product IDs of a given type
     */
    final List getPurchasesOfType(final String itemType) {
        // Always a new list, empty when nothing matches. A purchase with a null itemType throws
        // NullPointerException.
        List list = new ArrayList<>();

        for (final Purchase p : (Collection<Purchase>) purchases.values()) {
            if (p.itemType.equals(itemType)) {
                list.add(p.sku);
            }
        }
        return list;
    }
}
