/*
 * Runs one weather update on the IntentService worker thread. When "init" is true or missing and
 * auto_locate is on, it only schedules a timeout and requests a network location; LocationReceiver
 * or AlarmReceiver then call it back with "init" false. Otherwise it fetches and parses the XML at
 * the stored "theURL" with XMLHandler and saves the image at MainActivity.imageURL as weather.png.
 * It then broadcasts the stored "city" and "temp" values. A partial wake lock is held from the
 * start of each run until that run's last step.
 */
package com.melrofen.noled.weather.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melrofen.noled.weather.MainActivity;
import com.melrofen.noled.weather.receivers.AlarmReceiver;
import com.melrofen.noled.weather.receivers.LocationReceiver;
import com.melrofen.noled.weather.utilities.XMLHandler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherUpdaterAndBroadcaster extends IntentService{
	PowerManager pm;
	PowerManager.WakeLock wl = null;

	public WeatherUpdaterAndBroadcaster() {
	    super("WeatherUpdater");
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		MainActivity.print("let's update the weather, shall we?");
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wl == null){
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLEDWeather");
			wl.acquire();
		}
		
		// Alarm-driven runs carry no "init" extra and default to true here, so only the callbacks
		// from the receivers take the fetch branch.
		if (intent.getBooleanExtra("init", true) && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("auto_locate", false)){
			// starting a location listener to get the user coordinates; LocationReceiver builds the URL
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Intent locationIntent = new Intent(this, LocationReceiver.class);
			PendingIntent locationSender = PendingIntent.getBroadcast(this, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The timeout is set before the request, so either a fix or the 90 second alarm later
			// restarts this service.
			scheduleTimeout();
			// A minimum time and distance of 0 ask for fixes as often as the provider gives them;
			// LocationReceiver removes the listener after the first one.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationSender);
			// The lock is dropped here because this run ends; LocationReceiver holds its own lock
			// while it handles the fix.
			wl.release();
			wl = null;
		} else {			
			String url = null;

			try {
	  			SAXParserFactory spf = SAXParserFactory.newInstance();
	  			spf.setNamespaceAware(true);
	  			SAXParser sp = spf.newSAXParser();
	  	    
	  			XMLReader xr = sp.getXMLReader();
	  			
	  			url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theURL", "N/A");
	  			// "N/A" is the default for an unset key, so no request is made before a URL has
	  			// been stored.
	  			if (!url.equals("N/A")){
	  	  	    
		  	  	    @SuppressWarnings("deprecation")
					XMLHandler myXMLHandler = new XMLHandler(getApplicationContext(), 
		  	  	    	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is_celsius", true));
		  	  	    xr.setContentHandler(myXMLHandler);
		  	    
		  	  	    HttpClient client = new DefaultHttpClient();  
		  	  	    HttpGet request = new HttpGet(url);  
					InputStream in = client.execute(request).getEntity().getContent();
					
			  	  	InputSource is = new InputSource(in);         
			  	  	try {
			  	  		// Shutting down the connection manager in the finally block frees the
			  	  		// connection even if parsing throws; the outer catch then logs the URL.
			  	  		xr.parse(is);
			  	  	} finally {
			  	  		// closes the connection and with it the response stream
			  	  		client.getConnectionManager().shutdown();
			  	  	}
	  			}
	  	  	
			} catch (Exception e){
				// silently discarding but keeping a trace
				MainActivity.print("URL at fault: "+url);
			} finally {
				// The image is saved even when the fetch failed, as long as imageURL is not empty;
				// any exception from writing, including one from a null image, is only logged.
				if (!MainActivity.imageURL.equals("")){
					Bitmap image = MainActivity.downloadFile(MainActivity.imageURL);
					try {
						FileOutputStream fos = openFileOutput("weather.png", Context.MODE_PRIVATE);
						try {
							image.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (Exception e1) {
						MainActivity.print("ERROR: writing image file");
					}
				}
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
			// forwarding the information to NoLED
			Intent NoLEDIntent = new Intent("com.melrofen.noled.UPDATE_WEATHER");
	  	    Bundle bundle = new Bundle();
	   	    // Whatever values are stored at this point are sent, or "N/A" when a key is unset, so
	   	    // the broadcast goes out even after a failed fetch.
	   	    bundle.putString("city", prefs.getString("city", "N/A"));
	   	    bundle.putString("temp", prefs.getString("temp", "N/A"));
	   	    NoLEDIntent.putExtra("com.melrofen.noled.weather.bundle", bundle);
	   	    sendBroadcast(NoLEDIntent);
	   	    MainActivity.print("done sending broadcast");
	   	    if (wl != null){
	   	    	wl.release();
	   	    }
	   	    wl = null;
		}
	  }
	
	
	// if we can't get the location within 90 seconds, we assume there's an error:
	// the location request gets cancelled and the update uses the latest information available
	private void scheduleTimeout(){
		Intent fireUpIntent = new Intent(this, AlarmReceiver.class);
		
		fireUpIntent.setAction("com.melrofen.noled.weather.timeout_weather"); // open event
		PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0, fireUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(fireUpSender); // cancelling an existing one
		// The alarm is cancelled and set again, so repeated runs leave a single pending timeout;
		// RTC_WAKEUP lets it fire while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 90000, fireUpSender); // setting a new one
	}
}
