/*
 * Stand-in for the outside servers the app calls (not part of the app): the speed-test download
 * file (SPUtil "download_url"), the outer-IP service (SPUtil "out_ip_url") and the IP operator
 * lookup (SPUtil "ip_url", NstConstant.IPURL + ip + NstConstant.IPKEY). One small HTTP server,
 * bound to 127.0.0.1 only.
 *
 *   GET /download              N MiB of zeros, streamed with a Content-Length
 *   GET /ip                    the caller's address as plain text
 *   GET /ipnew?ip=..&key=..    {"resultcode":"200","reason":"...","result":{"Isp":"..."},"error_code":0}
 *                              for an address in one of the given ranges, else an error object
 *                              {"resultcode":"202","reason":"...","result":null,"error_code":...}
 *
 * Ranges are "cidr=isp" pairs separated by ';', e.g. "127.0.0.0/8=电信;10.0.0.0/8=联通".
 * From a test: new StubServer(ranges, mib).start(0) returns the port; url("/ip") gives the address
 * to store; stop() when done. From the shell: java stubserver.StubServer port [mib] [ranges].
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final class Range {
        final int network;
        final int mask;
        final String isp;

        Range(int network, int mask, String isp) {
            this.network = network;
            this.mask = mask;
            this.isp = isp;
        }
    }

    private final List<Range> ranges = new ArrayList<>();
    private volatile long downloadBytes;
    /** How many /download requests have been served. */
    public final java.util.concurrent.atomic.AtomicInteger downloads = new java.util.concurrent.atomic.AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param ranges      "cidr=isp;cidr=isp", may be empty
     * @param downloadMiB size of /download in MiB
     */
    public StubServer(String ranges, int downloadMiB) {
        if (ranges != null) {
            for (String pair : ranges.split(";")) {
                if (pair.trim().isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("range without '=': " + pair);
                }
                addRange(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        setDownloadMiB(downloadMiB);
    }

    /** Adds one range, e.g. addRange("127.0.0.0/8", "电信"). */
    public synchronized void addRange(String cidr, String isp) {
        String[] parts = cidr.split("/");
        Integer network = parseIPv4(parts[0]);
        int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
        if (network == null || bits < 0 || bits > 32) {
            throw new IllegalArgumentException("bad range: " + cidr);
        }
        int mask = bits == 0 ? 0 : -1 << (32 - bits);
        ranges.add(new Range(network & mask, mask, isp));
    }

    public void setDownloadMiB(int downloadMiB) {
        this.downloadBytes = downloadMiB * 1024L * 1024L;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download", this::download);
        server.createContext("/ip", this::outerIp);
        server.createContext("/ipnew", this::lookup);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port" + path */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    private void download(HttpExchange exchange) throws IOException {
        downloads.incrementAndGet();
        long length = downloadBytes;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, length > 0 ? length : -1);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            long left = length;
            while (left > 0) {
                int n = (int) Math.min(chunk.length, left);
                out.write(chunk, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // the app stops reading when its test window ends
        } finally {
            exchange.close();
        }
    }

    private void outerIp(HttpExchange exchange) throws IOException {
        if (!"/ip".equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        reply(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
    }

    private void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String ip = query.get("ip");
        String key = query.get("key");
        String body;
        if (key == null || key.isEmpty()) {
            body = error("201", "错误的请求KEY", 10001);
        } else if (ip == null || parseIPv4(ip) == null) {
            body = error("201", "IP地址格式错误", 201101);
        } else {
            String isp = find(parseIPv4(ip));
            body = isp == null
                    ? error("202", "查询不到IP信息", 201102)
                    : "{\"resultcode\":\"200\",\"reason\":\"查询成功\",\"result\":{\"Country\":\"\",\"Province\":\"\","
                    + "\"City\":\"\",\"Isp\":\"" + escape(isp) + "\"},\"error_code\":0}";
        }
        reply(exchange, 200, "application/json; charset=utf-8", body);
    }

    private synchronized String find(int ip) {
        for (Range range : ranges) {
            if ((ip & range.mask) == range.network) {
                return range.isp;
            }
        }
        return null;
    }

    private static String error(String resultCode, String reason, int errorCode) {
        return "{\"resultcode\":\"" + resultCode + "\",\"reason\":\"" + reason
                + "\",\"result\":null,\"error_code\":" + errorCode + "}";
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    /** Dotted IPv4 to int, or null if it is not one. */
    private static Integer parseIPv4(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                return null;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return null;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int mib = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        String ranges = args.length > 2 ? args[2] : "127.0.0.0/8=本机";
        StubServer stub = new StubServer(ranges, mib);
        System.out.println("StubServer on 127.0.0.1:" + stub.start(port));
    }
}
