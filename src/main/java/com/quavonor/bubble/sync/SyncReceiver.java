/*
 * Starts account syncs when a network comes up while the screen is off, or when the user unlocks.
 * Syncs are spaced at least minimumElapsedMinutes apart through nextSyncTime, which starts that
 * many minutes after construction and moves forward after each sync. Policy 0 syncs all accounts;
 * any other value syncs only Google accounts. A wifi connect always qualifies, other connectivity
 * only when wifiOnly is off, and unlock needs a wifi connection when wifiOnly is set. With
 * forbidOtherSyncs, the network branches cancel running syncs first, and every branch turns the
 * global auto-sync switch off again afterwards.
 */
package com.quavonor.bubble.sync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.quavonor.bubble.device.AccountSyncManager;
import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.WifiController;

import java.util.Calendar;

public final class SyncReceiver extends BroadcastReceiver {
	private AccountSyncManager syncController;
	
	private WifiController wifiController;
	
	private SharedPreferences preferences;
	
	/**
	 * Parsed from a string preference, so a non-numeric value makes the constructor throw
	 * NumberFormatException.
	 */
	private int syncPolicy;
	
	private boolean wifiOnly;
	
	private int minimumElapsedMinutes;
	
	/**
	 * The earliest time the next sync may start; all three branches share it, so a sync in one
	 * branch delays the others.
	 */
	private Calendar nextSyncTime;
	
	private boolean forbidOtherSyncs;
	
