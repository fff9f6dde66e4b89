/*
 * Stand-in for the Docker engine's API (no Docker engine runs here). Run without a build:
 *
 *     java stubs/docker/DockerEngine.java <state folder> [port]
 *
 * It answers GET /containers/json with the running containers (all of them with all=true) that
 * the docker-compose stand-in beside it keeps in the state folder (one folder per container,
 * holding its status), each with its Names. Point the program at it with
 * DOCKER_HOST=tcp://127.0.0.1:<port> (default 2375).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DockerEngine {

    public static void main(String[] args) throws IOException {
        Path state = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2375;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean list = exchange.getRequestURI().getPath().endsWith("/containers/json");
            String query = exchange.getRequestURI().getQuery();
            boolean all = query != null && query.contains("all=true");
            byte[] body = (list ? containers(state, all) : "{\"message\":\"page not found\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(list ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Docker engine stand-in on port " + port + ", state " + state.toAbsolutePath());
    }

    private static String containers(Path state, boolean all) throws IOException {
        if (!Files.isDirectory(state)) {
            return "[]";
        }
        try (Stream<Path> containers = Files.list(state)) {
            return containers.filter(container -> all || isRunning(container.resolve("status")))
                    .map(container -> String.format("{\"Id\":\"%1$s\",\"Names\":[\"/%1$s\"],\"State\":\"%2$s\"}",
                            container.getFileName(), isRunning(container.resolve("status")) ? "running" : "exited"))
                    .collect(Collectors.joining(",", "[", "]"));
        }
    }

    private static boolean isRunning(Path status) {
        try {
            return Files.readString(status).trim().equals("running");
        } catch (IOException e) {
            return false;
        }
    }
}
