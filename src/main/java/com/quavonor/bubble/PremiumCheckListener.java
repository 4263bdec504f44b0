package com.quavonor.bubble;

import com.quavonor.billing.IabResult;
import com.quavonor.billing.Inventory;
import com.quavonor.billing.InventoryListener;
import com.quavonor.billing.ResultListener;

/**
 * BubbleService's premium check: once billing is set up it queries the inventory, shows the
 * premium buttons only for the premium purchase, and then lets the billing helper go. A failed
 * setup or query counts as not premium.
 */
final class PremiumCheckListener implements ResultListener, InventoryListener {
	final BubbleService service;

	PremiumCheckListener(BubbleService service) {
		this.service = service;
	}

	@Override
	public void onResult(IabResult result) {
		if (result.isFailure() || service.batteryMonitor == null) {
			finish(false);
		} else {
			service.batteryMonitor.queryInventoryAsync(this);
		}
	}

	@Override
	public void onInventoryResult(IabResult result, Inventory inv) {
		finish(result.isSuccess() && inv != null
				&& inv.getPurchase(BubbleActivity.PREMIUM_SKU) != null);
	}

	private void finish(boolean premium) {
		service.showExpandedButtons(premium);
		service.showNotification(service.notification, null);
		if (service.batteryMonitor != null) {
			service.batteryMonitor.dispose();
		}
		service.clearBatteryMonitor();
	}
}
