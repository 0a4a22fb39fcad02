/*
 * Checks what MainActivity shows when it opens and how its auto-locate box reacts to the network
 * location provider. The application's default preferences are the shared state between setup and
 * assertions. launch and clickLatestDialog are static so other test classes reuse them; setup()
 * takes the activity through create, start and resume.
 */
package com.melrofen.noled.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** Opens the settings screen as the host app does: an explicit Intent with the "locale" extra. */
	static ActivityController<MainActivity> launch(String locale) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("locale", locale);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Switches the shadow LocationManager's network provider, which the activity checks when
	 * auto-locate is on.
	 */
	void setNetworkProvider(boolean enabled) {
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	@Test
	public void opensWithLocaleAndStoredSettings() {
		// Stored before launch so that onCreate reads them; refresh_rate 60 must show as "Every
		// hour" in the spinner.
		prefs.edit()
				.putString("edit_city", "Paris, FR").putBoolean("is_celsius", false)
				.putInt("refresh_rate", 60).putBoolean("auto_locate", true).commit();
		setNetworkProvider(true);

		MainActivity activity = launch("pt_BR").get();

		// The extra "pt_BR" is split at the underscore into language and country.
		assertEquals(new Locale("pt", "BR"), activity.getResources().getConfiguration().locale);
		assertEquals("Paris, FR", ((EditText) activity.findViewById(R.id.cityInputField)).getText().toString());
		assertTrue(((RadioButton) activity.findViewById(R.id.fahrenheit)).isChecked());
		Spinner spinner = activity.findViewById(R.id.refresh_rate);
		assertEquals("Every hour", spinner.getSelectedItem());
		assertTrue(((CheckBox) activity.findViewById(R.id.auto_locate)).isChecked());
	}

	@Test
	public void opensFromTheLauncherWithNoExtras() {
		// Without the locale extra the activity still opens, with Celsius as the default unit.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.celsius)).isChecked());
	}

	@Test
	public void autoLocateWithTheNetworkProviderOffOffersTheSettings() {
		setNetworkProvider(false);
		MainActivity activity = launch("def").get();
		CheckBox box = activity.findViewById(R.id.auto_locate);

		box.setChecked(true);
		// Declining unchecks the box and stores auto_locate false.
		clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(box.isChecked());
		assertFalse(prefs.getBoolean("auto_locate", true));

		box.setChecked(true);
		// Accepting opens the location source settings and keeps the box checked.
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(box.isChecked());

		// With checkActivities(true), starting an activity nothing handles fails, so the positive
		// button now toasts and unchecks the box.
		shadowOf(activity.getApplication()).checkActivities(true); // nothing handles the settings
		// Unchecking first is needed because setChecked(true) on a box that is already checked
		// fires no change, so no dialog would appear.
		box.setChecked(false);
		box.setChecked(true);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.no_option_available), ShadowToast.getTextOfLatestToast());
		assertFalse(box.isChecked());
	}

	@Test
	public void reopeningWithAutoLocateAndTheProviderOffUnchecksAndAsks() {
		// At launch, a stored auto_locate true with the provider off is reset to false and the
		// dialog is shown at once.
		prefs.edit().putBoolean("auto_locate", true).commit();
		setNetworkProvider(false);

		MainActivity activity = launch("def").get();

		assertFalse(((CheckBox) activity.findViewById(R.id.auto_locate)).isChecked());
		assertFalse(prefs.getBoolean("auto_locate", true));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	static void clickLatestDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the test reads any
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
