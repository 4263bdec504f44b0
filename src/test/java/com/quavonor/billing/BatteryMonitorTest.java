/*
 * Checks the billing helper in BatteryMonitor against BillingStore: purchases verified by the
 * public key, failing and disposed asynchronous queries, and the rules of IabResult and Inventory.
 * Each test builds its own keys and monitors. The asynchronous cases drain the main looper, so
 * results posted through the handler arrive before the asserts.
 */
package com.quavonor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingStore;
import com.quavonor.bubble.PremiumTest;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing helper's rules: signatures, results, the inventory and the async query. */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Gives the monitor the public key as unwrapped Base64 and starts it with a callback that
     * fails the test if setup does not succeed.
     */
    private BatteryMonitor monitor(KeyPair key) {
        BatteryMonitor monitor = new BatteryMonitor(app,
                Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        monitor.start(result -> assertTrue(result.isSuccess()));
        return monitor;
    }

    @Test
    public void purchaseCountsOnlyWhenItsSignatureVerifiesAgainstTheKey() throws Exception {
        KeyPair key = PremiumTest.newKey();
        String[] purchase = PremiumTest.signedPurchase(key);
        // Stores the purchase produced by signedPurchase under this app's package.
        BillingStore.addPurchase(app.getPackageName(), purchase[0], purchase[1]);

        Purchase found = monitor(key).queryInventory(true, null).getPurchase("premium");
        assertNotNull(found);
        assertEquals("token", found.token);
        // A monitor with an unrelated key drops the purchase when the first argument is true and
        // returns it when that argument is false.
        assertNull(monitor(PremiumTest.newKey()).queryInventory(true, null).getPurchase("premium"));
        assertNotNull(monitor(PremiumTest.newKey()).queryInventory(false, null)
                .getPurchase("premium"));
    }

    @Test
    public void queryBeforeSetupFailsAndTheAsyncQueryReportsIt() throws Exception {
        // This monitor is never started, so every query fails with response -1001.
        BatteryMonitor monitor = new BatteryMonitor(app, "key");
        IabResult[] reported = new IabResult[1];
        Inventory[] inventory = {new Inventory()};
        new InventoryRefreshTask(monitor, null, (result, inv) -> {
            reported[0] = result;
            inventory[0] = inv;
        }, new Handler(Looper.getMainLooper())).run();
        // The task posts its result to the main-looper handler; idling runs that post.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reported[0].isFailure());
        assertEquals("IabResult: Billing is not set up. (response: -1001:Billing not set up)",
                reported[0].toString());
        // A failed query reports a null inventory, which replaces the placeholder.
        assertNull(inventory[0]);

        // After dispose() the task reports nothing at all, so reported stays null.
        monitor.dispose();
        reported[0] = null;
        new InventoryRefreshTask(monitor, null, (result, inv) -> reported[0] = result,
                new Handler(Looper.getMainLooper())).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reported[0]);
    }

    @Test
    public void resultsAndInventoryFollowTheirRules() throws Exception {
        // A blank message is replaced, here by OK for response 0.
        assertEquals("IabResult: 0:OK", new IabResult(0, " ").toString());
        assertTrue(new IabResult(0, null).isSuccess());
        // Any nonzero response fails, whether negative or positive.
        assertTrue(new IabResult(-1003, "x").isFailure());
        assertTrue(new IabResult(7, "x").isFailure());

        Inventory inventory = new Inventory();
        Purchase premium = new Purchase("inapp", "{\"productId\":\"premium\"}", "s");
        Purchase monthly = new Purchase("subs", "{\"productId\":\"monthly\"}", "s");
        inventory.purchases.put(premium.sku, premium);
        inventory.purchases.put(monthly.sku, monthly);
        // getPurchasesOfType returns the SKUs, taken from productId, of the purchases whose type
        // matches.
        assertEquals(Arrays.asList("premium"), inventory.getPurchasesOfType("inapp"));
        assertTrue(inventory.getPurchasesOfType("other").isEmpty());
        assertNull(inventory.getPurchase("other"));
        assertFalse(inventory.getPurchasesOfType("subs").isEmpty());
    }
}
