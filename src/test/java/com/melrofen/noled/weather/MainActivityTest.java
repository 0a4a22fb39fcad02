package com.melrofen.noled.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity launch(String locale) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (locale != null)
			intent.putExtra("locale", locale);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void opensWithLocaleAndStoredSettings() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("edit_city", "Paris, FR").putBoolean("is_celsius", false)
				.putInt("refresh_rate", 60).putBoolean("auto_locate", true).commit();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		MainActivity activity = launch("pt_BR");

		assertEquals(new Locale("pt", "BR"), activity.getResources().getConfiguration().locale);
		assertEquals("Paris, FR", ((EditText) activity.findViewById(R.id.cityInputField)).getText().toString());
		assertTrue(((RadioButton) activity.findViewById(R.id.fahrenheit)).isChecked());
		Spinner spinner = activity.findViewById(R.id.refresh_rate);
		assertEquals("Every hour", spinner.getSelectedItem());
		assertTrue(((CheckBox) activity.findViewById(R.id.auto_locate)).isChecked());
	}

	@Test
	public void opensFromTheLauncherWithNoExtras() {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.celsius)).isChecked());
	}
}
