/*
 * Android screen that takes a city name, turns it into an OpenWeatherMap query URL, and fetches
 * and parses the XML reply on a background task before showing city and temperature in a
 * ThumbnailView. User settings (city, temperature unit, refresh interval, auto-locate) live in the
 * default SharedPreferences, and the listeners wired in onCreate write them back as soon as they
 * change. After parsing, onPostExecute reads "city" and "temp" from those same preferences. The
 * public static fields notFound and imageURL are reset before each parse and checked after it.
 * Each time the screen is hidden, AlertScheduler is started with the stored refresh interval.
 */
package com.melrofen.noled.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrofen.noled.weather.customview.ThumbnailView;
import com.melrofen.noled.weather.services.AlertScheduler;
import com.melrofen.noled.weather.utilities.XMLHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity {

	/* Constants */
	public static final String TAG = "NoLEDWeather";
	/**
	 * Taken from the generated build flag, which is false here, so print logs nothing.
	 */
	private static final boolean DEBUG = BuildConfig.DEBUG;
	/* URL for forming the request to the weather service */
	public static final String WEATHER_URL1 = "http://api.openweathermap.org/data/2.5/weather?q=",
			WEATHER_URL2 = "&mode=xml&APPID=YOUR_API_KEY";
	/*
	 * Used for signaling the Activity that the XML could not be parsed
	 * correctly
	 */
	public static boolean notFound = false;
	/**
	 * Shows the city and temperature read back from preferences after each request.
	 */
	public ThumbnailView tv;
	/* Displayed during the 'fetching and parsing XML' phase */
	ProgressDialog progressDialog = null;
	/* The only input supported is the city name */
	EditText cityInput;
	/* Used to control the temperature units to be set */
	RadioButton celsiusButton;
	/* Triggers the weather request */
	Button getWeatherButton;
	Locale defLocale;
	String locale;
	CheckBox autoLocate;
	/**
	 * Icon address: cleared before each parse, and when it is non-empty afterwards the image is
	 * downloaded and saved as weather.png.
	 */
	public static String imageURL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Check if the user wants to change locale */
		Bundle bundle = getIntent().getExtras();
		String locale;
		// The locale extra is read from the launch Intent's extras; a launch with no extras (from
		// the launcher) or a missing "locale" key falls back to "def", which keeps the system
		// locale.
		if (bundle == null || (locale = bundle.getString("locale")) == null) {
			locale = "def";
		}
		if (locale != null)
			if (!locale.equals("def")) {
				Locale myLocale;
				// Tags longer than three characters are split around a one-character separator,
				// e.g. "pt_BR" gives language "pt" and country "BR" (index 2 is skipped); a short
				// tag such as "de" becomes a language-only Locale.
				if (locale.length() > 3) {
					String part1 = locale.substring(0, 2), part2 = locale
							.substring(3);
					myLocale = new Locale(part1, part2);
				} else {
					myLocale = new Locale(locale);
				}
				// Applied before setContentView so the layout inflates with strings from the
				// chosen locale.
				Configuration config = new Configuration();
				config.locale = myLocale;
				getBaseContext()
						.getResources()
						.updateConfiguration(
								config,
								getBaseContext().getResources()
										.getDisplayMetrics());
			}
		/* It is safe to proceed */
		setContentView(R.layout.main);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		getWeatherButton = (Button) findViewById(R.id.getWeatherButton);
		tv = (ThumbnailView) findViewById(R.id.customView);
		cityInput = (EditText) findViewById(R.id.cityInputField);
		// The saved city is restored only when non-empty, so the "N/A" fallback is never reached
		// here.
		if (!prefs.getString("edit_city", "").equals("")) {
			cityInput.setText(prefs.getString("edit_city", "N/A"));
		}
		// The IME "Go" action always sends a request; a hardware Enter sends one only while no
		// progress dialog is showing, i.e. no request is running, and then also hides the
		// keyboard.
		cityInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_GO) {
							performClick();
							handled = true;
						} else if (event != null) {
							if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								print("enter");
								// accept the input once
								if (progressDialog == null) {
									performClick();
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager
											.hideSoftInputFromWindow(
													cityInput
															.getApplicationWindowToken(),
													InputMethodManager.HIDE_NOT_ALWAYS);
								}

								handled = true;
							}
						}
						return handled;
					}
				});

		celsiusButton = (RadioButton) findViewById(R.id.celsius);
		RadioButton fahrenheitButton = (RadioButton) findViewById(R.id.fahrenheit);
		// Fahrenheit is checked only when the stored flag is false; with no stored value Celsius
		// is assumed.
		if (!prefs.getBoolean("is_celsius", true)) {
			fahrenheitButton.setChecked(true);
		}
		// Only the Celsius button is listened to; its checked state alone decides the stored
		// is_celsius flag.
		celsiusButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							print("true");
							prefs.edit().putBoolean("is_celsius", true)
									.commit();
						} else {
							print("false");
							prefs.edit().putBoolean("is_celsius", false)
									.commit();
						}
					}
				});

		getWeatherButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performClick();
			}
		});
		// Refresh intervals matched by position to the R.array.refresh_rate labels; the stored
		// preference is the interval value, not the index. For example, a stored 60 selects index
		// 3, while 0 or a value not in this list leaves the first entry.
		final Integer[] items = new Integer[] { 0, 15, 30, 60, 120, 180, 240,
				300 };

		final Spinner spinner = (Spinner) findViewById(R.id.refresh_rate);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinnerrow, R.id.row_text,
				getResources().getStringArray(R.array.refresh_rate));
		spinner.setAdapter(adapter);
		final int lastSelection = prefs.getInt("refresh_rate", 0);
		if (lastSelection != 0) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == lastSelection) {
					spinner.setSelection(i);
					break;
				}
			}
		} else {
			spinner.setSelection(0);
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				prefs.edit()
						.putInt("refresh_rate",
								items[spinner.getSelectedItemPosition()])
						.commit();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		autoLocate = (CheckBox) findViewById(R.id.auto_locate);
		if (prefs.getBoolean("auto_locate", false)) {
			autoLocate.setChecked(true);
		}
		// Checking the box while the network location provider is off opens the dialog, but true
		// is still saved; choosing No in the dialog unchecks the box, which runs this listener
		// again and saves false.
		autoLocate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					final boolean isNetworkEnabled = locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					if (!isNetworkEnabled) {
						showLocationDialog();
					}
				}
				print("is checked?" + isChecked);
				prefs.edit().putBoolean("auto_locate", isChecked).commit();

			}
		});

	}

	// Called when the Activity becomes visible
	@Override
	protected void onStart() {
		super.onStart();
		// Checked again each time the screen becomes visible; unchecking here fires the listener,
		// which saves false before the dialog appears.
		if (autoLocate.isChecked()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isNetworkEnabled) {
				autoLocate.setChecked(false);
				showLocationDialog();
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, so the service receives the refresh interval stored at that moment.
		Intent intent = new Intent(this, AlertScheduler.class);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		intent.putExtra("refresh_rate", prefs.getInt("refresh_rate", 0));
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running finds no dialog and leaves this screen alone.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * "Yes" opens the system location settings, or shows a toast and unchecks auto-locate when no
	 * activity can handle that; "No" just unchecks it.
	 */
	private void showLocationDialog() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.wireless_location_disabled))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								} catch (ActivityNotFoundException e) {
									Toast.makeText(getApplicationContext(),
											R.string.no_option_available,
											Toast.LENGTH_LONG).show();
									autoLocate.setChecked(false);
								}

							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								autoLocate.setChecked(false);

							}
						}).show();
	}

	private void performClick() {
		// Only a completely empty field is rejected; whitespace-only input still goes on to a
		// request.
		if (cityInput.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.text_empty,
					Toast.LENGTH_LONG).show();
		} else {
			// Stays disabled until onPostExecute re-enables it.
			getWeatherButton.setEnabled(false);
			String newString = cityInput.getText().toString();
			/* Preserve the user's input for later */
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putString("edit_city", newString).commit();
			/*
			 * Prepare the request to the server/service. The plus sign is used
			 * to delimit whitespaces; other reserved characters are escaped.
			 */
			newString = Uri.encode(newString, ", ").replace(", ", "+").replace(" ,", "+")
					.replace(",", "+").replace(" ", "+");
			// Example: "New York, US" is left unescaped for comma and space, ", " becomes "+" and
			// the remaining space becomes "+", giving "New+York+US" between the two URL parts.
			String theURL = WEATHER_URL1 + newString + WEATHER_URL2;
			print("new string=" + theURL);
			new GetWeatherAsync().execute(theURL);
		}
	}

	/**
	 * Shows a progress dialog, then downloads and parses the reply and saves the icon on a worker
	 * thread, then updates the view back on the UI thread.
	 */
	private class GetWeatherAsync extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			// show a progress / dialog to inform the user
			progressDialog = ProgressDialog.show(MainActivity.this,
					getString(R.string.please_wait),
					getString(R.string.please_wait_body));
		}

		// make the appropriate requests to the server/service and parse the
		// retrieved XML
		@Override
		protected Void doInBackground(String... params) {
			try {
				// Stores the request URL in preferences under "theURL".
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit().putString("theURL", params[0]).commit();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				/* Set up the XMLHandler */
				XMLHandler myXMLHandler = new XMLHandler(
						getApplicationContext(), celsiusButton.isChecked());
				xr.setContentHandler(myXMLHandler);

				/*
				 * Download the weather information into a web stream and proceed
				 * to parse
				 */
				HttpClient client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(params[0]);
				HttpResponse getResponse = client.execute(getRequest);

				InputStream instream = getResponse.getEntity().getContent();
				InputSource inputSource = new InputSource(instream);
				/*
				 * Assume no result until the parser finds one; the icon URL
				 * is cleared before parsing
				 */
				notFound = true;
				imageURL = "";
				try {
					xr.parse(inputSource); // Blocks here
				} finally {
					// Closes the connection and with it the response stream; the handler ends every
					// parse that finds an icon by throwing.
					client.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				// Had some "exception" while parsing the XML (e.g. a socket
				// exception)
				print("Parsing exception");
				// Any failure, network or parsing, is only logged; notFound keeps whatever value
				// it last had.
				e.printStackTrace();
			} finally {
				// Runs whether or not parsing threw; since a parse that finds an icon ends by
				// throwing, this is where the icon is actually fetched and saved.
				if (!imageURL.equals("")) {
					// A failed download returns null; compress then throws inside the inner try,
					// the stream is still closed, and the outer catch logs the error.
					Bitmap bitPic = downloadFile(imageURL);
					try {
						FileOutputStream fos = openFileOutput("weather.png",
								Context.MODE_PRIVATE);
						try {
							// PNG is lossless, so the quality value of 100 has no effect on the
							// output.
							bitPic.compress(CompressFormat.PNG, 100, fos);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						print("ERROR: issues writing weather icon");
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen was destroyed (e.g. rotated) while the request ran: its dialog is gone
			// and its views are no longer shown.
			if (progressDialog == null)
				return;
			progressDialog.dismiss();
			progressDialog = null;
			// Values missing from preferences display as "N/A".
			tv
					.setCity(PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getString("city", "N/A"));
			tv.setTemp(PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getString("temp", "N/A"));
			// Forces the custom view to redraw with the new city and temperature.
			tv.invalidate();
			// Still true after the parse means the reply gave no result for the city.
			if (notFound) {
				Toast.makeText(getApplicationContext(), R.string.not_found,
						Toast.LENGTH_LONG).show();
			}
			getWeatherButton.setEnabled(true);
		}

	}

	/**
	 * Debug-only logging under TAG; it is a no-op when DEBUG is false.
	 */
	public static void print(String str) {
		if (DEBUG)
			Log.d(TAG, str);
	}

	/**
	 * Returns null when connecting or reading fails with IOException; BitmapFactory also yields
	 * null for data that is not a decodable image.
	 */
	public static Bitmap downloadFile(String fileUrl) {
		URL myFileUrl = null;
		Bitmap bmImg = null;
		try {
			myFileUrl = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);
			// The stream is closed before the connection is dropped; both steps are skipped if an
			// earlier step throws.
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmImg;
	}
}
