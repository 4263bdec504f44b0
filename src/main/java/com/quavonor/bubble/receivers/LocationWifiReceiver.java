package com.quavonor.bubble.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quavonor.bubble.LocationSaveDialogActivity;
import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.database.LocationDatabaseHelper;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.modules.MobileModule;

import java.util.ArrayList;

/**
 * Broadcast receiver for the LocationWifi module, enables wifi when the user is around a pre-specified location and
 * offers to save the location when the user connects to a network away from the saved ones.
 * <p>
 * This class implements LocationListener so when it is started, it registers a listener in the
 * location manager which indicates when the user location changed.
 * 
 *
 */
public final class LocationWifiReceiver extends BroadcastReceiver implements LocationListener, ActionHandler {
	/**
	 * The preferences for this alarm: Location update interval in milliseconds and update accuracy in meters.
	 * Preferences are read in the constructor.
	 */
	private long updateIntervalMs;
	private int accuracyMeters;
	
	/**
	 * Wifi controller.
	 */
	private WifiController wifiController;
	
	/**
	 * Location manager obtained from the system.
	 */
	private LocationManager locationManager;
	
	/**
	 * Helper to open the database where the location information is saved, and read that information.
	 */
	private LocationDatabaseHelper locationDbHelper;
	
	private String provider;
	
	private Location lastLocation;
	
	private SQLiteDatabase database;
	
	/**
	 * Creates a new instance of this broadcast receiver, initializing the location manager and the
	 * preferences for the alarm.
	 * @param wifiController Wifi controller.
	 */
	public LocationWifiReceiver( Context context, WifiController wifiController ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
		
		// Default interval is 10 minutes.
		this.updateIntervalMs = MobileModule.minutesToMillis( preferences.getInt( "wifi_location_update_interval_settings", 10 ) );
		
		// The preference stores an index 0–4 mapped to a radius in metres. Unknown indexes fall
		// back to 1000, the same as the default "1"; non-numeric text throws.
		this.accuracyMeters = Integer.parseInt( preferences.getString( "wifi_location_accuracy_settings", "1" ) );
		
		switch( this.accuracyMeters ) {
			case 0:
				this.accuracyMeters = 500;
				break;
			case 1:
				this.accuracyMeters = 1000;
				break;
			case 2:
				this.accuracyMeters = 1500;
				break;
			case 3:
				this.accuracyMeters = 2500;
				break;
			case 4:
				this.accuracyMeters = 3500;
				break;
			default:
				this.accuracyMeters = 1000;
				break;
		}
		
		this.wifiController = wifiController;
		
		this.locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		
		// Only the network provider is used.
		this.provider = LocationManager.NETWORK_PROVIDER;
		
		this.locationDbHelper = new LocationDatabaseHelper( context );
		
		// Can be null before the provider has a fix; onLocationChanged ignores null. Otherwise it
		// takes the fix as lastLocation and checks it against the saved places.
		onLocationChanged( this.locationManager.getLastKnownLocation( this.provider ) );
	}
	
	/**
	 * Requests location updates from the system with the preferences.
	 */
	@Override
	public final void begin() {
		// Updates come no more often than updateIntervalMs and only after moving at least 150 m.
		this.locationManager.requestLocationUpdates( this.provider, this.updateIntervalMs, 150, this );
	}

	@Override
	public final void end() {
		this.locationManager.removeUpdates( this );
	}
	
	/**
	 * When the location changes and the new location is better than the last one, it is kept and, if it is near
	 * a previously saved location, wifi is enabled.
	 */
	@Override
	public final void onLocationChanged( Location location ) {
		// Null fixes are ignored.
		if ( location != null ) {
			Location from = lastLocation;
		    
			Location to = location;
	 
		    // Check if the location could be current
			boolean updateLocation = false;
			
			if( from != null ) {
				
				// A fix more than two minutes newer always wins; one more than two minutes older
				// never does.
				final int TWO_MINUTES = 1000 * 60 * 2;
				long timeDelta = to.getTime() - from.getTime();
				boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
				boolean isNewer = timeDelta > 0;
			
				if (isSignificantlyNewer) {
					updateLocation = true;
				} else if (isSignificantlyOlder) {
					updateLocation = false;
				} else {
					// Accuracy is a radius in metres, so a negative delta means a better fix. The
					// cast truncates: 30.9 against 30.2 gives 0 and counts as equal.
					int accuracyDelta = (int) ( to.getAccuracy() - from.getAccuracy() );
			    	boolean isLessAccurate = accuracyDelta > 0;
			    	boolean isMoreAccurate = accuracyDelta < 0;
			    	// A newer fix up to 200 m worse is still taken when the providers match.
			    	boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    	
			    	String fromProvider = to.getProvider();
			    	String toProvider = from.getProvider();
			    	boolean isFromProviderTheSame = fromProvider == null
			    			? toProvider == null : fromProvider.equals(toProvider);
			    	
			    	if (isMoreAccurate) {
			    		updateLocation = true;
			    	} else if (isNewer && !isLessAccurate) {
			    		updateLocation = true;
			    	} else if (isNewer && !isSignificantlyLessAccurate && isFromProviderTheSame) {
			    		updateLocation = true;
			    	} else {
			    		updateLocation = false;
			    	}
				}
			} else {
				// With no previous fix, any fix is taken.
				updateLocation = true;
			}
			
			if ( updateLocation && !location.equals( this.lastLocation ) ) {
				this.lastLocation = location;
				
				database = this.locationDbHelper.getReadableDatabase();
				
				// Wifi is only ever turned on here; leaving a saved location does not turn it off.
				if ( isNearSavedLocation( this.lastLocation, this.accuracyMeters ) ) {
					if ( !this.wifiController.isWifiEnabled() ) {
						this.wifiController.enableWifi();
					}
				}
				
				database.close();
			}
		}
	}
	
