/*
 * Stand-in for the OpenWeatherMap service, which can't be reached from here: a plain JDK HTTP
 * server on 127.0.0.1:80 that answers the current-weather XML for the cities of cities.csv beside
 * it and a computed 50x50 PNG, one solid colour per icon code. The app's host names reach it
 * through the hosts file beside it (-Djdk.net.hosts.file). The tests start it themselves; to run
 * it alone, from the project's root: java stubs/weather/WeatherStub.java
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class WeatherStub {
	/** Columns: name, country, kelvin, icon, number, description, lat, lon, admin area, country name. */
	public static final String CITIES = "stubs/weather/cities.csv";

	public static void main(String[] args) throws IOException {
		start();
	}

	/** Starts the server; when one already listens on the port, leaves it serving. */
	public static synchronized void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/data/2.5/weather", WeatherStub::weather);
		server.createContext("/img/w/", WeatherStub::icon);
		server.start();
	}

	public static List<String[]> cities() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(CITIES), StandardCharsets.UTF_8);
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			rows.add(line.split(","));
		return rows;
	}

	/** The city whose name is the longest start of the place, '+' and spaces alike. */
	static String[] find(String place) throws IOException {
		String[] found = null;
		for (String[] city : cities()) {
			String name = city[0].toLowerCase(Locale.ROOT);
			if ((place.equals(name) || place.startsWith(name + " "))
					&& (found == null || name.length() > found[0].length()))
				found = city;
		}
		return found;
	}

	static void weather(HttpExchange exchange) throws IOException {
		String place = "";
		// Only q is read: no API key or unit is checked, and the temperature is always in kelvin,
		// unlike OpenWeatherMap.
		for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
			if (param.startsWith("q="))
				place = URLDecoder.decode(param.substring(2), "UTF-8").trim().toLowerCase(Locale.ROOT);
		String[] city = find(place);
		if (city == null) {
			send(exchange, 404, "application/xml",
					"<ClientError><cod>404</cod><message>city not found</message></ClientError>");
			return;
		}
		send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
				+ "<city name=\"" + city[0] + "\"><coord lon=\"" + city[7] + "\" lat=\"" + city[6]
				+ "\"></coord><country>" + city[1] + "</country></city>"
				+ "<temperature value=\"" + city[2] + "\" unit=\"kelvin\"></temperature>"
				+ "<weather number=\"" + city[4] + "\" value=\"" + city[5] + "\" icon=\"" + city[3]
				+ "\"></weather></current>");
	}

	static void icon(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/img/w/".length());
		if (!name.matches("\\d\\d[dn]\\.png")) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		// hue from the code's number, darker at night
		Color colour = Color.getHSBColor(Integer.parseInt(name.substring(0, 2)) / 51f, 0.8f,
				name.charAt(2) == 'd' ? 1f : 0.6f);
		BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 50; x++)
			for (int y = 0; y < 50; y++)
				image.setRGB(x, y, colour.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
