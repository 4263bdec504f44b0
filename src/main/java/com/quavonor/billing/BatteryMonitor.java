package com.quavonor.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.BillingStore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

/**
 * The in-app billing helper: sets billing up with the store, asks it for the owned items and
 * counts those whose signature verifies against the app's public key, and buys items.
 */
public final class BatteryMonitor {

    static final String ITEM_TYPE_INAPP = "inapp";

    /** Codes of this helper's own errors; the store's codes are 0 and up. */
    static final int NOT_SET_UP = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;

    private final Context context;
    private final String base64PublicKey;
    private boolean setupDone;
    private boolean asyncInProgress;

    /**
     * Set by dispose(); an asynchronous query that ends afterwards reports to nobody.
     */
    boolean disposed;

    public BatteryMonitor(final Context context, final String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Sets billing up with the store and reports the outcome to the listener.
     */
    public final void start(final ResultListener listener) {
        final int response = BillingStore.isBillingSupported(context.getPackageName());
        if (response != 0) {
            listener.onResult(new IabResult(response, "Error checking for billing support."));
            return;
        }
        setupDone = true;
        listener.onResult(new IabResult(0, "Setup successful."));
    }

    /**
     * Asks the store for the items this app owns. With checkSignatures, only purchases whose
     * signature verifies against the public key are counted. No caller asks for the details of
     * further SKUs, so skus is not read.
     */
    public final Inventory queryInventory(final boolean checkSignatures, final List skus)
            throws IabException {
        if (!setupDone) {
            throw new IabException(NOT_SET_UP, "Billing is not set up.");
        }
        final Inventory inventory = new Inventory();
        for (final String[] owned : BillingStore.getPurchases(context.getPackageName())) {
            if (checkSignatures && !verify(owned[0], owned[1])) {
                continue;
            }
            try {
                final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]);
                inventory.purchases.put(purchase.sku, purchase);
            } catch (final JSONException e) {
                throw new IabException(BAD_RESPONSE, "Error parsing the purchase data.");
            }
        }
        return inventory;
    }

    /**
     * Queries the inventory on its own thread; the listener is called on the caller's looper.
     */
    public final void queryInventoryAsync(final InventoryListener listener) {
        if (asyncInProgress) {
            throw new IllegalStateException("Another billing operation is in progress.");
        }
        asyncInProgress = true;
        new Thread(new InventoryRefreshTask(this, null, listener, new Handler())).start();
    }

    final void flagEndAsync() {
        asyncInProgress = false;
    }

    /**
     * Buys an item and reports the purchase, or why there is none, to the listener.
     */
    public final void launchPurchaseFlow(final String sku, final PurchaseFinishedListener listener) {
        if (!setupDone) {
            listener.onPurchaseFinished(new IabResult(NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        final int response = BillingStore.buy(context.getPackageName(), sku);
        if (response != 0) {
            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        // The store now owns the item for this app; it counts once its signature verifies.
        final Purchase purchase;
        try {
            purchase = queryInventory(true, null).getPurchase(sku);
        } catch (final IabException e) {
            listener.onPurchaseFinished(e.getResult(), null);
            return;
        }
        if (purchase == null) {
            listener.onPurchaseFinished(new IabResult(VERIFICATION_FAILED, "Purchase of " + sku
                    + " was not verified."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(0, "Purchase successful."), purchase);
        }
    }

    public final void dispose() {
        setupDone = false;
        disposed = true;
    }

    /**
     * Describes a store response code, or one of this helper's own codes.
     */
    public static String getResponseDesc(final int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User canceled";
            case 2: return "2:Service unavailable";
            case 3: return "3:Billing unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer error";
            case 6: return "6:Error";
            case 7: return "7:Item already owned";
            case 8: return "8:Item not owned";
            case NOT_SET_UP: return NOT_SET_UP + ":Billing not set up";
            case BAD_RESPONSE: return BAD_RESPONSE + ":Bad response";
            case VERIFICATION_FAILED: return VERIFICATION_FAILED + ":Signature verification failed";
            default: return code + ":Unknown";
        }
    }

    /**
     * RSA SHA1 signature check of the purchase data against the public key. A key or signature
     * that does not decode verifies nothing.
     */
    private boolean verify(final String signedData, final String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
