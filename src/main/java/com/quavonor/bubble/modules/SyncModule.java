/*
 * Runs a SyncReceiver for connectivity, Wi-Fi network-state and user-present broadcasts on its own
 * background thread while active. It can also switch off system-wide automatic sync for that time.
 * start() starts the thread, builds a Handler on its looper and registers the receiver with that
 * Handler. stop() quits the thread, unregisters the receiver and turns master sync back on. The
 * forbid preference is read once in the constructor.
 */
package com.quavonor.bubble.modules;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quavonor.bubble.device.AccountSyncManager;
import com.quavonor.bubble.sync.SyncReceiver;

public final class SyncModule {
	private Context context;
	private AccountSyncManager syncSettings;
	private Handler handler;
	private HandlerThread handlerThread;
	private BroadcastReceiver syncReceiver;
	private boolean forbidOtherSyncs;
	public boolean active = false;

	public SyncModule(Context ctx) {
		syncSettings = new AccountSyncManager(ctx);
		context = ctx;
		// A Thread may be started only once, so stop replaces the thread it quits with a new one.
		handlerThread = new HandlerThread("SyncModuleHandlerThread");
		forbidOtherSyncs = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sync_forbid_other_syncs_settings", false);
	}

	public void start() {
		// A live thread means the module is already running, so calling start again does nothing.
		if (!handlerThread.isAlive()) {
			active = true;
			if (forbidOtherSyncs) {
				ContentResolver.setMasterSyncAutomatically(false);
			}
			handlerThread.start();
			// getLooper blocks until the new thread has prepared its looper, so the Handler is
			// never built on a null looper.
			Looper looper = handlerThread.getLooper();
			handler = new Handler(looper);
			syncReceiver = new SyncReceiver(syncSettings, context);
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Passing the handler makes onReceive run on the background thread instead of the main
			// thread.
			context.registerReceiver(syncReceiver, filter, null, handler);
		}
	}

	public void stop() {
		active = false;
		if (syncReceiver != null) {
			handlerThread.quit();
			handlerThread = new HandlerThread("SyncModuleHandlerThread");
			context.unregisterReceiver(syncReceiver);
			handler = null;
		}
		// Master sync is turned back on only when the forbid preference is set and sync is
		// currently off.
		if (!ContentResolver.getMasterSyncAutomatically() && forbidOtherSyncs) {
			ContentResolver.setMasterSyncAutomatically(true);
		}
	}
}
