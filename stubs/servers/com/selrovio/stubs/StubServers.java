// Stands in for the web services the app calls, which can't be reached here: one small HTTP server on this
// machine's loopback address that answers in their request and response shapes, computing each answer from the
// request and its own small data in stubs/servers/data (AirportService: NOAA ADDS stations and METARs and the
// GeoNames weather backup; ElevationService: Google, USGS, GeoNames, MapQuest and Earthtools point elevation and
// the SRTM3 tile hosts; PromoService: the promotions and config server and the promoted apps' icons).
// The test resource overlay src/test/res/values/urls.xml points the app's URL strings at DEFAULT_PORT here.
// Tests call start(); from a shell: java -cp <test classes> com.selrovio.stubs.StubServers [port]
package com.selrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServers {

    public static final int DEFAULT_PORT = 18459;

    private static HttpServer server = null;

    private StubServers() {
    }

    /** Starts the server on DEFAULT_PORT, once; later calls return at once. */
    public static int start() {
        return start(DEFAULT_PORT);
    }

    /**
     * Starts the server on the port, once. A port already bound is taken as served already: Robolectric loads this
     * class again in each sandbox's class loader, besides the runner's own, and the first of them to start the server
     * keeps it up for the others until the JVM ends; a server started from a shell serves the same way.
     */
    public static synchronized int start(int port) {
        if (server != null) {
            return port;
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        // HttpServer.create leaves its channel open when the bind fails, so a free port is probed first
        try (ServerSocket probe = new ServerSocket()) {
            probe.bind(address);
        } catch (IOException e) {
            return port;
        }
        try {
            HttpServer s = HttpServer.create(address, 0);
            s.createContext("/adds/dataserver", guard(AirportService::adds));
            s.createContext("/geonames/findNearByWeatherXML", guard(AirportService::geonamesWeather));
            s.createContext("/geonames/", guard(ElevationService::geonames));
            s.createContext("/maps/api/elevation/json", guard(ElevationService::google));
            s.createContext("/usgs/epqs", guard(ElevationService::usgs));
            s.createContext("/mapquest/elevation/v1/profile", guard(ElevationService::mapQuest));
            s.createContext("/earthtools/height/", guard(ElevationService::earthTools));
            s.createContext("/hgt/", guard(ElevationService::tile));
            s.createContext("/promo", guard(PromoService::promo));
            s.createContext("/promo/icon/", guard(PromoService::icon));
            s.createContext("/config", guard(PromoService::config));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServers");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (BindException e) {
            // bound by another class loader's server since the probe
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return port;
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StubServers listening on http://localhost:" + port + "/");
    }

    /** The elevation the servers answer at a point, NaN outside their data (ElevationService). */
    public static double elevation(double latitude, double longitude) {
        return ElevationService.elevationAt(latitude, longitude);
    }

    private static HttpHandler guard(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "text/plain", e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        };
    }

    // Helpers of the three services

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    static double number(String value) {
        return Double.parseDouble(value.trim());
    }

    /** This server's address as the client reached it, e.g. http://localhost:18459 */
    static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The non-comment lines of a data file, split at the separator. */
    static List<String[]> rows(String name, String separator) {
        Path path = Paths.get(System.getProperty("stubs.data", "stubs/servers/data"), name);
        try {
            List<String[]> result = new ArrayList<>();
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    result.add(line.split(separator, -1));
                }
            }
            return result;
        } catch (IOException e) {
            throw new IllegalStateException("stub data " + path.toAbsolutePath(), e);
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }
}
