/*
 * Drives the app's background path under Robolectric. A broadcast to AlarmReceiver starts
 * services, runStartedServices runs them one by one on the main looper, and each test then reads
 * the results from preferences, the files directory, the shadow alarms, location requests and
 * recorded UPDATE_WEATHER broadcasts. The fields are set up again for each test instance, so every
 * test reads the current application's shadows. WeatherStub is started once per class so that
 * fetches are answered by the local HTTP server.
 */
package com.melrofen.noled.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.melrofen.noled.weather.receivers.AlarmReceiver;
import com.melrofen.noled.weather.receivers.LocationReceiver;
import com.melrofen.noled.weather.services.AlertScheduler;
import com.melrofen.noled.weather.services.WeatherUpdaterAndBroadcaster;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;

import weather.WeatherStub;

/** The refresh schedule, the alarm-driven update and broadcast, and auto-locate in the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
	/**
	 * This is the fetch URL the app builds for "Paris": the place name sits between the two URL
	 * constants. Tests store it as theURL so the updater has a place to fetch.
	 */
	static final String PARIS_URL = MainActivity.WEATHER_URL1 + "Paris" + MainActivity.WEATHER_URL2;
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Static and run once per class is enough, because start returns without error when a server
	 * already holds the port.
	 */
	@BeforeClass
	public static void startWeatherStub() throws Exception {
		WeatherStub.start();
	}

	/** Runs each service that the app started, as Android would, and returns the last one's intent. */
	@SuppressWarnings("unchecked")
	Intent runStartedServices() throws Exception {
		// The loop also drains services queued by the services it runs, because the next one is
		// taken only after the previous handleIntent and idle.
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent();
			// Idling delivers the broadcasts and posted work a service produced before the next
			// queued service is taken.
			shadowOf(Looper.getMainLooper()).idle();
			last = intent;
		}
		return last;
	}

	/**
	 * Sends the action the scheduled alarm carries straight to AlarmReceiver, then idles so
	 * onReceive runs, and runs whatever service it started.
	 */
	void fireUpdateAlarm() throws Exception {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("com.melrofen.noled.weather.fireupdate"));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	void locate(double latitude, double longitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The shadow LocationManager hands the fix to the app's registered request, and idling
		// lets the app react to it.
		locations.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Bundle lastWeatherBroadcast() {
		Bundle last = null;
		// Later matches overwrite earlier ones, so the result is the newest UPDATE_WEATHER bundle,
		// or null when none was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.melrofen.noled.UPDATE_WEATHER".equals(intent.getAction()))
				last = intent.getBundleExtra("com.melrofen.noled.weather.bundle");
		return last;
	}

	@Test
	public void chosenIntervalSetsARepeatingAlarmAndNeverCancelsIt() throws Exception {
		ActivityController<MainActivity> screen = MainActivityTest.launch("def");
		((Spinner) screen.get().findViewById(R.id.refresh_rate)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, prefs.getInt("refresh_rate", 0));

		// Stopping the screen is what queues AlertScheduler with the chosen rate. It is only
		// peeked here, so runStartedServices below still runs it.
		screen.pause().stop();
		Intent scheduler = shadowOf(app).peekNextStartedService();
		assertEquals(AlertScheduler.class.getName(), scheduler.getComponent().getClassName());
		assertEquals(30, scheduler.getIntExtra("refresh_rate", 0));
		runStartedServices();

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
		assertEquals(1800000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("com.melrofen.noled.weather.fireupdate", fired.getAction());
		// Firing the alarm must start WeatherUpdaterAndBroadcaster by way of AlarmReceiver. The
		// service is only checked here, not run.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WeatherUpdaterAndBroadcaster.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Given refresh_rate 0 directly, the scheduler leaves no alarm scheduled.
		Robolectric.buildIntentService(AlertScheduler.class, new Intent(app, AlertScheduler.class)
				.putExtra("refresh_rate", 0)).create().handleIntent();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void updateAlarmFetchesAndBroadcastsTheStoredPlace() throws Exception {
		// With is_celsius false, the broadcast temperature is in Fahrenheit, which gives 65.3° F
		// for the server's Paris row.
		prefs.edit().putString("theURL", PARIS_URL).putBoolean("is_celsius", false).commit();

		fireUpdateAlarm();

		Bundle weather = lastWeatherBroadcast();
		assertEquals("Paris", weather.getString("city"));
		assertEquals("65.3° F", weather.getString("temp"));
		assertEquals(50, BitmapFactory.decodeFile(new File(app.getFilesDir(), "weather.png").getPath()).getWidth());
	}

	@Test
	public void updateWithNoStoredURLBroadcastsTheStoredWeather() throws Exception {
		// With no theURL stored, the updater broadcasts the stored city and temp as they are
		// instead of fetching.
		prefs.edit().putString("city", "Cairo").putString("temp", "32.2° C").commit();

		fireUpdateAlarm();

		assertEquals("Cairo", lastWeatherBroadcast().getString("city"));
		assertEquals("32.2° C", lastWeatherBroadcast().getString("temp"));
	}

	@Test
	public void autoLocateNamesTheFixAndUpdatesForIt() throws Exception {
		prefs.edit().putBoolean("auto_locate", true).putString("theURL", PARIS_URL).commit();
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// now bounds the trigger time from below. The upper bound is read after the update, so the
		// assertion holds for any 90-second timeout set between the two readings.
		long now = System.currentTimeMillis();

		fireUpdateAlarm();
		// With auto_locate on and the network provider enabled, the update first asks for a fix
		// delivered to LocationReceiver and sets a timeout alarm, broadcasting nothing yet.
		assertEquals(LocationReceiver.class.getName(), shadowOf(locations.getLocationUpdatePendingIntents(
				LocationManager.NETWORK_PROVIDER).get(0)).getSavedIntent().getComponent().getClassName());
		ScheduledAlarm timeout = alarms.peekNextScheduledAlarm();
		assertEquals("com.melrofen.noled.weather.timeout_weather", shadowOf(timeout.operation).getSavedIntent().getAction());
		assertTrue(timeout.getTriggerAtMs() >= now + 90000 && timeout.getTriggerAtMs() <= System.currentTimeMillis() + 90000);
		assertNull(lastWeatherBroadcast());

		// The geocoder shadow names the nearest listed city within 50 km. Its locality, admin area
		// and country are joined by ", " in edit_city and by "+" in the URL.
		locate(51.5074, -0.1278);

		assertEquals("London, England, United Kingdom", prefs.getString("edit_city", null));
		assertEquals(MainActivity.WEATHER_URL1 + "London+England+United+Kingdom" + MainActivity.WEATHER_URL2,
				prefs.getString("theURL", null));
		// Once a fix arrives, both the timeout alarm and the location request are gone, and the
		// update service runs with init false.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(locations.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertFalse(runStartedServices().getBooleanExtra("init", true));
		assertEquals("London", lastWeatherBroadcast().getString("city"));
		assertEquals("15° C", lastWeatherBroadcast().getString("temp"));
	}

	@Test
	public void farFixOrTimeoutUpdatesWithTheStoredURL() throws Exception {
		prefs.edit().putBoolean("auto_locate", true).putString("theURL", PARIS_URL).commit();
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		fireUpdateAlarm();
		// The geocoder names no city for this fix, so theURL stays Paris and the update still runs
		// with it.
		locate(0, 0);
		runStartedServices();
		assertEquals(PARIS_URL, prefs.getString("theURL", null));
		assertEquals("Paris", lastWeatherBroadcast().getString("city"));

		// Cleared so that the next check can only see a broadcast caused by the timeout path.
		shadowOf(app).clearBroadcastIntents();
		fireUpdateAlarm();
		// Firing the timeout instead of sending a fix must drop the location request and still
		// update from the stored URL.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locations.getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
		runStartedServices();
		assertEquals("Paris", lastWeatherBroadcast().getString("city"));
	}
}
