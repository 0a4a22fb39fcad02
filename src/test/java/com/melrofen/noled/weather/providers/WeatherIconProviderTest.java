/*
 * Writes a few bytes as the app's private weather.png and reads them back through the
 * ContentResolver at the provider's authority. Every byte must match. The bytes are not a whole
 * image, since only the copy is compared.
 */
package com.melrofen.noled.weather.providers;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherIconProviderTest {

	@Test
	public void servesTheStoredIconWhole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] icon = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 };
		try (FileOutputStream out = context.openFileOutput("weather.png", Context.MODE_PRIVATE)) {
			out.write(icon);
		}
		try (InputStream in = context.getContentResolver()
				.openInputStream(Uri.parse("content://com.melrofen.noled.weather.provider"))) {
			assertArrayEquals(icon, in.readAllBytes());
		}
	}
}
