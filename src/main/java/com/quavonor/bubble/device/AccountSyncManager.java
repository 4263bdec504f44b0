/*
 * Starts or cancels sync for device accounts through ContentResolver by pairing each account with
 * each registered sync adapter. Requests go only to pairs whose account types match and whose
 * authority reports a positive syncable state. Cancellation skips the type check. The static check
 * reports whether any sync is currently active.
 */
package com.quavonor.bubble.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Build;
import android.os.Bundle;

public final class AccountSyncManager {
	private AccountManager accountManager;
	
	public AccountSyncManager(Context context) {
		accountManager = AccountManager.get(context);
	}
	
	public final void syncAllAccounts() {
		Account[] accounts = accountManager.getAccounts();
		SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
		
		for (int i = 0; i < accounts.length; i++) {
			for (int j = 0; j < syncAdapters.length; j++) {
				// An account is paired only with adapters declared for its own account type, so
				// one type's authority is never requested for another type's account.
				if (accounts[i].type.equals(syncAdapters[j].accountType)) {
					// getIsSyncable gives a positive value for syncable, 0 for not syncable and a
					// negative value for unknown, and only the positive case is requested.
					if (ContentResolver.getIsSyncable(accounts[i], syncAdapters[j].authority) > 0) {
						ContentResolver.requestSync(accounts[i], syncAdapters[j].authority, new Bundle());
					}
				}
			}
		}
	}
	
	public final void syncGoogleAccounts() {
		Account[] accounts = accountManager.getAccountsByType("com.google");
		SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
		
		for (int i = 0; i < accounts.length; i++) {
			for (int j = 0; j < syncAdapters.length; j++) {
				if (accounts[i].type.equals(syncAdapters[j].accountType)) {
					if (ContentResolver.getIsSyncable(accounts[i], syncAdapters[j].authority) > 0) {
						ContentResolver.requestSync(accounts[i], syncAdapters[j].authority, new Bundle());
					}
				}
			}
		}
	}
	
	public final void cancelAllSyncs() {
		Account[] accounts = accountManager.getAccounts();
		SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
		
		for (int i = 0; i < accounts.length; i++) {
			for (int j = 0; j < syncAdapters.length; j++) {
				// Unlike the two request methods, this one has no account-type test, so every
				// authority is checked against every account and cancelled wherever it reports a
				// positive syncable state.
				if (ContentResolver.getIsSyncable(accounts[i], syncAdapters[j].authority) > 0) {
					ContentResolver.cancelSync(accounts[i], syncAdapters[j].authority);
				}
			}
		}
	}
	
	public static boolean isSyncRunning() {
		// Before Honeycomb only a single current sync can be queried; from Honeycomb on, any entry
		// in the list of current syncs counts as running.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (ContentResolver.getCurrentSync() == null) {
				return false;
			}
		} else if (ContentResolver.getCurrentSyncs().isEmpty()) {
			return false;
		}
		
		return true;
	}
}
