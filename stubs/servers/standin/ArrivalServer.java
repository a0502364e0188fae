// Stand-in for LTA DataMall's bus arrival service (ltaodataservice/BusArrivalv2), as
// DataMall.asyncGetBusArrivalInfo calls it: GET at the URL of string datamall_bus_arrival_query_all
// (http://127.0.0.1:8731/ltaodataservice/BusArrivalv2?BusStopCode=NNNNN) with header AccountKey equal
// to string datamall_account_key (both read from src/main/res/values/strings.xml), else 401. The
// answer is application/json with an HTTP Date header (added by the JDK's server).
// Arrivals are computed from src/main/res/raw/bus_info (the app's own database, read from the project
// directory at start) and the machine clock in Singapore time (+08:00):
// - every service and direction whose route stops at the stop (distance not '-') has one entry;
//   OriginCode/DestinationCode are its first/last stop (equal for a loop); an unknown stop has none.
// - buses leave the first stop from the first to the last bus timing of the route's first stop for the
//   service day's type (weekday, Saturday, Sunday; a day of the holiday table counts as Sunday; a
//   timing after midnight belongs to the day before), every headway of the band they leave in:
//   AM peak 06:30-08:30, AM off-peak 08:30-17:00, PM peak 17:00-19:00, PM off-peak the rest, headway
//   the middle of bus_service's 'MM-MM' (no departures in a '-' band); the last timing is a departure.
// - speed 18 km/h: a bus reaches a stop 200 s per km of its cumulative distance after leaving; a stop
//   on the route twice gives VisitNumber 1 and 2. The next three arrivals (at or after now) are listed,
//   of buses that left or leave within the hour; none left means a service outside its hours.
// - a bus that has left is Monitored 1 with its position interpolated between the stops it lies
//   between; one not yet left is Monitored 0 at Latitude/Longitude "0.0". Missing buses are objects of
//   empty strings.
// - Load by the arrival's band and the bus's trip number of the day: peak bands SDA on odd trips, LSD
//   on even trips; off-peak SEA. Type by service: short trips (number ending in a letter) SD, else
//   SBST and TTS DD, GAS BD, SMRT SD. Feature WAB on every bus.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sqlite.SQLiteConfig;

final class ArrivalServer {
    private static final ZoneOffset SG = ZoneOffset.ofHours(8);
    private static final int SECONDS_PER_KM = 200;
    private static final int HORIZON = 3600;
    private static final DateTimeFormatter ARRIVAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final String[] FIELDS = {"OriginCode", "DestinationCode", "EstimatedArrival", "Latitude",
            "Longitude", "VisitNumber", "Load", "Feature", "Type"};

    /** One service direction: its stopping stops with cumulative km, and its first stop's timings. */
    private static final class Route {
        String number, direction, operator, origin, destination;
        String[] freq = new String[4];
        int[] first = new int[3], last = new int[3];
        List<String> stops = new ArrayList<>();
        List<Double> km = new ArrayList<>();
    }

    private final Map<String, double[]> stops = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> holidays = new HashSet<>();
    private final String accountKey;

    private ArrivalServer(String accountKey) {
        this.accountKey = accountKey;
    }

    static String start() throws IOException, SQLException {
        URL url = new URL(StandInServers.appString("datamall_bus_arrival_query_all").replace("{BusStopCode}", ""));
        ArrivalServer server = new ArrivalServer(StandInServers.appString("datamall_account_key"));
        server.load();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        http.createContext(url.getPath(), server::handle);
        http.start();
        return "http://127.0.0.1:" + url.getPort() + url.getPath();
    }