	@Override
	public final void onProviderDisabled( String provider ) {}
	
	@Override
	public final void onProviderEnabled( String provider ) {}
	
	@Override
	public final void onStatusChanged( String provider, int status, Bundle extras ) {}
	
	/**
	 * Determines if the specified location is near to a previously saved one up to a maximum distance.
	 * @param currentLocation Location to use as reference.
	 * @param minDistance Maximum distance in meters to consider between the specified location and a previous one.
	 * @return True if any saved location is within the distance specified and the given one, false otherwise.
	 */
	private boolean isNearSavedLocation( Location currentLocation, float minDistance ) {
		double currentLat = currentLocation.getLatitude();
		
		double currentLng = currentLocation.getLongitude();
		
		// Narrowed to float: about 0.4 m of precision near 50 degrees, far below the smallest 500
		// m radius.
		float lat = (float) currentLat;
		
		float lng = (float) currentLng;
		
		database = this.locationDbHelper.getReadableDatabase();
		
		// Each entry is read as latitude at index 0 and longitude at index 1.
		ArrayList<Double[]> coordinates = LocationDatabaseHelper.queryLocations( database );
		
		database.close();
		
		for ( Double[] coordinate : coordinates ) {
			float lat2 = coordinate[ 0 ].floatValue();
			
			float lng2 = coordinate[ 1 ].floatValue();
			
			// Haversine distance with the earth radius in miles, converted to meters
			double earthRadius = 3958.75;
			
			double latDiff = Math.toRadians( lat2 - lat );
			
			double lngDiff = Math.toRadians( lng2 - lng );
			
			double haversine = Math.sin( latDiff / 2 ) * Math.sin( latDiff / 2 ) +
					   Math.cos( Math.toRadians( lat ) )
						   * Math.cos( Math.toRadians( lat2 ) ) * Math.sin( lngDiff / 2 )
						   * Math.sin( lngDiff / 2 );
			
			double c = 2 * Math.atan2( Math.sqrt( haversine ), Math.sqrt( 1 - haversine ) );
			
			float distance = (float) ( Math.abs( c * earthRadius ) * 1609.0 );
			
			// Inclusive bound; returns on the first match. An empty table gives false.
			if ( distance <= minDistance ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * If the action is NETWORK_STATE_CHANGED_ACTION and wifi is connected away from any saved location, launches a
	 * dialog activity offering to save the current location.
	 */
	@Override
	public final void onReceive( Context context, Intent intent ) {
    	// Offers to save on every connection broadcast away from saved places, but only once a fix
    	// is known.
    	if ( intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ) {
    		if ( this.wifiController.isWifiConnected() && this.lastLocation != null ) {
    			if ( !isNearSavedLocation( this.lastLocation, this.accuracyMeters ) ) {	    		
		    		Intent locationWifiPrefsIntent = new Intent( context, LocationSaveDialogActivity.class );
					// Starting an activity from a receiver context requires a new task.
					locationWifiPrefsIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					locationWifiPrefsIntent.putExtra( "com.quavonor.bubble.DIALOG_TYPE_EXTRA"
							, "com.quavonor.bubble.ACTION_SHOW_LOCATION_DIALOG" );
					// Passes the full double coordinates, not the float values used in the
					// distance test.
					locationWifiPrefsIntent.putExtra( "latitude", this.lastLocation.getLatitude() );
					locationWifiPrefsIntent.putExtra( "longitude", this.lastLocation.getLongitude() );
					context.startActivity( locationWifiPrefsIntent );
				}
    		}
       	}
	}
}
