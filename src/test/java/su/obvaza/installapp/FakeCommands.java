package su.obvaza.installapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * The commands that the program runs, as fakes first on the test JVM's PATH (src/test/fakes/fake
 * linked under each name), and a Docker engine that lists the given containers.
 */
public class FakeCommands {

    public static final Path DIR = Path.of(System.getenv("FAKE_DIR"));

    private static final List<String> NAMES = List.of("apt", "dpkg-query", "service", "systemctl", "docker-compose", "docker");

    private static HttpServer engine;

    private static volatile List<String> containers = List.of();

    private static volatile List<String> stopped = List.of();

    public static void reset() throws IOException {
        FileUtils.deleteDirectory(DIR.toFile());
        Files.createDirectories(DIR.resolve("bin"));
        for (String name : NAMES) {
            Files.createSymbolicLink(DIR.resolve("bin").resolve(name), Path.of("src/test/fakes/fake").toAbsolutePath());
        }
        FileUtils.deleteDirectory(new java.io.File(System.getProperty("user.home")));
        stopped = List.of();
        running();
    }

    public static void answer(String name, String output, int exit) throws IOException {
        Files.writeString(DIR.resolve(name + ".out"), output);
        Files.writeString(DIR.resolve(name + ".exit"), String.valueOf(exit));
    }

    public static List<String> calls() throws IOException {
        Path calls = DIR.resolve("calls");
        return Files.exists(calls) ? Files.readAllLines(calls) : List.of();
    }

    /** The calls less the status queries (dpkg-query, systemctl). */
    public static List<String> actions() throws IOException {
        return calls().stream().filter(c -> !c.startsWith("dpkg-query") && !c.startsWith("systemctl")).collect(Collectors.toList());
    }

    /** Starts the Docker engine once; it lists the containers of the given services as running. */
    public static void running(String... services) throws IOException {
        containers = containers(services);
        if (engine == null) {
            engine = serve("/containers/json", query -> "[" + String.join(",", query != null && query.contains("all=true")
                    ? Stream.concat(containers.stream(), stopped.stream()).collect(Collectors.toList()) : containers) + "]");
            System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:" + engine.getAddress().getPort());
        }
    }

    /** The containers of the given services as stopped: the engine lists them only when asked for all. */
    public static void stopped(String... services) {
        stopped = containers(services);
    }

    private static List<String> containers(String... services) {
        return Stream.of(services).map(s -> "{\"Id\":\"" + s + "\",\"Names\":[\"/installapp_" + s + "_1\"]}").collect(Collectors.toList());
    }

    /**
     * A server on this machine answering the path with the JSON given for the request's query, an
     * error status on an empty one, or breaking the connection on null.
     */
    public static HttpServer serve(String path, Function<String, String> json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            String body = json.apply(exchange.getRequestURI().getQuery());
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(body.isEmpty() ? 500 : 200, body.isEmpty() ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The Docker engine cannot be reached. */
    public static void engineDown() {
        System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:1");
        if (engine != null) {
            engine.stop(0);
            engine = null;
        }
    }
}