    private void load() throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        String path = StandInServers.projectFile("src/main/res/raw/bus_info").getPath();
        Map<String, Route> byKey = new HashMap<>();
        try (Connection db = config.createConnection("jdbc:sqlite:" + path); Statement st = db.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT bus_stop_id, latitude, longitude FROM bus_stop");
            while (rs.next()) {
                stops.put(rs.getString(1), new double[] {rs.getDouble(2), rs.getDouble(3)});
            }
            rs = st.executeQuery("SELECT service_number, direction, operator, first_bus_stop_id, last_bus_stop_id,"
                    + " freq_am_peek, freq_am_off_peek, freq_pm_peek, freq_pm_off_peek FROM bus_service");
            while (rs.next()) {
                Route r = new Route();
                r.number = rs.getString(1);
                r.direction = rs.getString(2);
                r.operator = rs.getString(3);
                r.origin = rs.getString(4);
                r.destination = rs.getString(5);
                for (int i = 0; i < 4; i++) {
                    r.freq[i] = rs.getString(6 + i);
                }
                routes.add(r);
                byKey.put(r.number + "/" + r.direction, r);
            }
            rs = st.executeQuery("SELECT service_number, direction, bus_stop_id, distance, weekday_first_bus_timing,"
                    + " weekday_last_bus_timing, sat_first_bus_timing, sat_last_bus_timing, sun_first_bus_timing,"
                    + " sun_last_bus_timing FROM bus_route ORDER BY service_number, direction, route_sequence");
            while (rs.next()) {
                Route r = byKey.get(rs.getString(1) + "/" + rs.getString(2));
                if (r == null || "-".equals(rs.getString(4))) {
                    continue;
                }
                if (r.stops.isEmpty()) {
                    for (int i = 0; i < 3; i++) {
                        r.first[i] = minutes(rs.getString(5 + 2 * i));
                        r.last[i] = minutes(rs.getString(6 + 2 * i));
                    }
                }
                r.stops.add(rs.getString(3));
                r.km.add(Double.parseDouble(rs.getString(4)));
            }
            rs = st.executeQuery("SELECT year, month, day FROM holiday");
            while (rs.next()) {
                holidays.add((rs.getObject(1) == null ? "*" : rs.getString(1)) + "-" + rs.getInt(2) + "-" + rs.getInt(3));
            }
        }
        routes.sort(Comparator.comparingInt((Route r) -> Integer.parseInt("0" + r.number.replaceAll("\\D", "")))
                .thenComparing(r -> r.number).thenComparing(r -> r.direction));
    }

    private static int minutes(String hhmm) {
        return "-".equals(hhmm) ? -1 : Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        if (!accountKey.equals(exchange.getRequestHeaders().getFirst("AccountKey"))) {
            status = 401;
            body = "{\"fault\":{\"faultstring\":\"Invalid ApiKey\"}}";
        } else {
            String stop = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("BusStopCode=")) {
                    stop = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
                }
            }
            body = arrivals(stop, System.currentTimeMillis() / 1000).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject arrivals(String stop, long now) {
        JsonObject root = new JsonObject();
        root.addProperty("BusStopCode", stop);
        JsonArray services = new JsonArray();
        LocalDate today = Instant.ofEpochSecond(now).atOffset(SG).toLocalDate();
        for (Route r : routes) {
            List<Integer> visits = new ArrayList<>();
            for (int i = 0; i < r.stops.size(); i++) {
                if (r.stops.get(i).equals(stop)) {
                    visits.add(i);
                }
            }
            if (visits.isEmpty()) {
                continue;
            }
            // {arrival, departure, visit number, trip number}
            List<long[]> buses = new ArrayList<>();
            for (LocalDate day = today.minusDays(1); !day.isAfter(today); day = day.plusDays(1)) {
                int type = dayType(day);
                if (r.first[type] < 0) {
                    continue;
                }
                long midnight = day.toEpochSecond(LocalTime.MIDNIGHT, SG);
                long first = midnight + r.first[type] * 60L;
                long last = midnight + r.last[type] * 60L + (r.last[type] < r.first[type] ? 86400 : 0);
                List<Long> departures = departures(r, first, last);
                for (int trip = 0; trip < departures.size() && departures.get(trip) <= now + HORIZON; trip++) {
                    for (int v = 0; v < visits.size(); v++) {
                        long arrival = departures.get(trip) + Math.round(r.km.get(visits.get(v)) * SECONDS_PER_KM);
                        if (arrival >= now) {
                            buses.add(new long[] {arrival, departures.get(trip), v + 1, trip + 1});
                        }
                    }
                }
            }
            buses.sort(Comparator.comparingLong(b -> b[0]));
            JsonObject service = new JsonObject();
            service.addProperty("ServiceNo", r.number);
            service.addProperty("Operator", r.operator);
            for (int i = 0; i < 3; i++) {
                service.add(i == 0 ? "NextBus" : "NextBus" + (i + 1), i < buses.size() ? bus(r, buses.get(i), now) : emptyBus());
            }
            services.add(service);
        }
        root.add("Services", services);
        return root;
    }

    private JsonObject bus(Route r, long[] b, long now) {
        boolean monitored = now >= b[1];
        double[] position = monitored ? position(r, (now - b[1]) / (double) SECONDS_PER_KM) : new double[2];
        int band = band(b[0]);
        JsonObject bus = new JsonObject();
        bus.addProperty("OriginCode", r.origin);
        bus.addProperty("DestinationCode", r.destination);
        bus.addProperty("EstimatedArrival", ARRIVAL_FORMAT.format(Instant.ofEpochSecond(b[0]).atOffset(SG)));
        bus.addProperty("Latitude", String.valueOf(position[0]));
        bus.addProperty("Longitude", String.valueOf(position[1]));
        bus.addProperty("VisitNumber", String.valueOf(b[2]));
        bus.addProperty("Load", band == 0 || band == 2 ? (b[3] % 2 == 1 ? "SDA" : "LSD") : "SEA");
        bus.addProperty("Feature", "WAB");
        bus.addProperty("Type", Character.isLetter(r.number.charAt(r.number.length() - 1)) ? "SD"
                : "SBST".equals(r.operator) || "TTS".equals(r.operator) ? "DD" : "GAS".equals(r.operator) ? "BD" : "SD");
        bus.addProperty("Monitored", monitored ? 1 : 0);
        return bus;
    }

    private static JsonObject emptyBus() {
        JsonObject bus = new JsonObject();
        for (String field : FIELDS) {
            bus.addProperty(field, "");
        }
        return bus;
    }

    /** Where a bus is after km kilometres of its route, on the line between the stops around it. */
    private double[] position(Route r, double km) {
        int i = 0;
        while (i < r.km.size() - 2 && r.km.get(i + 1) < km) {
            i++;
        }
        double[] a = stops.get(r.stops.get(i));
        double[] b = stops.get(r.stops.get(Math.min(i + 1, r.stops.size() - 1)));
        double span = r.km.get(Math.min(i + 1, r.km.size() - 1)) - r.km.get(i);
        double f = span > 0 ? Math.min(1, Math.max(0, (km - r.km.get(i)) / span)) : 0;
        return new double[] {a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
    }

    private static List<Long> departures(Route r, long first, long last) {
        List<Long> departures = new ArrayList<>();
        for (long t = first; t <= last; ) {
            String freq = r.freq[band(t)];
            int headway = "-".equals(freq) ? 0 : (Integer.parseInt(freq.substring(0, 2)) + Integer.parseInt(freq.substring(3))) * 30;
            if (headway > 0 || t == first) {
                departures.add(t);
            }
            t += headway > 0 ? headway : 60;
        }
        if (departures.get(departures.size() - 1) != last) {
            departures.add(last);
        }
        return departures;
    }

    /** 0 AM peak, 1 AM off-peak, 2 PM peak, 3 PM off-peak (evening and night), at epoch second t. */
    private static int band(long t) {
        long minute = Math.floorMod(t + SG.getTotalSeconds(), 86400) / 60;
        return minute < 390 ? 3 : minute < 510 ? 0 : minute < 1020 ? 1 : minute < 1140 ? 2 : 3;
    }

    /** 0 weekday, 1 Saturday, 2 Sunday or holiday. */
    private int dayType(LocalDate day) {
        String md = "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY || holidays.contains("*" + md) || holidays.contains(day.getYear() + md)) {
            return 2;
        }
        return day.getDayOfWeek() == DayOfWeek.SATURDAY ? 1 : 0;
    }
}
