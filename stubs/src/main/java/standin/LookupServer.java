// Stand-in (stubs/): a small HTTP server on 127.0.0.1 that answers GeoIP lookups in ip-api's JSON format
// (GET /json/<ip>) and VPN/proxy lookups in proxycheck.io's v2 format (GET /v2/<ip>), from its own data file of
// address ranges (lookup-ranges.csv). It stands in for those outside services, which can't be reached here.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class LookupServer {

    /** One line of the data file: a CIDR range and what is known of it. */
    private record Range(long base, int prefix, String countryCode, String country, String region, String regionName,
                         String city, String isp, String proxyType) {
        boolean contains(long address) {
            long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            return (address & mask) == (base & mask);
        }
    }

    private final List<Range> ranges = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer http;

    public LookupServer(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",", -1);
            String[] cidr = f[0].trim().split("/");
            ranges.add(new Range(toLong(cidr[0]), Integer.parseInt(cidr[1]), f[1], f[2], f[3], f[4], f[5], f[6], f[7].trim()));
        }
    }

    /** Usage: LookupServer [port] [data file]; without a file, the lookup-ranges.csv it ships with. */
    public static void main(String[] args) throws IOException {
        List<String> lines = args.length > 1 ? Files.readAllLines(Path.of(args[1])) : bundledRanges();
        LookupServer server = new LookupServer(lines);
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Lookup server on http://127.0.0.1:" + port + "/json/{ip} (GeoIP) and /v2/{ip} (VPN)");
    }

    public static List<String> bundledRanges() throws IOException {
        try (InputStream in = LookupServer.class.getClassLoader().getResourceAsStream("lookup-ranges.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().toList();
        }
    }

    /** Starts on the port (0 for any free one) and gives the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any query string, such as proxycheck's vpn=1 flag, is ignored here; only the last path
        // segment is looked up.
        http.createContext("/json/", exchange -> answer(exchange, geo(lastSegment(exchange))));
        http.createContext("/v2/", exchange -> answer(exchange, proxy(lastSegment(exchange))));
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** How many lookups it has answered. */
    public int getRequestCount() { return requests.get(); }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void answer(HttpExchange exchange, JsonObject body) throws IOException {
        requests.incrementAndGet();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The most specific range holding the address, or null. */
    private Range find(String ip) {
        long address;
        try {
            address = toLong(ip);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Range best = null;
        for (Range range : ranges) {
            if (range.contains(address) && (best == null || range.prefix > best.prefix)) {
                best = range;
            }
        }
        return best;
    }

    private JsonObject geo(String ip) {
        JsonObject json = new JsonObject();
        Range range = find(ip);
        // Any valid address missing from the data file fails as "reserved range" here. ip-api
        // gives success for public addresses and answers "private range" for private ones.
        if (range == null) {
            json.addProperty("status", "fail");
            json.addProperty("message", isAddress(ip) ? "reserved range" : "invalid query");
        } else {
            // Only these fields are sent, whereas ip-api's default answer also carries zip,
            // coordinates, timezone, org and AS.
            json.addProperty("status", "success");
            json.addProperty("country", range.country);
            json.addProperty("countryCode", range.countryCode);
            json.addProperty("region", range.region);
            json.addProperty("regionName", range.regionName);
            json.addProperty("city", range.city);
            json.addProperty("isp", range.isp);
        }
        json.addProperty("query", ip);
        return json;
    }

    private JsonObject proxy(String ip) {
        JsonObject json = new JsonObject();
        if (!isAddress(ip)) {
            json.addProperty("status", "error");
            json.addProperty("message", "No valid IP Addresses supplied.");
            return json;
        }
        Range range = find(ip);
        JsonObject entry = new JsonObject();
        boolean isProxy = range != null && !range.proxyType.isEmpty() && !range.proxyType.equals("-");
        entry.addProperty("proxy", isProxy ? "yes" : "no");
        if (isProxy) {
            entry.addProperty("type", range.proxyType);
        }
        if (range != null) {
            entry.addProperty("isocode", range.countryCode);
            entry.addProperty("provider", range.isp);
        }
        json.addProperty("status", "ok");
        json.add(ip, entry);
        return json;
    }

    private static boolean isAddress(String ip) {
        try {
            toLong(ip);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only dotted IPv4 text is accepted, so IPv6 addresses fail here, though both public services
     * look them up.
     */
    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("not an IPv4 address: " + ip);
            }
            value = (value << 8) | octet;
        }
        return value;
    }
}
