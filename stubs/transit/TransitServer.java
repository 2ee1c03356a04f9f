// Stand-in for the Winnipeg Transit web API (see README), which no machine here can reach. It answers,
// on a loopback port, every request the app makes, computing each answer from a data file of stops,
// routes and timetables (winnipeg.txt beside this file) and from the request, in Winnipeg local time.
// Run it from the project's root with the JDK alone:
//   java stubs/transit/TransitServer.java <port> [data file]
// and point the app at http://127.0.0.1:<port>/v4/ (system property winnipegtransit.api.url).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransitServer {
    static final ZoneId WINNIPEG = ZoneId.of("America/Winnipeg");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Pattern SCHEDULE = Pattern.compile("stops/(\\d+)/schedule\\.json");
    static final Pattern GEO = Pattern.compile("geo/(-?[\\d.]+),(-?[\\d.]+)");
    // Stops this far from an end of a trip (straight line, metres) are walked to or from.
    static final double WALK_RADIUS = 1000;
    // Walking takes a path about 1.3 times the straight line, at 80 m a minute.
    static final double WALK_DETOUR = 1.3;
    static final double WALK_SPEED = 80;

    record Stop(String number, String name, String direction, String side, String street, String crossStreet,
                double lat, double lon) {
    }

    record Route(int number, String name, String customerType, String coverage, String badgeClass,
                 String background, String color) {
    }

    /** One direction of a route: its stops in order and its timetable, in minutes after midnight. */
    record Variant(Route route, String key, String name, boolean wifi, int first, int last, int headway,
                   int between, String[] delays, List<Stop> stops) {
        boolean cancelled(int trip) {
            return delays[trip % delays.length].equals("c");
        }

        int delay(int trip) {
            return cancelled(trip) ? 0 : Integer.parseInt(delays[trip % delays.length]);
        }
    }

    /** A trip of a variant at the stop with the given index. */
    record Call(Variant variant, LocalDate day, int trip, int index) {
        LocalDateTime scheduled() {
            return day.atStartOfDay().plusMinutes(variant.first + (long) trip * variant.headway
                    + (long) index * variant.between);
        }

        LocalDateTime estimated() {
            return scheduled().plusMinutes(variant.delay(trip));
        }

        Call at(int otherIndex) {
            return new Call(variant, day, trip, otherIndex);
        }
    }

    final Map<String, Stop> stops = new LinkedHashMap<>();
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final List<Variant> variants = new ArrayList<>();

    TransitServer(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "stop" -> stops.put(f[1], new Stop(f[1], f[2], f[3], f[4], f[5], f[6],
                        Double.parseDouble(f[7]), Double.parseDouble(f[8])));
                case "route" -> routes.put(Integer.parseInt(f[1]),
                        new Route(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7]));
                case "variant" -> {
                    List<Stop> served = new ArrayList<>();
                    for (String number : f[10].split(",")) {
                        served.add(stops.get(number));
                    }
                    int first = minutes(f[5]);
                    int last = minutes(f[6]);
                    // A last trip before the first one leaves after midnight.
                    variants.add(new Variant(routes.get(Integer.parseInt(f[1])), f[2], f[3],
                            Boolean.parseBoolean(f[4]), first, last < first ? last + 24 * 60 : last,
                            Integer.parseInt(f[7]), Integer.parseInt(f[8]), f[9].split(","), served));
                }
                default -> throw new IllegalArgumentException("Unknown data line: " + line);
            }
        }
    }

    static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/transit/winnipeg.txt");
        TransitServer transit = new TransitServer(Files.readAllLines(data));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/", transit::handle);
        server.start();
        System.out.println("Winnipeg Transit stand-in on http://127.0.0.1:" + port + "/v4/");
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring("/v4/".length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            LocalDateTime now = LocalDateTime.now(WINNIPEG).truncatedTo(ChronoUnit.SECONDS);
            Matcher schedule = SCHEDULE.matcher(path);
            if (!query.containsKey("api-key")) {
                send(exchange, 401, "text/plain", "An api-key is required.");
            } else if (path.startsWith("stops:")) {
                String words = URLDecoder.decode(path.substring("stops:".length()), StandardCharsets.UTF_8);
                send(exchange, 200, "application/xml", stopsXml(search(words), null, now));
            } else if (path.equals("stops")) {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                double distance = Double.parseDouble(query.getOrDefault("distance", "500"));
                List<Stop> near = new ArrayList<>(stops.values());
                near.removeIf(s -> metres(lat, lon, s.lat, s.lon) > distance);
                near.sort(Comparator.comparingDouble(s -> metres(lat, lon, s.lat, s.lon)));
                send(exchange, 200, "application/xml", stopsXml(near, new double[]{lat, lon}, now));
            } else if (schedule.matches()) {
                Stop stop = stops.get(schedule.group(1));
                if (stop == null) {
                    send(exchange, 404, "application/json", json(Map.of("message", "Stop not found")));
                } else {
                    send(exchange, 200, "application/json", json(schedule(stop, query, now)));
                }
            } else if (path.equals("routes.json") && stops.containsKey(query.get("stop"))) {
                List<Object> served = new ArrayList<>();
                for (Route route : routesAt(stops.get(query.get("stop")))) {
                    served.add(routeJson(route, true));
                }
                send(exchange, 200, "application/json", json(Map.of("routes", served)));
            } else if (path.equals("trip-planner.json")) {
                // Only origin and destination are read, and plans always start from the current
                // time; the real trip planner also takes date, time and mode parameters, which
                // this stub ignores.
                send(exchange, 200, "application/json",
                        json(tripPlans(geo(query.get("origin")), geo(query.get("destination")), now)));
            } else {
                send(exchange, 404, "text/plain", "Not found.");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static double[] geo(String point) {
        Matcher m = GEO.matcher(point);
        if (!m.matches()) {
            throw new IllegalArgumentException("Expected geo/<lat>,<lon>: " + point);
        }
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static int walkMinutes(double metres) {
        return (int) Math.ceil(metres * WALK_DETOUR / WALK_SPEED);
    }

    /** Stops whose number is the query, or whose name holds every word of it. */
    List<Stop> search(String words) {
        String query = words.trim().toLowerCase(Locale.ROOT);
        List<Stop> found = new ArrayList<>();
        for (Stop stop : stops.values()) {
            String name = stop.name.toLowerCase(Locale.ROOT);
            boolean all = !query.isEmpty();
            for (String word : query.split("\\s+")) {
                all &= name.contains(word);
            }
            if (stop.number.equals(query) || all) {
                found.add(stop);
            }
        }
        return found;
    }

    String stopsXml(List<Stop> list, double[] from, LocalDateTime now) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stops query-time=\"")
                .append(TIME.format(now)).append("\">\n");
        for (Stop stop : list) {
            xml.append("  <stop>\n    <key>").append(stop.number).append("</key>\n    <name>").append(escape(stop.name))
                    .append("</name>\n    <number>").append(stop.number).append("</number>\n    <direction>")
                    .append(stop.direction).append("</direction>\n    <side>").append(stop.side).append("</side>\n")
                    .append("    <street><name>").append(escape(stop.street)).append("</name></street>\n")
                    .append("    <cross-street><name>").append(escape(stop.crossStreet)).append("</name></cross-street>\n")
                    .append("    <centre><geographic><latitude>").append(stop.lat).append("</latitude><longitude>")
                    .append(stop.lon).append("</longitude></geographic></centre>\n");
            if (from != null) {
                double direct = metres(from[0], from[1], stop.lat, stop.lon);
                xml.append(String.format(Locale.ROOT,
                        "    <distances><direct>%.2f</direct><walking>%.2f</walking></distances>\n",
                        direct, direct * WALK_DETOUR));
            }
            xml.append("  </stop>\n");
        }
        return xml.append("</stops>\n").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    List<Route> routesAt(Stop stop) {
        List<Route> list = new ArrayList<>();
        for (Variant variant : variants) {
            if (variant.stops.contains(stop) && !list.contains(variant.route)) {
                list.add(variant.route);
            }
        }
        return list;
    }

    static Map<String, Object> routeJson(Route route, boolean withBadge) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", route.number);
        json.put("number", route.number);
        json.put("name", route.name);
        json.put("customer-type", route.customerType);
        json.put("coverage", route.coverage);
        if (withBadge) {
            json.put("badge-label", String.valueOf(route.number));
            json.put("badge-style", Map.of(
                    "class-names", Map.of("class-name", List.of("badge-label", route.badgeClass)),
                    "background-color", route.background,
                    "border-color", route.background,
                    "color", route.color));
        }
        return json;
    }

    /** Every trip of every variant through the stop whose estimated time falls in [from, to], in time order. */
    List<Call> calls(Variant variant, int index, LocalDateTime from, LocalDateTime to) {
        List<Call> calls = new ArrayList<>();
        for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
            for (int trip = 0; variant.first + trip * variant.headway <= variant.last; trip++) {
                Call call = new Call(variant, day, trip, index);
                if (!call.estimated().isBefore(from) && !call.estimated().isAfter(to)) {
                    calls.add(call);
                }
            }
        }
        calls.sort(Comparator.comparing(Call::estimated));
        return calls;
    }

    Map<String, Object> schedule(Stop stop, Map<String, String> query, LocalDateTime now) {
        LocalDateTime start = query.containsKey("start") ? LocalDateTime.parse(query.get("start")) : now;
        LocalDateTime end = query.containsKey("stop") ? LocalDateTime.parse(query.get("stop")) : start.plusHours(2);
        int max = Integer.parseInt(query.getOrDefault("max-results-per-route", "1000"));
        List<Object> routeSchedules = new ArrayList<>();
        for (Route route : routesAt(stop)) {
            List<Call> calls = new ArrayList<>();
            for (Variant variant : variants) {
                if (variant.route == route && variant.stops.contains(stop)) {
                    calls.addAll(calls(variant, variant.stops.indexOf(stop), start, end));
                }
            }
            calls.sort(Comparator.comparing(Call::estimated));
            List<Object> scheduledStops = new ArrayList<>();
            for (Call call : calls.subList(0, Math.min(max, calls.size()))) {
                Map<String, Object> times = new LinkedHashMap<>();
                Map<String, Object> time = Map.of("scheduled", TIME.format(call.scheduled()),
                        "estimated", TIME.format(call.estimated()));
                // A trip has no arrival at the stop where it starts.
                if (call.index > 0) {
                    times.put("arrival", time);
                }
                times.put("departure", time);
                Map<String, Object> scheduled = new LinkedHashMap<>();
                scheduled.put("key", call.variant.key + "-" + call.day + "-" + call.trip);
                scheduled.put("cancelled", String.valueOf(call.variant.cancelled(call.trip)));
                scheduled.put("times", times);
                scheduled.put("variant", Map.of("key", call.variant.key, "name", call.variant.name));
                scheduled.put("bus", bus(call));
                scheduledStops.add(scheduled);
            }
            if (!scheduledStops.isEmpty()) {
                routeSchedules.add(Map.of("route", routeJson(route, true), "scheduled-stops", scheduledStops));
            }
        }
        Map<String, Object> stopJson = new LinkedHashMap<>();
        stopJson.put("key", Integer.parseInt(stop.number));
        stopJson.put("name", stop.name);
        stopJson.put("number", Integer.parseInt(stop.number));
        stopJson.put("direction", stop.direction);
        stopJson.put("side", stop.side);
        Map<String, Object> container = new LinkedHashMap<>();
        container.put("stop-schedule", Map.of("stop", stopJson, "route-schedules", routeSchedules));
        container.put("query-time", TIME.format(now));
        return container;
    }

    static Map<String, Object> bus(Call call) {
        return Map.of("key", call.variant.route.number * 100 + call.trip % 100,
                "bike-rack", "true", "wifi", String.valueOf(call.variant.wifi));
    }

    /** The next trips of the variant, at most count, that leave the stop at or after the time and run. */
    List<Call> nextCalls(Variant variant, int index, LocalDateTime after, int count) {
        List<Call> next = calls(variant, index, after, after.plusDays(1));
        next.removeIf(call -> variant.cancelled(call.trip));
        return next.subList(0, Math.min(count, next.size()));
    }

    /**
     * Plans from the stops near the origin to the stops near the destination: one ride, or two rides
     * with a transfer at a stop both serve. Of the plans that arrive first, three are kept that each
     * leave later than the one before.
     */
    Map<String, Object> tripPlans(double[] origin, double[] destination, LocalDateTime now) {
        List<List<Map<String, Object>>> plans = new ArrayList<>();
        for (Variant first : variants) {
            for (int board = 0; board < first.stops.size(); board++) {
                Stop boardStop = first.stops.get(board);
                double walkTo = metres(origin[0], origin[1], boardStop.lat, boardStop.lon);
                if (walkTo > WALK_RADIUS) {
                    continue;
                }
                for (Call ride : nextCalls(first, board, now.plusMinutes(walkMinutes(walkTo)), 3)) {
                    for (int alight = board + 1; alight < first.stops.size(); alight++) {
                        addPlan(plans, origin, destination, ride, ride.at(alight), null, null);
                        Stop transfer = first.stops.get(alight);
                        for (Variant second : variants) {
                            int at = second.stops.indexOf(transfer);
                            if (second.route == first.route || at < 0) {
                                continue;
                            }
                            for (Call onward : nextCalls(second, at, ride.at(alight).estimated(), 1)) {
                                for (int end = at + 1; end < second.stops.size(); end++) {
                                    addPlan(plans, origin, destination, ride, ride.at(alight), onward, onward.at(end));
                                }
                            }
                        }
                    }
                }
            }
        }
        plans.sort(Comparator.comparing((List<Map<String, Object>> p) -> (String) times(p).get("end"))
                .thenComparing(p -> (int) durations(p).get("total")));
        List<Object> kept = new ArrayList<>();
        String latestStart = "";
        for (List<Map<String, Object>> segments : plans) {
            // A plan that leaves no later than one arriving sooner is never the better choice.
            Map<String, Object> times = times(segments);
            String start = (String) times.get("start");
            if (kept.size() == 3 || start.compareTo(latestStart) <= 0) {
                continue;
            }
            latestStart = start;
            Map<String, Object> plan = new LinkedHashMap<>();
            plan.put("number", kept.size() + 1);
            plan.put("times", times);
            plan.put("segments", segments);
            kept.add(plan);
        }
        Map<String, Object> container = new LinkedHashMap<>();
        container.put("plans", kept);
        container.put("query-time", TIME.format(now));
        return container;
    }

    /** Adds the plan if its last stop is within walking distance of the destination. */
    void addPlan(List<List<Map<String, Object>>> plans, double[] origin, double[] destination,
                 Call board, Call alight, Call transferBoard, Call transferAlight) {
        Call last = transferAlight != null ? transferAlight : alight;
        Stop end = last.variant.stops.get(last.index);
        double walkFrom = metres(end.lat, end.lon, destination[0], destination[1]);
        if (walkFrom > WALK_RADIUS) {
            return;
        }
        Stop start = board.variant.stops.get(board.index);
        int walkTo = walkMinutes(metres(origin[0], origin[1], start.lat, start.lon));
        List<Map<String, Object>> segments = new ArrayList<>();
        segments.add(segment("walk", board.estimated().minusMinutes(walkTo), board.estimated(), "walking",
                Map.of("origin", point(origin)), Map.of("stop", stopJson(start))));
        segments.add(ride(board, alight));
        if (transferBoard != null) {
            Stop at = alight.variant.stops.get(alight.index);
            segments.add(segment("transfer", alight.estimated(), transferBoard.estimated(), "waiting",
                    Map.of("stop", stopJson(at)), Map.of("stop", stopJson(at))));
            segments.add(ride(transferBoard, transferAlight));
        }
        segments.add(segment("walk", last.estimated(), last.estimated().plusMinutes(walkMinutes(walkFrom)), "walking",
                Map.of("stop", stopJson(end)), Map.of("destination", point(destination))));
        plans.add(segments);
    }

    static Map<String, Object> ride(Call board, Call alight) {
        Map<String, Object> ride = segment("ride", board.estimated(), alight.estimated(), "riding", null, null);
        ride.put("route", routeJson(board.variant.route, false));
        ride.put("variant", Map.of("key", board.variant.key, "name", board.variant.name));
        ride.put("bus", bus(board));
        return ride;
    }

    static Map<String, Object> segment(String type, LocalDateTime start, LocalDateTime end, String kind,
                                       Map<String, Object> from, Map<String, Object> to) {
        int minutes = (int) ChronoUnit.MINUTES.between(start, end);
        Map<String, Object> segment = new LinkedHashMap<>();
        segment.put("type", type);
        segment.put("times", Map.of("start", TIME.format(start), "end", TIME.format(end),
                "durations", Map.of("total", minutes, kind, minutes)));
        if (from != null) {
            segment.put("from", from);
            segment.put("to", to);
        }
        return segment;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> durations(List<Map<String, Object>> segments) {
        Map<String, Object> sums = new LinkedHashMap<>(Map.of("total", 0, "walking", 0, "waiting", 0, "riding", 0));
        for (Map<String, Object> segment : segments) {
            Map<String, Object> durations = (Map<String, Object>) ((Map<String, Object>) segment.get("times")).get("durations");
            durations.forEach((kind, minutes) -> sums.merge(kind, minutes, (a, b) -> (int) a + (int) b));
        }
        return sums;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> times(List<Map<String, Object>> segments) {
        Map<String, Object> first = (Map<String, Object>) segments.get(0).get("times");
        Map<String, Object> last = (Map<String, Object>) segments.get(segments.size() - 1).get("times");
        return Map.of("start", first.get("start"), "end", last.get("end"), "durations", durations(segments));
    }

    static Map<String, Object> point(double[] at) {
        return Map.of("point", Map.of("centre", Map.of("geographic", Map.of(
                "latitude", String.valueOf(at[0]), "longitude", String.valueOf(at[1])))));
    }

    static Map<String, Object> stopJson(Stop stop) {
        return Map.of("key", Integer.parseInt(stop.number), "name", stop.name, "centre", Map.of("geographic",
                Map.of("latitude", String.valueOf(stop.lat), "longitude", String.valueOf(stop.lon))));
    }

    /** JSON text of maps, lists, strings, numbers and booleans. */
    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder out = new StringBuilder("{");
            map.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return out.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder out = new StringBuilder("[");
            list.forEach(v -> out.append(out.length() > 1 ? "," : "").append(json(v)));
            return out.append(']').toString();
        }
        if (value instanceof String text) {
            return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }
}
