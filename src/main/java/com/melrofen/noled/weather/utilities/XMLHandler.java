/*
 * SAX handler that reads a weather XML response and stores the city name and a formatted
 * temperature in the default shared preferences, setting static fields on MainActivity as it goes.
 * When it reaches the weather element it builds the icon URL and then throws SAXException to stop
 * the parse, so callers must expect that exception even on success.
 */
package com.melrofen.noled.weather.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melrofen.noled.weather.MainActivity;

import java.text.DecimalFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {
	boolean isCelsius = false;
	Context context = null;

	public XMLHandler(Context context,boolean isCelsius){
		super();
		this.isCelsius = isCelsius;
		this.context = context;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A current element marks the data as found and clears any earlier icon URL.
		if(localName.equals("current")){
			MainActivity.notFound = false;
			MainActivity.imageURL = "";
		}
		if(localName.equals("city")){
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("city", attributes.getValue("name")).commit();
		}
		if(localName.equals("temperature")){
				double tempK = 0;
				try{
				tempK = Double.parseDouble(attributes.getValue("value"));
				}catch(Exception e){
					// keep 0 when the value is missing or malformed
				}
				// Example: 283.15 K with isCelsius gives "10° C"; otherwise 50 is stored as "50°
				// F".
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("temp", new DecimalFormat("#0.#").format(isCelsius?toCelcius(tempK):toFehrenheit(tempK))+"° "+(isCelsius?"C":"F")).commit();
				
		}
		if(localName.equals("weather")){
			// relativeURL is appended to and never reset, so each handler instance serves one
			// parse only.
			relativeURL+=attributes.getValue("icon")+".png";
			MainActivity.imageURL = relativeURL;
			// stop parsing once the icon has been read
			throw new SAXException();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	private double toCelcius(double tempK){
		return tempK - 273.15;
	}
	/**
	 * Converts Kelvin to Celsius first, then to Fahrenheit with ×1.8 + 32.
	 */
	private double toFehrenheit(double tempK){
		return ((tempK - 273.15)*1.8)+32;
	}

	private String relativeURL = "http://openweathermap.org/img/w/";

}
