/*
 * Asserts nothing, so it passes whenever the screen builds and the PNG can be written. Each
 * printed setting is read from its widget; the preview line instead reads city and temp from the
 * default preferences, showing N/A when they are unset.
 */
package com.melrofen.noled.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity as the host app does, with the "locale" extra from
 * -Dlocale (def when none), prints the screen's state and writes target/launch.png.
 * Run with: mvn -q test -Dtest=Launch -Dlocale=de
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// System.getProperty returns def when -Dlocale is not given.
		MainActivity activity = MainActivityTest.launch(System.getProperty("locale", "def")).get();
		Spinner spinner = activity.findViewById(R.id.refresh_rate);
		System.out.println("city field:  " + ((EditText) activity.findViewById(R.id.cityInputField)).getText());
		System.out.println("unit:        " + (((RadioButton) activity.findViewById(R.id.celsius)).isChecked()
				? "Celsius" : "Fahrenheit"));
		System.out.println("interval:    " + spinner.getSelectedItem());
		System.out.println("auto-locate: " + ((CheckBox) activity.findViewById(R.id.auto_locate)).isChecked());
		System.out.println("preview:     " + PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("city", "N/A") + " " + PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("temp", "N/A"));

		View decor = activity.getWindow().getDecorView();
		// Relies on setup() having laid out the decor view; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must exist there.
		// Try-with-resources closes the stream even when compress throws.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:      target/launch.png");
	}
}
