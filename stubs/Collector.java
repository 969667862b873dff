/*
 * Records every request on any path, whatever its method, in received and answers each with status
 * 200 and one fixed body built from the settings text.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the collection server, JDK only, on 127.0.0.1. Each POST is printed, kept in
 * {@link #received} for a caller in the same JVM, and answered with
 * {"message":"success","settings":SETTINGS}. Run: java stubs/Collector.java PORT [SETTINGS.json]
 */
public final class Collector {

    public record Request(String path, String contentType, byte[] body) {
    }

    public static final List<Request> received = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port, String settings) throws IOException {
        byte[] answer = ("{\"message\":\"success\",\"settings\":" + settings + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Request request = new Request(exchange.getRequestURI().getPath(), type, body);
            received.add(request);
            System.out.println("POST " + request.path() + " " + type + " "
                    + (type.contains("json") ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes"));
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String settings = args.length > 1 ? Files.readString(Path.of(args[1])) : "{}";
        int port = start(Integer.parseInt(args[0]), settings).getAddress().getPort();
        System.out.println("Collector listening on http://127.0.0.1:" + port);
    }
}
