// Stand-in for the app's weather server and the services behind it (the forecast proxy, Google-style
// geocoding, the ipfind IP lookup and the more-apps link), which can't be reached from here. A small
// HTTP server on this machine, built on the JDK's own, that computes every answer from its input.
// The app reaches it through the weather.server setting: <server>/<original host><path>?<query>.
package weatherserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherServer {
    private static final double SYNODIC_MONTH = 29.530588 * 86400;
    private static final long KNOWN_NEW_MOON = 947182440L; // 2000-01-06 18:14 UTC

    private final List<String[]> gazetteer = new ArrayList<>();
    private final String[] home;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();
    private HttpServer server;

    /**
     * home: the gazetteer place the IP lookup reports the device to be at.
     */
    public WeatherServer(String gazetteerFile, String home) throws IOException {
        for (String line : Files.readAllLines(Paths.get(gazetteerFile), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) gazetteer.add(line.split("\t"));
        }
        this.home = find(home).get(0);
    }

    /**
     * Starts on a free local port and returns the address to set as weather.server.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer weatherServer = new WeatherServer(args.length > 0 ? args[0] : "stubs/server/gazetteer.tsv", args.length > 1 ? args[1] : "London");
        System.out.println(weatherServer.start());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
        String host = parts.length > 1 ? parts[1] : "";
        int status = 200;
        String body;
        if (host.equals("weatherapi.example")) {
            String plain = query.getOrDefault("param", "");
            String request = plain.contains("request=") ? plain.substring(plain.indexOf("request=") + 8) : "";
            switch (parse(plain, "&").getOrDefault("type", "")) {
                case "1":
                    body = UUID.randomUUID().toString();
                    keys.add(body);
                    break;
                case "2":
                case "5":
                    body = forecast(request.substring(request.lastIndexOf('/') + 1).split(","));
                    break;
                case "4":
                    body = geocode(parse(request.substring(request.indexOf('?') + 1), "&"));
                    break;
                default:
                    status = 400;
                    body = "unknown request type";
            }
        } else if (host.equals("ipfind.co")) {
            // Always reports the home place given to the constructor, whatever address the request
            // comes from, whereas a real IP lookup locates the caller. Only keys issued here by a
            // type 1 request pass.
            if (keys.contains(query.get("auth"))) {
                Map<String, Object> place = new LinkedHashMap<>();
                place.put("country_code", home[3]);
                place.put("city", home[0]);
                place.put("country", home[2]);
                place.put("latitude", Double.parseDouble(home[4]));
                place.put("longitude", Double.parseDouble(home[5]));
                body = gson.toJson(place);
            } else {
                status = 401;
                body = "{\"error\":\"invalid auth key\"}";
            }
        } else if (host.equals("apps.example")) {
            String appId = query.getOrDefault("app_id", "");
            body = "{\"moreapp\":\"developer?id=" + appId.split("\\.")[Math.min(1, appId.split("\\.").length - 1)] + "\"}";
        } else {
            status = 404;
            body = "no such host";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String text, String separator) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null) return values;
        for (String pair : text.split(separator)) {
            int i = pair.indexOf('=');
            if (i > 0) values.putIfAbsent(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return values;
    }

    /* FORECAST: a model of the weather computed from the place and the time, in US units. */

    /**
     * point: lat, lng and, for one day's history, that day's time in Unix seconds.
     */
    private String forecast(String[] point) {
        double lat = Double.parseDouble(point[0]);
        double lng = Double.parseDouble(point[1]);
        boolean history = point.length > 2;
        long now = history ? Long.parseLong(point[2]) : System.currentTimeMillis() / 1000;
        // The zone is longitude/15 rounded to whole hours with no daylight saving and is named
        // Etc/GMT with the sign inverted, whereas a real forecast carries the place's civil zone.
        // For example, Rome's 12.4964 gives 0.83, so offset 1 and "Etc/GMT-1" all year.
        int offset = (int) Math.round(lng / 15);
        long midnight = Math.floorDiv(now + offset * 3600L, 86400) * 86400 - offset * 3600L;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("latitude", lat);
        result.put("longitude", lng);
        result.put("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        result.put("offset", offset);
        result.put("currently", conditions(lat, lng, now, offset));
        List<Object> hours = new ArrayList<>();
        long firstHour = history ? midnight : now - now % 3600;
        for (int i = 0; i < (history ? 24 : 49); i++) hours.add(conditions(lat, lng, firstHour + i * 3600L, offset));
        result.put("hourly", Collections.singletonMap("data", hours));
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < (history ? 1 : 8); i++) days.add(day(lat, lng, midnight + i * 86400L, offset));
        result.put("daily", Collections.singletonMap("data", days));
        return gson.toJson(result);
    }

    /**
     * Temperatures come from a fixed formula of latitude, longitude and time, not observed
     * weather, so one point and second always give the same reply. At the equator at 15:00 local
     * time it gives 88°F plus up to ±6 of drift.
     */
    private static double temperature(double lat, double lng, long time, int offset) {
        double dayOfYear = (time / 86400.0) % 365.25;
        double localHour = ((time + offset * 3600L) % 86400) / 3600.0;
        double seasonal = 0.35 * lat * Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.25);
        double passingWeather = 6 * Math.sin(lng / 40 + time / (86400 * 2.5));
        return 80 - 0.8 * Math.abs(lat) + seasonal + passingWeather + 8 * Math.cos(2 * Math.PI * (localHour - 15) / 24);
    }

    private static double wave(double lat, double lng, long time, double period, double shift) {
        return Math.sin((lat + 2 * lng) / 20 + shift + time / period);
    }

    private static Map<String, Object> conditions(double lat, double lng, long time, int offset) {
        double temperature = temperature(lat, lng, time, offset);
        double humidity = clamp(0.6 + 0.3 * wave(lat, lng, time, 86400 * 3, 1));
        double cloudCover = clamp(0.5 + 0.5 * wave(lat, lng, time, 86400 * 2, 0));
        double windSpeed = 4 + 12 * Math.abs(wave(lat, lng, time, 86400, 2));
        double localHour = ((time + offset * 3600L) % 86400) / 3600.0;
        boolean daytime = localHour >= 6 && localHour < 18;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("time", time);
        double precipProbability = Math.round(cloudCover * cloudCover * 100) / 100.0;
        String precipType = precipProbability > 0.4 ? (temperature < 32 ? "snow" : "rain") : null;
        String icon = precipType != null ? precipType : cloudCover > 0.8 ? "cloudy"
                : cloudCover > 0.35 ? (daytime ? "partly-cloudy-day" : "partly-cloudy-night") : (daytime ? "clear-day" : "clear-night");
        c.put("summary", summary(icon, humidity));
        c.put("icon", icon);
        c.put("precipIntensity", precipType == null ? 0 : Math.round(precipProbability * 1000) / 10000.0);
        c.put("precipProbability", precipProbability);
        if (precipType != null) c.put("precipType", precipType);
        c.put("temperature", round(temperature));
        c.put("apparentTemperature", round(temperature - windSpeed * 0.3));
        c.put("dewPoint", round(temperature - (1 - humidity) * 36));
        c.put("humidity", round(humidity));
        c.put("pressure", round(1013 + 12 * wave(lat, lng, time, 86400 * 4, 3)));
        c.put("windSpeed", round(windSpeed));
        c.put("windBearing", (int) (((lat * 7 + lng * 3 + time / 3600.0 * 5) % 360 + 360) % 360));
        c.put("cloudCover", round(cloudCover));
        c.put("uvIndex", daytime ? Math.round(10 * Math.cos(Math.toRadians(lat)) * Math.sin(Math.PI * (localHour - 6) / 12) * (1 - cloudCover / 2)) : 0);
        c.put("ozone", round(300 + 25 * Math.sin(Math.toRadians(lng))));
        return c;
    }

    private static Map<String, Object> day(double lat, double lng, long midnight, int offset) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(conditions(lat, lng, midnight + h * 3600L, offset));
        Map<String, Object> noon = hours.get(13);
        Map<String, Object> d = new LinkedHashMap<>();
        double max = -999, min = 999;
        for (Map<String, Object> hour : hours) {
            max = Math.max(max, (double) hour.get("temperature"));
            min = Math.min(min, (double) hour.get("temperature"));
        }
        d.put("time", midnight);
        for (String key : Arrays.asList("summary", "icon", "precipIntensity", "precipProbability", "precipType",
                "dewPoint", "humidity", "pressure", "windSpeed", "windBearing", "cloudCover", "uvIndex", "ozone")) {
            if (noon.containsKey(key)) d.put(key, noon.get(key));
        }
        // Day length follows the season and the latitude: 12 hours at the equator.
        double dayOfYear = (midnight / 86400.0) % 365.25;
        double halfDay = 6 + 0.06 * lat * Math.cos(2 * Math.PI * (dayOfYear - 172) / 365.25);
        // Sunrise and sunset sit symmetrically around local noon, from the rough half-day above
        // rather than the sun's position. With halfDay 9 they fall at 03:00 and 21:00 local time,
        // and the clamp keeps sunrise between 01:00 and 11:00.
        d.put("sunriseTime", midnight + Math.round((12 - Math.min(11, Math.max(1, halfDay))) * 3600));
        d.put("sunsetTime", midnight + Math.round((12 + Math.min(11, Math.max(1, halfDay))) * 3600));
        d.put("moonPhase", Math.round(((midnight - KNOWN_NEW_MOON) % SYNODIC_MONTH + SYNODIC_MONTH) % SYNODIC_MONTH / SYNODIC_MONTH * 100) / 100.0);
        d.put("temperatureMax", round(max));
        d.put("temperatureMin", round(min));
        d.put("apparentTemperatureMax", round(max - (double) noon.get("windSpeed") * 0.3));
        return d;
    }

    private static String summary(String icon, double humidity) {
        String sky;
        switch (icon) {
            case "rain":
                sky = "Rain";
                break;
            case "snow":
                sky = "Snow";
                break;
            case "cloudy":
                sky = "Overcast";
                break;
            case "clear-day":
            case "clear-night":
                sky = "Clear";
                break;
            default:
                sky = "Partly Cloudy";
        }
        return humidity > 0.85 && !icon.equals("rain") && !icon.equals("snow") ? "Humid and " + sky : sky;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /* GEOCODING from the gazetteer: forward by name, reverse to the nearest place. */

    private List<String[]> find(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] place : gazetteer) {
            String full = String.join(", ", place[0], place[1], place[2]).toLowerCase(Locale.ROOT);
            if (!key.isEmpty() && (full.startsWith(key) || place[0].toLowerCase(Locale.ROOT).equals(key.split(",")[0].trim()))) {
                found.add(place);
            }
        }
        return found;
    }

    private String geocode(Map<String, String> request) {
        List<String[]> places = new ArrayList<>();
        if (request.containsKey("address")) {
            places = find(request.get("address"));
        } else if (request.containsKey("latlng")) {
            String[] point = request.get("latlng").split(",");
            double lat = Double.parseDouble(point[0]), lng = Double.parseDouble(point[1]);
            String[] nearest = null;
            // A reverse lookup always returns exactly one result, the nearest gazetteer place by
            // great-circle angle, whereas Google's geocoder returns several results from the
            // street level up.
            for (String[] place : gazetteer) {
                if (nearest == null || distance(lat, lng, place) < distance(lat, lng, nearest)) nearest = place;
            }
            places.add(nearest);
        }
        List<Object> results = new ArrayList<>();
        for (String[] place : places) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("formatted_address", place[0].equals(place[1]) ? place[0] + ", " + place[2] : String.join(", ", place[0], place[1], place[2]));
            result.put("address_components", Arrays.asList(component(place[0], place[0], "locality"),
                    component(place[1], place[1], "administrative_area_level_1"), component(place[2], place[3], "country")));
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", Double.parseDouble(place[4]));
            location.put("lng", Double.parseDouble(place[5]));
            result.put("geometry", Collections.singletonMap("location", location));
            results.add(result);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("results", results);
        reply.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return gson.toJson(reply);
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("long_name", longName);
        c.put("short_name", shortName);
        c.put("types", Arrays.asList(type, "political"));
        return c;
    }

    private static double distance(double lat, double lng, String[] place) {
        double dLat = Math.toRadians(Double.parseDouble(place[4]) - lat);
        double dLng = Math.toRadians(Double.parseDouble(place[5]) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(Double.parseDouble(place[4]))) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }
}
