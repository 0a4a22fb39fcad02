package com.melrofen.noled.weather.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.melrofen.noled.weather.MainActivity;
import com.melrofen.noled.weather.receivers.AlarmReceiver;

import java.util.Calendar;

/**
 * Sets or replaces the repeating alarm that fires the weather update every refresh_rate minutes.
 */
public class AlertScheduler extends IntentService {
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	public AlertScheduler() {
	    super("AlarmHelper");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		MainActivity.print("scheduler is fired");
		
		int refresh_rate = intent.getIntExtra("refresh_rate", 0);
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wl == null){
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED");
			wl.acquire();
		}
		
		
		Intent fireUpIntent = new Intent(this, AlarmReceiver.class);
		
		fireUpIntent.setAction("com.melrofen.noled.weather.fireupdate"); // open event
		// FLAG_UPDATE_CURRENT with the same request code and action reuses one PendingIntent,
		// so cancel removes the earlier schedule.
		PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0, fireUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(fireUpSender); // cancelling an existing one
		// A zero or missing rate ("Never") only cancels. The first run is 10 s from now, then
		// repeats; for example 30 minutes gives 30*60*1000 = 1800000 ms.
		if (refresh_rate != 0)
			am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 10000, refresh_rate * 60 * 1000, fireUpSender); // setting a new one
		if (wl != null){
			wl.release();
		}
		wl = null;
	}
}