	public SyncReceiver( AccountSyncManager syncController, Context context ) {
		this.syncController = syncController;
		
		this.wifiController = new WifiController( context );
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		this.wifiOnly = this.preferences.getBoolean( "sync_wifi_only_settings", false );
		
		this.syncPolicy = Integer.parseInt( this.preferences.getString( "sync_policy_settings", "0" ) );
	
		this.forbidOtherSyncs = this.preferences.getBoolean( "sync_forbid_other_syncs_settings", false );
		
		this.minimumElapsedMinutes = this.preferences.getInt( "sync_minimum_elapsed_time_settings", 15 );
		
		this.nextSyncTime = Calendar.getInstance();
		
		// Example: built at 10:00 with the default of 15, the first sync can start only after
		// 10:15.
		this.nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
		
		this.nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );
	}

	@Override
	public final void onReceive( Context context, Intent intent ) {		
		try {
			// Wifi state changes with the screen on are ignored here; only the unlock branch syncs
			// while the user is present.
			if ( intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) && ConnectivityHelper.isScreenOff( context ) ) {
				NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
	    		if ( netInfo != null && netInfo.isConnectedOrConnecting() ) {
	    			if ( ConnectivityHelper.isScreenOff( context ) ) {
	    				if ( this.syncPolicy == 0 ) {
	    					Calendar now = Calendar.getInstance();
	    					now.setTimeInMillis( System.currentTimeMillis() );
	    					
	    					// Calendar.after is strict, so a broadcast at exactly nextSyncTime
	    					// does not sync.
	    					if ( now.after( nextSyncTime ) ) {
	    		    			// Turns the global auto-sync switch on before requesting syncs,
	    		    			// because forbidOtherSyncs may have left it off after an earlier
	    		    			// broadcast.
	    		    			if( !ContentResolver.getMasterSyncAutomatically() ) {
	    		    				ContentResolver.setMasterSyncAutomatically( true );
	    		    			}
	    		    		
	    		    			// With forbidOtherSyncs, syncs already running are cancelled so
	    		    			// they do not overlap the ones requested next.
	    		    			if ( forbidOtherSyncs && AccountSyncManager.isSyncRunning() ) {
	    		    				this.syncController.cancelAllSyncs();
	    		    			}
	    		    		
	    		    			this.syncController.syncAllAccounts();
	    		    		
	    		    			// The next window counts from when this sync was requested, not
	    		    			// from when it finishes.
	    		    			nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
	    		    		
	    		    			nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );
	    					}
	    				} else {
	    					Calendar now = Calendar.getInstance();
	    					now.setTimeInMillis( System.currentTimeMillis() );
	    					
	    					if ( now.after( nextSyncTime ) ) {
	    		    			if( !ContentResolver.getMasterSyncAutomatically() ) {
	    		    				ContentResolver.setMasterSyncAutomatically( true );
	    		    			}
	    		    		
	    		    			if ( forbidOtherSyncs && AccountSyncManager.isSyncRunning() ) {
	    		    				this.syncController.cancelAllSyncs();
	    		    			}
	    		    		
	    		    			this.syncController.syncGoogleAccounts();
	    		    		
	    		    			nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
	    		    		
	    		    			nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );
	    					}
	    				}
	    			}
	    		
	    			// Runs for every connected or connecting broadcast, even when the time check
	    			// skipped the sync.
	    			if ( forbidOtherSyncs ) {
	    				ContentResolver.setMasterSyncAutomatically( false );
	    			}
	    		}
			} else if ( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) && ConnectivityHelper.isScreenOff( context ) ) {
				// Non-wifi connectivity counts only when wifiOnly is off; a broadcast without
				// EXTRA_NO_CONNECTIVITY is treated as connected.
				if( !this.wifiOnly ) {
					boolean noConnectivity = intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
					
					if ( !noConnectivity ) {
						if ( ConnectivityHelper.isScreenOff( context ) ) {
		    				if ( this.syncPolicy == 0 ) {
		    					Calendar now = Calendar.getInstance();
		    					now.setTimeInMillis( System.currentTimeMillis() );
		    					
		    					if ( now.after( nextSyncTime ) ) {
		    		    			if( !ContentResolver.getMasterSyncAutomatically() ) {
		    		    				ContentResolver.setMasterSyncAutomatically( true );
		    		    			}
		    		    		
		    		    			if ( forbidOtherSyncs && AccountSyncManager.isSyncRunning() ) {
		    		    				this.syncController.cancelAllSyncs();
		    		    			}
		    		    		
		    		    			this.syncController.syncAllAccounts();
		    		    		
		    		    			nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
		    		    		
		    		    			nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );
		    					}
		    				} else {
		    					Calendar now = Calendar.getInstance();
		    					now.setTimeInMillis( System.currentTimeMillis() );
		    					
		    					if ( now.after( nextSyncTime ) ) {
		    		    			if( !ContentResolver.getMasterSyncAutomatically() ) {
		    		    				ContentResolver.setMasterSyncAutomatically( true );
		    		    			}
		    		    		
		    		    			if ( forbidOtherSyncs && AccountSyncManager.isSyncRunning() ) {
		    		    				this.syncController.cancelAllSyncs();
		    		    			}
		    		    		
		    		    			this.syncController.syncGoogleAccounts();
		    		    		
		    		    			nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
		    		    		
		    		    			nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );
		    					}
		    				}
						}
					
						if ( forbidOtherSyncs ) {
							ContentResolver.setMasterSyncAutomatically( false );
		    			}
					}
				}
			} else if(  intent.getAction().equals( Intent.ACTION_USER_PRESENT )
					&& ( ( this.wifiOnly && this.wifiController.isWifiConnected() ) || !this.wifiOnly ) ) {
				// Unlike the network branches, this one never cancels running syncs. If a sync is
				// running it skips the request and leaves nextSyncTime unchanged, so the next
				// unlock tries again.
				if( !ContentResolver.getMasterSyncAutomatically() ) {
					ContentResolver.setMasterSyncAutomatically( true );
				}
				
				if ( this.syncPolicy == 0 ) {
					Calendar now = Calendar.getInstance();
					
					now.setTimeInMillis( System.currentTimeMillis() );
					
					if ( now.after( this.nextSyncTime ) ) {
						if ( !AccountSyncManager.isSyncRunning() ) {
							this.syncController.syncAllAccounts();
							
							this.nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
							
							this.nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );							
						}
					}
				} else {
					Calendar now = Calendar.getInstance();
					
					now.setTimeInMillis( System.currentTimeMillis() );
					
					if ( now.after( this.nextSyncTime ) ) {
						if ( !AccountSyncManager.isSyncRunning() ) {
							this.syncController.syncGoogleAccounts();
							
							this.nextSyncTime.setTimeInMillis( System.currentTimeMillis() );
							
							this.nextSyncTime.add( Calendar.MINUTE, this.minimumElapsedMinutes );							
						}
					}
				}
				
				// With forbidOtherSyncs, the global switch is turned off even when no sync was
				// requested.
				if ( forbidOtherSyncs ) {
					ContentResolver.setMasterSyncAutomatically( false );
    			}
			}
		} catch( Exception ex ) {
			// Failures, including a null action or an exception from the sync manager, are only
			// logged.
			ex.printStackTrace();
		}
	}
}
