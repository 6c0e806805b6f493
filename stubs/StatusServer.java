// Stand-in for the app's status server (APPURL + "api/serverstatus"), which these machines don't
// have; not part of the app's build. Start it with: java stubs/StatusServer.java PORT TOKEN...
// On 127.0.0.1:PORT it answers GET /api/serverstatus with {"status":"active"} for a report that
// carries one of the given tokens and {"status":"inactive"} for any other, and prints each report.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class StatusServer {
    private static final List<String> REPORTED = List.of(
            "TOKEN", "DEVICEID", "SERVERSTATUS", "TRAFFIC", "SERVERID", "APP", "VERSION", "User-Agent");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String> tokens = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/serverstatus", exchange -> {
            StringBuilder report = new StringBuilder("report:");
            for (String name : REPORTED) {
                report.append(' ').append(name).append('=').append(exchange.getRequestHeaders().getFirst(name));
            }
            System.out.println(report);
            boolean active = tokens.contains(exchange.getRequestHeaders().getFirst("TOKEN"));
            byte[] body = ("{\"status\":\"" + (active ? "active" : "inactive") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("status server on http://127.0.0.1:" + port + "/");
    }
}
