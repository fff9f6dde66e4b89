/*
 * Drives PersistenceService inside the Spring context. processMeta turns a group's compose text
 * into YAML, and the tests check that properties are filled in, that only the needed services are
 * kept, and that an unset property or a leftover placeholder is refused. start and stop run deb
 * components through the service command, recorded by FakeCommands, and their output goes to the
 * consumer and the log file. A service built by hand with recording fakes checks the order in
 * which start and delete call the docker and deb services, and that the first failure ends each
 * one.
 */
package su.obvaza.installapp.persistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.yaml.snakeyaml.Yaml;

import su.obvaza.installapp.ContextTest;
import su.obvaza.installapp.FakeCommands;
import su.obvaza.installapp.Groups;
import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PersistenceServiceTest extends ContextTest {

    @Autowired
    private PersistenceService service;

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> services(String yaml) {
        return (Map<String, Map<String, Object>>) new Yaml().<Map<String, Object>>load(yaml).get("services");
    }

    @Test
    void composeGetsThePropertiesAndOnlyTheNeededServices() {
        AppInfoGroup group = Groups.group("1", "1.0", "web");
        // This value holds $ and a backslash, and the assertion below expects it to reach web's
        // CACHE variable unchanged.
        group.getComponents().get(3).getProperties().get(0).setValue("pa$$\\1");
        Map<String, Map<String, Object>> services = services(service.processMeta(group));

        // Only web was chosen, yet gateway and db appear, and the group's other components are
        // left out.
        assertThat(services).containsOnlyKeys("gateway", "web", "db");
        assertThat(services.get("web")).containsEntry("image", "web:1.0")
                .containsEntry("environment", Map.of("PORT", "8081", "CACHE", "pa$$\\1"))
                .containsEntry("depends_on", List.of("db"));
    }

    @Test
    void reverseDependsBringsItsTargetAndPointsItsMissingDependenciesAtThisHost() {
        Map<String, Map<String, Object>> services = services(service.processMeta(Groups.group("1", "1.0", "reports")));

        // Choosing reports also brings in exporter, which depends on it, and exporter's queue
        // setting is pointed at 127.0.0.1.
        assertThat(services).containsOnlyKeys("gateway", "reports", "db", "exporter");
        assertThat(services.get("exporter")).containsEntry("depends_on", List.of("reports"))
                .containsEntry("environment", Map.of("queue", "127.0.0.1"));
    }

    @Test
    void aPropertyWithoutValueOrALeftoverPlaceholderIsRefused() {
        AppInfoGroup group = Groups.group("1", "1.0");
        // With no value and no default, the property cannot be filled, so processMeta throws.
        group.getComponents().get(3).getProperties().get(0).setDefaultValue(null);
        assertThatThrownBy(() -> service.processMeta(group)).hasMessageContaining("Value for key:port must be set");

        AppInfoGroup leftover = Groups.group("1", "1.0");
        // The appended lines are indented to sit under services, and their placeholder matches no
        // property, so it survives substitution.
        leftover.setComposeRaw(leftover.getComposeRaw() + "  extra:\n    image: '{unknown}'\n");
        assertThatThrownBy(() -> service.processMeta(leftover)).hasMessage("Not all properties in meta processed");
    }

    @Test
    void debServicesAreStartedAndStoppedOneByOneWithTheServiceCommand() throws Exception {
        // Every service call in this test gets this output and exit code 0, stop included.
        FakeCommands.answer("service", "Starting cache", 0);
        AppInfoGroup group = Groups.group("1", "1.0", "cache");
        List<String> lines = new ArrayList<>();

        assertThat(service.start(group, "cache", lines::add, true)).isTrue();
        assertThat(service.stop(group)).isTrue();

        // stop also stops gateway through docker-compose before stopping cache, even though only
        // cache was chosen.
        assertThat(FakeCommands.calls()).containsExactly("service cache start",
                "docker-compose -f " + PersistenceService.getFileName(group) + " --no-ansi stop gateway", "service cache stop");
        // Each output line gets a yyyy-MM-dd HH:mm:ss timestamp before the command's text.
        assertThat(lines).singleElement().asString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Starting cache");
        // The log has two lines because stop's service call answers Starting cache too, but only
        // start's line reached the consumer.
        assertThat(Files.readAllLines(Path.of(PersistenceService.getFileLogs()))).hasSize(2).startsWith(lines.get(0))
                .allMatch(line -> line.endsWith(" Starting cache"));
    }

    @Test
    void eachDebServiceGetsItsOwnServiceCommandAndAFailedOneFails() throws Exception {
        AppInfoGroup group = Groups.group("1", "1.0", "cache");
        // A copy of the fourth component from a fresh group is renamed memo, so the group now has
        // two deb components.
        AppInfo memo = Groups.group("1", "1.0", "cache").getComponents().get(3);
        memo.setService("memo");
        group.getComponents().add(memo);

        assertThat(service.stop(group)).isTrue();
        assertThat(FakeCommands.calls()).hasSize(3).contains("service cache stop", "service memo stop");

        // A non-zero exit code from service makes stop return false.
        FakeCommands.answer("service", "", 1);
        assertThat(service.stop(group)).isFalse();
    }

    @Test
    void startBeginsWithDockerDeleteWithDebAndTheFirstFailureEndsEach() {
        List<String> done = new ArrayList<>();
        // Built outside Spring, so its two collaborators are injected by reflection as fakes that
        // record each call.
        PersistenceService failing = new PersistenceService();
        ReflectionTestUtils.setField(failing, "dockerService", new DockerService() {
            @Override
            public boolean start(AppInfoGroup group, String name, Consumer<String> consumer, boolean isInstall) {
                done.add("docker start");
                return false;
            }

            @Override
            public boolean deleteAll(AppInfoGroup group, Consumer<String> consumer) {
                done.add("docker delete");
                return true;
            }
        });
        ReflectionTestUtils.setField(failing, "debService", new DebService() {
            @Override
            public boolean start(AppInfoGroup group, String name, Consumer<String> consumer, boolean isInstall) {
                done.add("deb start");
                return true;
            }

            @Override
            public boolean deleteAll(AppInfoGroup group, Consumer<String> consumer) {
                done.add("deb delete");
                return false;
            }
        });
        AppInfoGroup group = Groups.group("1", "1.0", "web", "cache");

        // Docker start fails first, so deb start is never reached.
        assertThat(failing.start(group)).isFalse();
        // delete begins with the deb side, which fails, so docker delete never runs. The consumer
        // may be null here.
        assertThat(failing.delete(group, null)).isFalse();
        assertThat(done).containsExactly("docker start", "deb delete");
    }
}
