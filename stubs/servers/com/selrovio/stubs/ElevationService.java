// Stands in for the point elevation services ElevationWebService queries (Google Elevation API, USGS EPQS,
// GeoNames srtm1/srtm3/astergdem, MapQuest elevation profile, Earthtools height) and for the SRTM3 tile hosts
// HgtRepo downloads from (own server, own S3 server, USGS). Its data are the coarse grids data/dem/<tile>.csv;
// at start each one is resampled to an SRTM3 tile of 1201 x 1201 samples, which the tile hosts serve zipped and
// from which the point services compute elevation by HgtTile's bilinear rule. Outside those tiles each service
// gives its own no-data answer.
package com.selrovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ElevationService {

    static final int SIZE = 1201;       // SRTM3: 3 arc-seconds, both edges inclusive

    private static final Pattern TILE_NAME = Pattern.compile("([NS])(\\d{2})([EW])(\\d{3})");
    private static final Map<String, short[]> TILES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> ZIPS = new ConcurrentHashMap<>();

    static {
        File[] grids = new File(System.getProperty("stubs.data", "stubs/servers/data"), "dem").listFiles();
        for (File grid : grids != null ? grids : new File[0]) {
            Matcher name = TILE_NAME.matcher(grid.getName());
            if (name.lookingAt()) {
                TILES.put(name.group(), resample(StubServers.rows("dem/" + grid.getName(), ",")));
            }
        }
    }

    private ElevationService() {
    }

    /** The coarse grid, bilinearly resampled to SIZE x SIZE samples in the same layout. */
    private static short[] resample(java.util.List<String[]> grid) {
        int n = grid.size();
        double[][] g = new double[n][n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                g[r][c] = Double.parseDouble(grid.get(r)[c].trim());
            }
        }
        short[] samples = new short[SIZE * SIZE];
        for (int r = 0; r < SIZE; r++) {
            int gr = Math.min(r * (n - 1) / (SIZE - 1), n - 2);
            double fr = (r * (n - 1) - gr * (SIZE - 1)) / (double) (SIZE - 1);
            for (int c = 0; c < SIZE; c++) {
                int gc = Math.min(c * (n - 1) / (SIZE - 1), n - 2);
                double fc = (c * (n - 1) - gc * (SIZE - 1)) / (double) (SIZE - 1);
                double top = g[gr][gc] * (1 - fc) + g[gr][gc + 1] * fc;
                double bottom = g[gr + 1][gc] * (1 - fc) + g[gr + 1][gc + 1] * fc;
                samples[r * SIZE + c] = (short) Math.round(top * (1 - fr) + bottom * fr);
            }
        }
        return samples;
    }

    private static String tileName(double originLat, double originLon) {
        return String.format(Locale.US, "%c%02d%c%03d", originLat >= 0 ? 'N' : 'S', (int) Math.abs(originLat),
                originLon >= 0 ? 'E' : 'W', (int) Math.abs(originLon));
    }

    /** HgtTile.elevationAt on the tile holding the point; NaN where there is no tile or only voids. */
    static double elevationAt(double latitude, double longitude) {
        double originLat = Math.floor(latitude);
        double originLon = Math.floor(longitude);
        short[] samples = TILES.get(tileName(originLat, originLon));
        if (samples == null) {
            return Double.NaN;
        }
        int size = (int) Math.sqrt(samples.length);
        double step = 1.0 / (size - 1);
        double x = longitude - originLon;
        double y = latitude - originLat;
        int sx = Math.min((int) Math.floor(x / step), size - 2);
        int sy = Math.min((int) Math.floor(y / step), size - 2);
        double cfx = (x - sx * step) / step;
        double cfy = (y - sy * step) / step;
        double cifx = 1.0 - cfx;
        double cify = 1.0 - cfy;
        int i0 = (size - 1 - sy) * size + sx;
        int i1 = (size - 1 - sy) * size + sx + 1;
        int i2 = (size - 2 - sy) * size + sx;
        int i3 = (size - 2 - sy) * size + sx + 1;
        short alt0 = samples[i0];
        short alt1 = samples[i1];
        short alt2 = samples[i2];
        short alt3 = samples[i3];
        double w0 = alt0 != -32768 ? cifx * cify : 0.0;
        double w1 = alt1 != -32768 ? cfx * cify : 0.0;
        double w2 = alt2 != -32768 ? cifx * cfy : 0.0;
        double w3 = alt3 != -32768 ? cfx * cfy : 0.0;
        double wsum = w0 + w1 + w2 + w3;
        if (wsum < 1e-5) {
            return Double.NaN;
        }
        return (w0 * alt0 + w1 * alt1 + w2 * alt2 + w3 * alt3) / wsum;
    }

    /** Google: json?locations=LAT,LON&key= */
    static void google(HttpExchange exchange) throws IOException {
        String[] point = StubServers.param(StubServers.query(exchange), "locations").split(",");
        double lat = StubServers.number(point[0]);
        double lon = StubServers.number(point[1]);
        double elevation = elevationAt(lat, lon);
        String body;
        // Google returns an elevation for every valid point, oceans included, so it never sends
        // this error for lack of data.
        if (Double.isNaN(elevation)) {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\",\"error_message\":\"No elevation data at this location.\"}";
        } else {
            // resolution: the distance between samples, in metres
            body = String.format(Locale.US, "{\"results\":[{\"elevation\":%s,\"location\":{\"lat\":%s,\"lng\":%s},\"resolution\":%.4f}],\"status\":\"OK\"}",
                    elevation, lat, lon, 6371008.8 * Math.PI / 180 / (SIZE - 1));
        }
        StubServers.send(exchange, 200, "application/json; charset=UTF-8", body);
    }

    /** USGS EPQS: ?x=LON&y=LAT&units=Meters&output=json; -1000000 where it has no data */
    static void usgs(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        double lon = StubServers.number(StubServers.param(query, "x"));
        double lat = StubServers.number(StubServers.param(query, "y"));
        double elevation = elevationAt(lat, lon);
        StubServers.send(exchange, 200, "application/json", String.format(Locale.US,
                "{\"USGS_Elevation_Point_Query_Service\":{\"Elevation_Query\":{\"x\":%s,\"y\":%s,\"Data_Source\":\"SRTM3\",\"Elevation\":%s,\"Units\":\"Meters\"}}}",
                lon, lat, Double.isNaN(elevation) ? "-1000000" : Double.toString(elevation)));
    }

    /** GeoNames: /geonames/{srtm1,srtm3,astergdem}JSON?lat=&lng=&username=; whole metres, -32768 (SRTM) or -9999 (ASTER) where no data */
    static void geonames(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        if (!method.endsWith("JSON")) {
            StubServers.send(exchange, 404, "text/plain", "no such method");
            return;
        }
        method = method.substring(0, method.length() - 4);
        Map<String, String> query = StubServers.query(exchange);
        double lat = StubServers.number(StubServers.param(query, "lat"));
        double lon = StubServers.number(StubServers.param(query, "lng"));
        // srtm1 and astergdem get the same 3-arc-second samples as srtm3, while GeoNames draws
        // each from its own, finer model.
        double elevation = elevationAt(lat, lon);
        long value = !Double.isNaN(elevation) ? Math.round(elevation) : method.startsWith("aster") ? -9999 : -32768;
        StubServers.send(exchange, 200, "application/json;charset=UTF-8",
                String.format(Locale.US, "{\"%s\":%d,\"lng\":%s,\"lat\":%s}", method, value, lon, lat));
    }

    /** MapQuest: profile?key=&shapeFormat=raw&latLngCollection=LAT,LON; whole metres, -32768 where no data */
    static void mapQuest(HttpExchange exchange) throws IOException {
        // Only the first pair is read, while MapQuest returns one height for each point in the
        // collection.
        String[] point = StubServers.param(StubServers.query(exchange), "latLngCollection").split(",");
        double lat = StubServers.number(point[0]);
        double lon = StubServers.number(point[1]);
        double elevation = elevationAt(lat, lon);
        StubServers.send(exchange, 200, "application/json;charset=UTF-8", String.format(Locale.US,
                "{\"shapePoints\":[%s,%s],\"elevationProfile\":[{\"distance\":0,\"height\":%d}],\"info\":{\"statuscode\":0,\"messages\":[]}}",
                lat, lon, Double.isNaN(elevation) ? -32768 : Math.round(elevation)));
    }

    /** Earthtools: /earthtools/height/LAT/LON; whole metres, -9999 where no data */
    static void earthTools(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length < 2) {
            throw new IllegalArgumentException("height/LAT/LON");
        }
        double lat = StubServers.number(parts[parts.length - 2]);
        double lon = StubServers.number(parts[parts.length - 1]);
        double elevation = elevationAt(lat, lon);
        long meters = Double.isNaN(elevation) ? -9999 : Math.round(elevation);
        StubServers.send(exchange, 200, "text/xml", String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<height>\n<version>1.0</version>\n"
                        + "<location><latitude>%s</latitude><longitude>%s</longitude></location>\n"
                        + "<meters>%d</meters>\n<feet>%.1f</feet>\n</height>\n", lat, lon, meters, meters == -9999 ? -9999 : meters / 0.3048));
    }

    /**
     * Tile hosts, under /hgt/: the own server (...srtm3?lat=&lon=&area=&key=, the tile's origin), the own S3 server
     * (.../KEY/N45E007.hgt.zip) and USGS (.../AREA/N45E007.hgt.zip, or N55W120hgt.zip). 404 for a tile not held.
     */
    static void tile(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        String name = null;
        if (query.containsKey("lat") && query.containsKey("lon")) {
            name = tileName(Math.floor(StubServers.number(query.get("lat"))), Math.floor(StubServers.number(query.get("lon"))));
        } else {
            Matcher matcher = TILE_NAME.matcher(exchange.getRequestURI().getPath());
            if (matcher.find()) {
                name = matcher.group();
            }
        }
        short[] samples = name != null ? TILES.get(name) : null;
        if (samples == null) {
            StubServers.send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
            return;
        }
        StubServers.send(exchange, 200, "application/zip", ZIPS.computeIfAbsent(name, n -> zip(n, samples)));
    }

    /** The HGT file (big-endian int16) as the only, stored entry of a zip, its size and CRC in the local header. */
    private static byte[] zip(String name, short[] samples) {
        ByteBuffer hgt = ByteBuffer.allocate(samples.length * 2);   // big-endian by default
        hgt.asShortBuffer().put(samples);
        byte[] bytes = hgt.array();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry(name + ".hgt");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCompressedSize(bytes.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 200);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry);
            zip.write(bytes);
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
