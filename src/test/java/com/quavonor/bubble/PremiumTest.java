/*
 * Checks the premium state against purchases held in BillingStore. The first test seeds a purchase
 * signed with a freshly generated RSA key, then starts the app and taps the upgrade menu item; it
 * expects the premium flag to stay false and the purchase-failed toast to appear. The second test
 * starts the service as a boot start and waits until its battery monitor is cleared. It then reads
 * the expanded notification and expects the Wi-Fi button hidden and the mobile button visible.
 * signedPurchase and newKey build the purchase pair, and the seeding has to happen before startApp
 * so the activity can see it.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.Device.app;
import static com.quavonor.bubble.MainScreenTest.idle;
import static com.quavonor.bubble.MainScreenTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.BillingStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the premium check and the upgrade stay unpaid against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** Purchase data for the premium item, signed with a key of the test's own. */
    public static String[] signedPurchase(KeyPair key) throws Exception {
        // The payload names the premium product with purchase state 0, so only the signature can
        // make the app reject it.
        String data = "{\"productId\":\"premium\",\"purchaseToken\":\"token\",\"purchaseState\":0}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // The array is {data, signature}, and callers pass index 0 and 1 to addPurchase in that
        // order; NO_WRAP keeps the Base64 signature on one line with no trailing newline.
        return new String[] {data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
    }

    public static KeyPair newKey() throws Exception {
        // Each call makes a new pair, so no two purchases ever share a signing key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void appStaysUnpaidEvenWithAPurchaseSignedByAnotherKeyAndUpgradeIsRefused()
            throws Exception {
        String[] purchase = signedPurchase(newKey());
        // This is added before startApp, so the purchase is already in the store when the activity
        // checks it.
        BillingStore.addPurchase(app().getPackageName(), purchase[0], purchase[1]);
        BubbleActivity activity = startApp();
        assertEquals(Boolean.FALSE, activity.premium);

        shadowOf(activity).clickMenuItem(R.id.menu_upgrade);
        // Even with the signed purchase present, the upgrade ends in the failure toast and premium
        // stays false.
        assertEquals(app().getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, activity.premium);
    }

    @Test
    public void serviceCheckHidesThePremiumButtonsAndLetsBillingGo() throws Exception {
        ServiceController<BubbleService> service = Robolectric.buildService(BubbleService.class,
                new Intent(app(), BubbleService.class).putExtra("com.quavonor.bubble.BOOT", true))
                .create().startCommand(0, 1);
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, and runs the main looper each
        // round so results posted from other threads are delivered. The loop stops as soon as the
        // service sets batteryMonitor to null.
        for (int i = 0; i < 250 && service.get().batteryMonitor != null; i++) {
            Thread.sleep(20);
            idle();
        }
        // A non-null value here means the loop ran out before the service finished its check.
        assertNull(service.get().batteryMonitor);
        // apply inflates the RemoteViews into real views so their visibility can be read.
        View views = shadowOf(service.get()).getLastForegroundNotification().bigContentView
                .apply(app(), null);
        assertEquals(View.INVISIBLE,
                views.findViewById(R.id.notification_wifi_button_expanded).getVisibility());
        assertEquals(View.VISIBLE,
                views.findViewById(R.id.notification_mobile_button_expanded).getVisibility());
        // Destroying the controller stops the service so it does not carry into other tests.
        service.destroy();
    }
}
