/*
 * Receives the location fix requested by the updater service, turns it into a place name and a
 * weather query URL, and restarts the updater. It first cancels the 90 second timeout alarm, so
 * the timeout path and this path do not both restart the service. The readable name goes to
 * "edit_city" and the full URL to "theURL", which the updater reads on its next run. Each exit
 * path calls callUpdater with "init" false, which releases the wake lock.
 */
package com.melrofen.noled.weather.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melrofen.noled.weather.MainActivity;
import com.melrofen.noled.weather.services.WeatherUpdaterAndBroadcaster;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationReceiver extends BroadcastReceiver{
	PowerManager.WakeLock wl;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (wl == null){
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLEDWeather");
			wl.acquire();
		}
		
		cancelTimeout(context); // we received a location before the timeout fired
		// "location" is the key LocationManager uses for the fix when it fires a PendingIntent; a
		// broadcast without it gets null and goes straight to the updater.
		Location loc = (Location)intent.getExtras().get("location");
		
		if (loc == null){
			callUpdater(context);
		} else {
			MainActivity.print("I have received something about the weather location !");
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses;
			try {
				addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			} catch (IOException e1) {
				// If geocoding fails, the stored URL is left as it was and the update runs with
				// it.
				callUpdater(context);
				return;
			}
			
			String theURL = "";
			
			// If no locality is found, the URL is not rebuilt, but the listener is still removed
			// and the updater still runs.
			if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null){
				// adding the city
				if (addresses.get(0).getLocality() != null){
					theURL += addresses.get(0).getLocality();
				} else {
					callUpdater(context);
					return;
				}
				
				// adding the state if it exists
				if (addresses.get(0).getAdminArea() != null){
					theURL += ", "+addresses.get(0).getAdminArea();
				}
				
				// adding the country
				if (addresses.get(0).getCountryName() != null){
					theURL += ", "+addresses.get(0).getCountryName();
				} else {
					callUpdater(context);
					return;
				}
				
				
				// storing the readable location name
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("edit_city", theURL).commit();
				
								
				// escaping reserved characters, then replacing the separators and spaces
				theURL = Uri.encode(theURL, ", ");
				// With commas and spaces left unencoded, "Saint Paul, Minnesota, United States"
				// becomes "Saint Paul+Minnesota+United States" here and
				// "Saint+Paul+Minnesota+United+States" after the space replacement.
				theURL = theURL.replace(", ", "+");
				theURL = theURL.replace(" ,", "+");
				theURL = theURL.replace(',', '+');
				theURL = theURL.replace(' ', '+');

				MainActivity.print(addresses.get(0).getLocality()+", "+addresses.get(0).getAdminArea()+", "+addresses.get(0).getCountryName());
		  	
		  	    theURL = MainActivity.WEATHER_URL1 + theURL + MainActivity.WEATHER_URL2;
		  	    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theURL", theURL).commit();
			}
		  	// unregistering the location listener, then calling the updater
		  	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			Intent locationIntent = new Intent(context, LocationReceiver.class);
			// Must match the updater's PendingIntent (same receiver, request code 0, no action)
			// for removeUpdates to stop the repeating location requests.
			PendingIntent locationSender = PendingIntent.getBroadcast(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			locationManager.removeUpdates(locationSender);
			
	  	  	callUpdater(context);
		  	// callUpdater has already released the lock and cleared the field, so this check finds
		  	// null on this path.
		  	if (wl != null){
		  		wl.release();
		  		wl = null;
		  	}
		}
	}
	
	private void callUpdater(Context context){
		Intent updater = new Intent(context, WeatherUpdaterAndBroadcaster.class);
		
		// "init" false makes the service fetch weather instead of asking for another location.
		updater.putExtra("init", false);
		MainActivity.print("starting up service again!");
		
		context.startService(updater);
	  	if (wl != null){
	  		wl.release();
	  		wl = null;
	  	}
	}
	
	private void cancelTimeout(Context context){
		
		// The action and request code match scheduleTimeout in the updater service, which is what
		// lets cancel find that alarm.
		Intent fireUpIntent = new Intent(context, AlarmReceiver.class);
		
		fireUpIntent.setAction("com.melrofen.noled.weather.timeout_weather"); // open event
		PendingIntent fireUpSender = PendingIntent.getBroadcast(context, 0, fireUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(fireUpSender);
	}
}
