// Stands in for the NOAA ADDS text data server (station list by radial distance, METARs of a station within the
// last hours, XML) and the GeoNames findNearByWeatherXML backup that AirportWebService calls. Stations are real
// ones from data/stations.csv; their METARs are made up from the station and the observation time alone (the same
// time always gives the same report), in the XML shapes AirportWebService parses.
package com.selrovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class AirportService {

    static final class Station {
        final String icao;
        final double lat;
        final double lon;
        final double elevation;
        final String name;
        final String country;

        Station(String[] row) {
            icao = row[0];
            lat = Double.parseDouble(row[1]);
            lon = Double.parseDouble(row[2]);
            elevation = Double.parseDouble(row[3]);
            name = row[4];
            country = row[5];
        }

        boolean american() {
            return icao.startsWith("K");
        }
    }

    /** One METAR: the weather at a station at a time, a smooth function of both. */
    static final class Observation {
        final Station station;
        final long time;
        final double pressure;      // sea level, hPa
        final double temperature;   // Celsius
        final double dewPoint;
        final int windDirection;
        final int windSpeed;        // knots

        /**
         * Wind here is never calm or variable and no present weather is reported, while real
         * stations report both.
         */
        Observation(Station s, long time) {
            station = s;
            this.time = time;
            double days = time / 86400000.0;
            double solarHour = ((time / 3600000.0 + s.lon / 15) % 24 + 24) % 24;
            double season = -Math.cos(2 * Math.PI * (days - 15) / 365.25);
            pressure = 1013 + 9 * Math.sin(2 * Math.PI * days / 4.7 + s.lon * 0.05 + s.lat * 0.03)
                    + 5 * Math.sin(2 * Math.PI * days / 1.9 + s.lat * 0.11) + 0.8 * Math.cos(4 * Math.PI * solarHour / 24);
            double t = 27 - 0.45 * Math.abs(s.lat) - 0.0065 * s.elevation + 9 * season
                    + 5 * Math.sin(2 * Math.PI * (solarHour - 9) / 24) + 2 * Math.sin(2 * Math.PI * days / 3.3 + s.lon);
            double spread = 2 + 6 * (0.5 + 0.5 * Math.sin(2 * Math.PI * days / 2.6 + s.lat));
            // Reports outside the US give whole degrees
            temperature = s.american() ? Math.round(t * 10) / 10.0 : Math.round(t);
            dewPoint = s.american() ? Math.round((t - spread) * 10) / 10.0 : Math.round(t - spread);
            int direction = (int) Math.round((250 + 100 * Math.sin(2 * Math.PI * days / 2.3 + s.lat * 0.2)) / 10) * 10;
            windDirection = (direction + 359) % 360 + 1;
            windSpeed = (int) Math.round(3 + 9 * (0.5 + 0.5 * Math.sin(2 * Math.PI * days / 1.3 + s.lon * 0.1)));
        }

        String rawText() {
            StringBuilder raw = new StringBuilder(station.icao).append(' ')
                    .append(format("ddHHmm", time)).append("Z ")
                    .append(String.format(Locale.US, "%03d%02dKT ", windDirection, windSpeed))
                    .append(station.american() ? "10SM" : "9999").append(" FEW040 ")
                    .append(metarTemperature(temperature)).append('/').append(metarTemperature(dewPoint)).append(' ');
            if (station.american()) {
                raw.append(String.format(Locale.US, "A%04d RMK AO2 SLP%03d T%s%03d%s%03d", altimeterHundredths(),
                        Math.round(pressure * 10) % 1000, temperature < 0 ? "1" : "0", Math.round(Math.abs(temperature) * 10),
                        dewPoint < 0 ? "1" : "0", Math.round(Math.abs(dewPoint) * 10)));
            } else {
                raw.append(String.format(Locale.US, "Q%04d", Math.round(pressure)));
            }
            return raw.toString();
        }

        long altimeterHundredths() {
            return Math.round(pressure / 33.8639 * 100);
        }

        private static String metarTemperature(double t) {
            long whole = Math.round(t);
            return (whole < 0 ? "M" : "") + String.format(Locale.US, "%02d", Math.abs(whole));
        }
    }

    private static final List<Station> STATIONS = new ArrayList<>();

    static {
        for (String[] row : StubServers.rows("stations.csv", ",")) {
            STATIONS.add(new Station(row));
        }
    }

    private AirportService() {
    }

    /** ADDS: dataSource=stations with radialDistance=MILES;LON,LAT, or dataSource=metars with stationString and hoursBeforeNow. */
    static void adds(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String dataSource = StubServers.param(query, "dataSource");
        StringBuilder data = new StringBuilder();
        int count = 0;
        if (dataSource.equals("stations")) {
            String[] radial = StubServers.param(query, "radialDistance").split("[;,]");
            if (radial.length != 3) {
                throw new IllegalArgumentException("radialDistance=MILES;LON,LAT");
            }
            double meters = StubServers.number(radial[0]) * 1609.344;
            double lon = StubServers.number(radial[1]);
            double lat = StubServers.number(radial[2]);
            for (Station s : nearest(lat, lon, meters)) {
                data.append("<Station><station_id>").append(s.icao).append("</station_id>")
                        .append("<latitude>").append(s.lat).append("</latitude><longitude>").append(s.lon).append("</longitude>")
                        .append("<elevation_m>").append(s.elevation).append("</elevation_m>")
                        .append("<site>").append(StubServers.xml(s.name)).append("</site><country>").append(s.country).append("</country>")
                        .append("<site_type><METAR/><TAF/></site_type></Station>");
                count++;
            }
        } else if (dataSource.equals("metars")) {
            double hours = StubServers.number(StubServers.param(query, "hoursBeforeNow"));
            long now = System.currentTimeMillis();
            // Only whole station identifiers are matched, ignoring case; ADDS also takes state and
            // country selectors, which match nothing here.
            for (String id : StubServers.param(query, "stationString").split("[ ,]+")) {
                Station s = station(id);
                if (s == null) {
                    continue;
                }
                // Newest first, as ADDS answers
                for (long t = latestReport(s, now); t >= now - hours * 3600000; t -= reportPeriod(s)) {
                    data.append(metarXml(new Observation(s, t)));
                    count++;
                }
            }
        } else {
            throw new IllegalArgumentException("dataSource " + dataSource);
        }
        StubServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<response version=\"1.2\"><data_source name=\"" + StubServers.xml(dataSource) + "\"/><request type=\"retrieve\"/>"
                + "<errors/><warnings/><data num_results=\"" + count + "\">" + data + "</data></response>\n");
    }

    /** GeoNames findNearByWeatherXML?lat=&lng=: the latest report of the nearest station within 250 km. */
    static void geonamesWeather(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        List<Station> near = nearest(StubServers.number(StubServers.param(query, "lat")),
                StubServers.number(StubServers.param(query, "lng")), 250000);
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<geonames>");
        if (near.isEmpty()) {
            body.append("<status message=\"no observation found\" value=\"15\"/>");
        } else {
            Station s = near.get(0);
            Observation o = new Observation(s, latestReport(s, System.currentTimeMillis()));
            body.append("<observation><observation>").append(o.rawText()).append("</observation>")
                    // GeoNames sends no zone; the app appends one in a form the JVM does not parse, so the zone is sent
                    .append("<observationTime>").append(format("yyyy-MM-dd HH:mm:ss", o.time)).append("+0000</observationTime>")
                    .append("<stationName>").append(StubServers.xml(s.name)).append("</stationName>")
                    .append("<ICAO>").append(s.icao).append("</ICAO><countryCode>").append(s.country).append("</countryCode>")
                    .append("<elevation>").append(Math.round(s.elevation)).append("</elevation>")
                    .append("<lat>").append(s.lat).append("</lat><lng>").append(s.lon).append("</lng>")
                    .append("<temperature>").append(o.temperature).append("</temperature><dewPoint>").append(o.dewPoint).append("</dewPoint>")
                    .append("<clouds>few clouds</clouds><weatherCondition>n/a</weatherCondition>")
                    .append("<hectoPascAltimeter>").append(Math.round(o.pressure)).append("</hectoPascAltimeter>")
                    .append("<windDirection>").append(o.windDirection).append("</windDirection>")
                    .append("<windSpeed>").append(String.format(Locale.US, "%02d", o.windSpeed)).append("</windSpeed></observation>");
        }
        StubServers.send(exchange, 200, "text/xml", body.append("</geonames>\n").toString());
    }

    private static String metarXml(Observation o) {
        Station s = o.station;
        // Visibility, cloud cover and flight category are fixed values here, while real reports
        // vary them with the weather.
        StringBuilder xml = new StringBuilder("<METAR><raw_text>").append(o.rawText()).append("</raw_text>")
                .append("<station_id>").append(s.icao).append("</station_id>")
                // ADDS writes ...Z, which the app turns into +00:00, a zone the JVM's SimpleDateFormat does not parse
                .append("<observation_time>").append(format("yyyy-MM-dd'T'HH:mm:ss", o.time)).append("+0000</observation_time>")
                .append("<latitude>").append(s.lat).append("</latitude><longitude>").append(s.lon).append("</longitude>")
                .append("<temp_c>").append(o.temperature).append("</temp_c><dewpoint_c>").append(o.dewPoint).append("</dewpoint_c>")
                .append("<wind_dir_degrees>").append(o.windDirection).append("</wind_dir_degrees>")
                .append("<wind_speed_kt>").append(o.windSpeed).append("</wind_speed_kt>")
                .append("<visibility_statute_mi>6.21</visibility_statute_mi>")
                .append("<altim_in_hg>").append(String.format(Locale.US, "%.2f", o.altimeterHundredths() / 100.0)).append("</altim_in_hg>");
        if (s.american()) {
            xml.append("<sea_level_pressure_mb>").append(String.format(Locale.US, "%.1f", o.pressure)).append("</sea_level_pressure_mb>");
        }
        return xml.append("<flight_category>VFR</flight_category><metar_type>METAR</metar_type>")
                .append("<elevation_m>").append(s.elevation).append("</elevation_m></METAR>").toString();
    }

    private static List<Station> nearest(double lat, double lon, double meters) {
        List<Station> result = new ArrayList<>();
        for (Station s : STATIONS) {
            if (StubServers.distance(lat, lon, s.lat, s.lon) <= meters) {
                result.add(s);
            }
        }
        result.sort(Comparator.comparingDouble(s -> StubServers.distance(lat, lon, s.lat, s.lon)));
        return result;
    }

    private static Station station(String icao) {
        for (Station s : STATIONS) {
            if (s.icao.equalsIgnoreCase(icao)) {
                return s;
            }
        }
        return null;
    }

    /** US stations report hourly at :53, the others every half hour at :20 and :50. */
    private static long reportPeriod(Station s) {
        return s.american() ? 3600000 : 1800000;
    }

    private static long latestReport(Station s, long now) {
        long offset = (s.american() ? 53 : 20) * 60000L;
        return Math.floorDiv(now - offset, reportPeriod(s)) * reportPeriod(s) + offset;
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
