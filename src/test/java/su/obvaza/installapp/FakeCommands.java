package su.obvaza.installapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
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

    public static void reset() throws IOException {
        FileUtils.deleteDirectory(DIR.toFile());
        Files.createDirectories(DIR.resolve("bin"));
        for (String name : NAMES) {
            Files.createSymbolicLink(DIR.resolve("bin").resolve(name), Path.of("src/test/fakes/fake").toAbsolutePath());
        }
        FileUtils.deleteDirectory(new java.io.File(System.getProperty("user.home")));
        containers = List.of();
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
        containers = Stream.of(services).map(s -> "{\"Id\":\"" + s + "\",\"Names\":[\"/installapp_" + s + "_1\"]}").collect(Collectors.toList());
        if (engine == null) {
            engine = serve("/containers/json", () -> "[" + String.join(",", containers) + "]");
            System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:" + engine.getAddress().getPort());
        }
    }

    /** A server on this machine answering the path with the JSON given, or breaking the connection on null. */
    public static HttpServer serve(String path, Supplier<String> json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            String body = json.get();
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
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
