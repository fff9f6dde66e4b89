/*
 * Checks how DebService and DockerService report a component's status, remove containers and read
 * a component's log, with external commands answered and recorded by FakeCommands. Deb status
 * follows dpkg-query and systemctl, or a sanity script when one is set. Docker status comes from
 * the engine, and removal skips containers that the engine does not list.
 */
package su.obvaza.installapp.persistence;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.installapp.ContextTest;
import su.obvaza.installapp.FakeCommands;
import su.obvaza.installapp.Groups;
import su.obvaza.installapp.client.model.AppInfo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ServiceStatusTest extends ContextTest {

    /**
     * The quotes match the quoted format string passed to dpkg-query, as the recorded call below
     * shows.
     */
    private static final String INSTALLED = "'install ok installed\n'";

    @Autowired
    private DebService debService;

    @Autowired
    private DockerService dockerService;

    private static AppInfo deb(AppInfo.SanityScriptTypeEnum sanity, String process) {
        // Takes the fourth component of a fresh group, which is named cache, and sets its sanity
        // check and process name.
        AppInfo cache = Groups.group("1", "1.0").getComponents().get(3);
        cache.setSanityScriptType(sanity);
        cache.setProcesName(process);
        return cache;
    }

    @Test
    void debStatusFollowsDpkgAndSystemctl() throws Exception {
        AppInfo cache = deb(null, null);
        // With no answer set for dpkg-query, the component counts as not installed.
        assertThat(debService.getStatus(cache)).isEqualTo(ServiceStatus.NOT_INSTALLED);

        FakeCommands.answer("dpkg-query", INSTALLED, 0);
        FakeCommands.answer("systemctl", "active\n", 0);
        assertThat(debService.getStatus(cache)).isEqualTo(ServiceStatus.STARTED);
        FakeCommands.answer("systemctl", "inactive\n", 3);
        assertThat(debService.getStatus(cache)).isEqualTo(ServiceStatus.STOPED);
        // Asking by name alone gives UNKNOWN, even with the same command answers set.
        assertThat(debService.getStatus("cache")).isEqualTo(ServiceStatus.UNKNOWN);
        assertThat(FakeCommands.calls()).contains("dpkg-query -W -f='${Status}\\n' cache", "systemctl is-active cache");
    }

    @Test
    void sanityScriptsTellWhetherThePortListensOrTheProcessRuns() throws Exception {
        FakeCommands.answer("dpkg-query", INSTALLED, 0);
        AppInfo network = deb(AppInfo.SanityScriptTypeEnum.NETWORK, null);
        // Port 0 picks a free loopback port, and the check passes only while the socket is open.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            network.getProperties().get(0).setValue(String.valueOf(socket.getLocalPort()));
            assertThat(debService.getStatus(network)).isEqualTo(ServiceStatus.STARTED);
        }
        assertThat(debService.getStatus(network)).isEqualTo(ServiceStatus.STOPED);
        // The test JVM is itself a java process, so a check for java finds one running.
        assertThat(debService.getStatus(deb(AppInfo.SanityScriptTypeEnum.PROCESS, "java"))).isEqualTo(ServiceStatus.STARTED);
        assertThat(debService.getStatus(deb(AppInfo.SanityScriptTypeEnum.PROCESS, "no-such-process"))).isEqualTo(ServiceStatus.STOPED);
        assertThat(Path.of(PersistenceService.getSanityScriptDirectory(), "network.sh")).exists();

        network.getProperties().clear();
        // With no port property, the network check cannot run and getStatus throws, naming the
        // service.
        assertThatThrownBy(() -> debService.getStatus(network)).hasMessage("Не задан порт службы cache");
    }

    @Test
    void dockerStatusComesFromTheEngineAndOnlyExistingContainersAreRemoved() throws Exception {
        FakeCommands.running("web");
        FakeCommands.stopped("reports");
        assertThat(dockerService.getStatus("web")).isEqualTo(ServiceStatus.STARTED);
        assertThat(dockerService.getStatus("reports")).isEqualTo(ServiceStatus.STOPED);

        String rm = "docker-compose -f " + PersistenceService.getFileName(Groups.group("1", "1.0")) + " --no-ansi rm -s -f -v ";
        // exporter is neither running nor stopped in the engine, so it is left out of the single
        // rm call.
        assertThat(dockerService.delete(Set.of("web", "reports", "exporter"), Groups.group("1", "1.0"), null)).isTrue();
        assertThat(FakeCommands.calls()).singleElement().asString().startsWith(rm).doesNotContain("exporter")
                .contains(" web", " reports");

        // Once the engine is down, status is UNKNOWN, and the rm call below passes exporter
        // anyway.
        FakeCommands.engineDown();
        assertThat(dockerService.getStatus("web")).isEqualTo(ServiceStatus.UNKNOWN);
        FakeCommands.answer("docker-compose", "", 1);
        assertThat(dockerService.delete(Set.of("exporter"), Groups.group("1", "1.0"), null)).isFalse();
        assertThat(FakeCommands.calls()).last().isEqualTo(rm + "exporter");
    }

    @Test
    void debLogIsTheTailOfItsFile() throws Exception {
        AppInfo cache = deb(null, null);
        // Without a log path, the result is a single message line.
        assertThat(debService.getLogs(cache, 500)).containsExactly("Файл с логами не найден");

        Path log = Files.createTempFile("cache", ".log");
        Files.write(log, IntStream.rangeClosed(1, 600).mapToObj(i -> "line " + i).collect(Collectors.toList()));
        cache.setLogPath(log.toString());
        List<String> lines = debService.getLogs(cache, 500);
        assertThat(lines).hasSize(500).startsWith("line 101").endsWith("line 600");
    }
}
