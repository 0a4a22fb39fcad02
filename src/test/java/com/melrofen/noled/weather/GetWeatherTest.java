/*
 * Drives MainActivity's fetch for a typed city under Robolectric. AsyncTask work waits on a
 * PausedExecutorService, so each test decides when the background fetch runs, and runFetch then
 * idles the main looper so onPostExecute applies its result. Results are read from preferences,
 * the icon file, and private ThumbnailView fields through reflection.
 */
package com.melrofen.noled.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.melrofen.noled.weather.customview.ThumbnailView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherStub;

/** Getting the weather for a typed city, the unit and the preview, against stubs/weather. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetWeatherTest {
	/**
	 * This executor is installed in launch before the activity exists, so every task the activity
	 * starts waits here until runAll.
	 */
	PausedExecutorService executor = new PausedExecutorService();
	ActivityController<MainActivity> controller;
	MainActivity activity;
	SharedPreferences prefs;

	@BeforeClass
	public static void startWeatherStub() throws Exception {
		WeatherStub.start();
	}

	@Before
	public void launch() {
		ShadowPausedAsyncTask.overrideExecutor(executor);
		controller = MainActivityTest.launch("def");
		activity = controller.get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Types the city, presses the button and runs the fetch; returns how many tasks ran. */
	int getWeather(String city) {
		((EditText) activity.findViewById(R.id.cityInputField)).setText(city);
		activity.findViewById(R.id.getWeatherButton).performClick();
		return runFetch();
	}

	/** Runs the queued fetch and its onPostExecute; returns how many tasks ran. */
	int runFetch() {
		// runAll returns how many tasks it ran, which tells whether the button queued a fetch: 0
		// for empty input, 1 for a fetch.
		int tasks = executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return tasks;
	}

	/**
	 * Reads a private ThumbnailView field by name. getDeclaredField throws NoSuchFieldException
	 * for a name the class lacks.
	 */
	static Object preview(ThumbnailView view, String name) throws Exception {
		Field field = ThumbnailView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	@Test
	public void typedCityFetchesParsesAndPreviews() throws Exception {
		assertEquals(1, getWeather("London, GB"));

		// "London, GB" becomes London+GB in the URL: the comma is dropped and the space turns into
		// '+'.
		assertEquals(MainActivity.WEATHER_URL1 + "London+GB" + MainActivity.WEATHER_URL2, prefs.getString("theURL", null));
		assertEquals("London, GB", prefs.getString("edit_city", null));
		assertEquals("London", preview(activity.tv, "city"));
		assertEquals("15° C", preview(activity.tv, "temp"));
		Bitmap icon = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "weather.png").getPath());
		assertEquals(50, icon.getWidth());
		assertEquals(50, icon.getHeight());
		assertTrue(((Button) activity.findViewById(R.id.getWeatherButton)).isEnabled());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void emptyUnknownAndKeyboardInput() {
		// Empty input queues no task and stores no URL; it only shows a toast.
		assertEquals(0, getWeather(""));
		assertEquals(activity.getString(R.string.text_empty), ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("theURL", null));

		getWeather("Atlantis");
		assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());

		EditText input = activity.findViewById(R.id.cityInputField);
		input.setText("Paris");
		// IME_ACTION_GO on the field starts the same fetch as the button.
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(1, runFetch());
		assertEquals("Paris", prefs.getString("city", null));
	}

	@Test
	public void fahrenheitIsStoredAndUsed() throws Exception {
		((RadioButton) activity.findViewById(R.id.fahrenheit)).setChecked(true);
		assertFalse(prefs.getBoolean("is_celsius", true));

		getWeather("London");
		assertEquals("59° F", preview(activity.tv, "temp"));
	}

	@Test
	public void previewDrawsTheProvidedIconBesideTheText() {
		getWeather("London");
		// The served icon is one solid colour, so pixel (0, 0) gives its colour.
		int iconColour = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "weather.png").getPath())
				.getPixel(0, 0);

		ThumbnailView view = activity.tv;
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));

		// Point (5, 5) lies in the icon drawn at the view's left, and the right half must hold at
		// least one non-transparent text pixel.
		assertEquals(iconColour, drawn.getPixel(5, 5));
		int textPixels = 0;
		for (int x = view.getWidth() / 2; x < view.getWidth(); x++)
			for (int y = 0; y < view.getHeight(); y++)
				if (drawn.getPixel(x, y) != Color.TRANSPARENT)
					textPixels++;
		assertTrue(textPixels > 0);

		// Counts this process's open descriptors through /proc/self/fd. After 20 draws the count
		// must grow by fewer than 10, which fails if a draw keeps a stream open each time.
		int openFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			view.draw(new Canvas(drawn));
		assertTrue("each draw closes the icon's stream", new File("/proc/self/fd").list().length < openFiles + 10);
	}

	@Test
	public void rotatingDuringAFetchReleasesTheOldScreen() throws Exception {
		((EditText) activity.findViewById(R.id.cityInputField)).setText("London");
		activity.findViewById(R.id.getWeatherButton).performClick();
		// This is the progress dialog shown while the fetch is queued, and recreating the screen
		// must dismiss it.
		Dialog dialog = ShadowDialog.getLatestDialog();

		controller.recreate();
		assertFalse(dialog.isShowing());
		// The task finishes after the old screen is gone. The new screen's preview still shows
		// N/A, but the result reaches preferences.
		runFetch();
		assertEquals("N/A", preview(activity.tv, "city"));
		assertEquals("London", prefs.getString("city", null));
	}
}
