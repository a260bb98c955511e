// Stand-in for the GPS tracking server that GpsUploader posts to, which can't be had here.
// Run it with `java stubs/GpsBackend.java [port]` (port 8000 when none is given); it listens on the
// loopback address only, prints each point's JSON body on its own line and answers 200 with how
// many points it has received so far.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GpsBackend {
    private static int received;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/backend/api/gps/update", GpsBackend::update);
        server.start();
        System.out.println("GPS backend stand-in on http://127.0.0.1:" + port + "/backend/api/gps/update");
    }

    // The server's default executor runs one exchange at a time, so the count needs no lock.
    private static void update(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] answer = ("received " + ++received + " points\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(answer);
        }
    }
}
