/*
 * Handles the two alarm actions used by the weather updater. A periodic update alarm starts the
 * updater service with no "init" extra. A location timeout alarm stops the pending location
 * request and restarts the updater with "init" false, so it fetches with the last stored URL.
 */
package com.melrofen.noled.weather.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.melrofen.noled.weather.MainActivity;
import com.melrofen.noled.weather.services.WeatherUpdaterAndBroadcaster;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.melrofen.noled.weather.fireupdate")) {
			MainActivity.print("UPDATE WEATHER!");
			// Without an "init" extra the service treats the call as a first run and may start a
			// new location request.
			Intent updater = new Intent(context, WeatherUpdaterAndBroadcaster.class);				
			context.startService(updater);
		} else if (intent.getAction().equals("com.melrofen.noled.weather.timeout_weather")) {
			MainActivity.print("CANCEL LOCATION UPDATE");
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			Intent locationIntent = new Intent(context, LocationReceiver.class);
			// Same target, request code 0 and no action as the PendingIntent the updater
			// registered, so it matches that request and removeUpdates can unregister it.
			PendingIntent locationSender = PendingIntent.getBroadcast(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			locationManager.removeUpdates(locationSender);
			
			Intent updater = new Intent(context, WeatherUpdaterAndBroadcaster.class);
			updater.putExtra("init", false);
			MainActivity.print("starting up service again! (alarmreceiver)");		
			context.startService(updater);
		}
	}

}
