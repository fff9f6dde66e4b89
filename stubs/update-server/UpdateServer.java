/*
 * Stand-in for the update server, which cannot be had here. Run without a build:
 *
 *     java stubs/update-server/UpdateServer.java <catalog folder> [port]
 *
 * It answers GET /rest/v1/update-info with the JSON list of the groups in the catalog folder, one
 * group per .json file, read anew on each request, and 404 for any other path. The default port
 * 8090 is the one update.url names.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

    private static final String PATH = "/rest/v1/update-info";

    public static void main(String[] args) throws IOException {
        Path catalog = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 200, "[" + String.join(",", readGroups(catalog)) + "]");
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        server.start();
        System.out.println("Update server stand-in on port " + port + ", catalog " + catalog.toAbsolutePath());
    }

    private static List<String> readGroups(Path catalog) throws IOException {
        try (Stream<Path> files = Files.list(catalog)) {
            return files.filter(file -> file.toString().endsWith(".json")).sorted().map(file -> {
                try {
                    return Files.readString(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
