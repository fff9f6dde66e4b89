package su.obvaza.installapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import su.obvaza.installapp.dao.AppInfoGroupRepository;

/**
 * The program's Spring context, with the commands faked, an empty database and an update server
 * on this machine that serves {@link #served}, answers with an error status when it is empty, or
 * breaks the connection when it is null.
 */
@SpringBootTest
public abstract class ContextTest {

    protected static volatile List<String> served;

    private static HttpServer updateServer;

    @Autowired
    protected AppInfoGroupRepository repository;

    @DynamicPropertySource
    static void updateUrl(DynamicPropertyRegistry registry) throws IOException {
        if (updateServer == null) {
            updateServer = FakeCommands.serve("/rest/v1/update-info",
                    query -> served == null ? null : served.isEmpty() ? "" : "[" + String.join(",", served) + "]");
        }
        registry.add("update.url", () -> "http://localhost:" + updateServer.getAddress().getPort());
    }

    @BeforeEach
    void resetMachine() throws IOException {
        FakeCommands.reset();
        repository.deleteAll();
        served = List.of(Groups.json("1", "1.0"), Groups.json("2", "2.0"));
    }
}
