/*
 * Stand-in for the phone's geocoder, a device service: a Robolectric shadow of
 * android.location.Geocoder, registered in robolectric.properties, that names the nearest city of
 * the weather stand-in's table (stubs/weather/cities.csv) lying within 50 km of a fix.
 */
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import weather.WeatherStub;

@Implements(Geocoder.class)
public class GeocoderStub {
	static final double EARTH_RADIUS_KM = 6371, MAX_KM = 50;

	/**
	 * Unlike Android's Geocoder, this stub ignores maxResults and never rejects an out-of-range
	 * latitude or longitude.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws IOException {
		List<Address> addresses = new ArrayList<>();
		String[] nearest = null;
		double nearestKm = MAX_KM;
		for (String[] city : WeatherStub.cities()) {
			double km = distanceKm(latitude, longitude, Double.parseDouble(city[6]), Double.parseDouble(city[7]));
			if (km <= nearestKm) {
				nearest = city;
				nearestKm = km;
			}
		}
		if (nearest != null) {
			Address address = new Address(Locale.getDefault());
			address.setLocality(nearest[0]);
			address.setAdminArea(nearest[8]);
			address.setCountryName(nearest[9]);
			addresses.add(address);
		}
		return addresses;
	}

	/** Great-circle distance (haversine). */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}
}
