package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's in-app billing service (the store app), which is not rebuilt here.
 * It answers unpaid: billing is supported, nothing is owned and every purchase is refused. Only a
 * test's own call to addPurchase makes it hold a purchase, with purchase data and a signature
 * that the test makes.
 */
public final class BillingStore {

    /** The answer to every purchase: the item is not for sale here. */
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, List<String[]>> OWNED = new HashMap<>();

    public static int isBillingSupported(String packageName) {
        return 0;
    }

    /** The purchase data and signature of each item that the package owns. */
    public static synchronized List<String[]> getPurchases(String packageName) {
        List<String[]> owned = OWNED.get(packageName);
        return owned == null ? new ArrayList<String[]>() : new ArrayList<String[]>(owned);
    }

    public static int buy(String packageName, String sku) {
        // The Play billing service gives back a purchase intent for an item on sale; this stub
        // refuses every sku.
        return RESULT_ITEM_UNAVAILABLE;
    }

    /** For tests only: makes the package own the item that the signed purchase data names. */
    public static synchronized void addPurchase(String packageName, String purchaseData,
            String signature) {
        if (!OWNED.containsKey(packageName)) {
            OWNED.put(packageName, new ArrayList<String[]>());
        }
        OWNED.get(packageName).add(new String[] { purchaseData, signature });
    }
}
