/*
 * Drives the install page through Karibu's mock Vaadin session on top of the shared fake context.
 * Each test opens a fresh layout and view, acts through the view's private fields read by
 * reflection, and then checks the commands recorded by the fakes, the repository and the page
 * text. Work that the view hands to background threads reaches the page only when the test pumps
 * the UI queue, which await does in a polling loop. Several tests tear down and rebuild the
 * session to open the page again in the same JVM.
 */
package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.entitiy.DefaultNotification;
import com.github.appreciated.app.layout.notification.entitiy.Priority;
import com.github.mvysny.kaributesting.v10.MockService;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.di.Lookup;
import com.vaadin.flow.di.LookupInitializer;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.server.ServiceException;
import com.vaadin.flow.server.VaadinServlet;
import com.vaadin.flow.server.VaadinServletContext;
import com.vaadin.flow.server.VaadinServletService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.persistence.PersistenceService;

import static com.github.mvysny.kaributesting.v10.ButtonKt._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The page as a user works it: MainAppLayout with NewView, built by the Spring context, in a
 * browserless Vaadin session.
 */
class NewViewTest extends ContextTest {

    /**
     * Tests expect compose files here named <id>_<version>.yaml, such as 1_1.0.yaml, and
     * FakeCommands.reset wipes this home between tests.
     */
    private static final String HOME = System.getProperty("user.home") + "/installapp/";

    @Autowired
    private ApplicationContext context;

    @Autowired
    private PersistenceService persistenceService;

    /**
     * Rebuilt by open for each test; the helpers below all read this instance.
     */
    private NewView view;

    @BeforeEach
    void startSession() {
        // The servlet is customised so the mock session can start a working Vaadin service.
        MockVaadin.setup(UI::new, new VaadinServlet() {
            @Override
            public void init(ServletConfig config) throws ServletException {
                VaadinServletContext vaadinContext = new VaadinServletContext(config.getServletContext());
                // Registers a Lookup in the servlet context before super.init, so that it is
                // already present when the service is built.
                new LookupInitializer().initialize(vaadinContext, new HashMap<>(), lookup -> vaadinContext.setAttribute(Lookup.class, lookup));
                super.init(config);
            }

            @Override
            protected DeploymentConfiguration createDeploymentConfiguration(Properties parameters) {
                // Set on the parameters before the configuration is created, so the built
                // configuration carries it.
                parameters.setProperty("compatibilityMode", "true");
                return super.createDeploymentConfiguration(parameters);
            }

            @Override
            protected VaadinServletService createServletService(DeploymentConfiguration configuration) throws ServiceException {
                // MockService stands in for the real service so sessions and requests work without
                // a server. This factory returns it directly, so init is called here.
                VaadinServletService service = new MockService(this, configuration);
                service.init();
                return service;
            }
        });
    }

    @AfterEach
    void closeSession() {
        // Clears the current UI and session, so the next test or a rebuilt session starts with no
        // leftover state.
        MockVaadin.tearDown();
    }

    private void open() {
        // The layout's constructor registers its notification holder with GlobalPart and replays
        // the sticky notifications.
        MainAppLayout layout = new MainAppLayout();
        // createBean injects the view's Spring dependencies and returns a new instance on each
        // call.
        view = context.getAutowireCapableBeanFactory().createBean(NewView.class);
        layout.showRouterLayoutContent(view);
        // Attaching to the current mock UI makes the components part of a live UI, so _get and
        // _find can locate them.
        UI.getCurrent().add(layout);
    }

    /**
     * Saves a group as already installed through the program's own save path, before open, so the
     * view starts from an installed version.
     */
    private void installed(String id, String version, String... services) {
        AppInfoGroup group = Groups.group(id, version, services);
        group.setInstalled(true);
        persistenceService.doSaveStrategy(group);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        return (T) ReflectionTestUtils.getField(owner, name);
    }

    private List<NewElementPart> cards(String area) {
        // Only NewElementPart children count; any other component in the area is skipped.
        return this.<Div>field(view, area).getChildren().filter(NewElementPart.class::isInstance)
                .map(NewElementPart.class::cast).collect(Collectors.toList());
    }

    private NewElementPart card(String title) {
        // Matches a card by the text of its title component; orElseThrow fails the test when no
        // card has that title.
        return cards("content").stream().filter(c -> this.<Component>field(c, "title").getElement().getText().equals(title))
                .findFirst().orElseThrow();
    }

    private static String status(NewElementPart card) {
        return NewViewTest.<Label>field(card, "headerLabel").getText();
    }

    private void choose(String version) {
        ComboBox<AppInfoGroup> combo = field(view, "comboBox");
        // Picks from the combo box's own items by version; setValue fires the value-change
        // listeners that a user selection would.
        combo.setValue(versions().stream().filter(g -> g.getVersion().equals(version)).findFirst().orElseThrow());
    }

    private List<AppInfoGroup> versions() {
        // Assumes a ListDataProvider and copies its items into an immutable list.
        return List.copyOf(((ListDataProvider<AppInfoGroup>) this.<ComboBox<AppInfoGroup>>field(view, "comboBox").getDataProvider()).getItems());
    }

    private void tick(String title, boolean value) {
        // Setting the value runs the checkbox's value-change listeners.
        this.<HasValue<?, Boolean>>field(card(title), "installed").setValue(value);
    }

    private static void confirm(Button button) {
        _click(button);
        // Then clicks the confirmation dialog's "Да" button; _get fails unless exactly one such
        // button exists.
        _click(_get(Button.class, spec -> spec.withCaption("Да")));
    }

    private void apply() throws InterruptedException {
        // Fails with a clear assertion when there is nothing to apply, instead of clicking a
        // disabled button.
        assertThat(this.<Button>field(view, "install").isEnabled()).isTrue();
        confirm(field(view, "install"));
        // The background run ends the log area with "Завершено." when it is done.
        await(() -> logArea().endsWith("Завершено."));
    }

    private String logArea() {
        return this.<TextArea>field(view, "logArea").getValue();
    }

    private String versionInfo() {
        return this.<Div>field(view, "versionInfo").getText();
    }

    private static List<String> notifications() {
        // The round trip processes pending UI changes, so newly added notifications are listed.
        MockVaadin.INSTANCE.clientRoundtrip();
        return NotificationsKt.getNotifications().stream().map(NotificationsKt::getText).collect(Collectors.toList());
    }

    /** Runs what the worker threads hand to the page until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms between tries, about 10 seconds in all, running
        // queued UI access tasks after each sleep; the final assert reports a timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            MockVaadin.INSTANCE.runUIQueue(false);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void startShowsNothingSelectedWithTabsAndLog() {
        open();
        // The tabs sit inside the first child of serviceHeader.
        assertThat(_get(this.<Component>field(view, "serviceHeader").getChildren().findFirst().orElseThrow(), Tabs.class).getChildren())
                .extracting(tab -> ((Tab) tab).getLabel()).containsExactly("Сервисы Obvaza", "Вспомогательные сервисы");
        // "-" stands for no installed version.
        assertThat(versionInfo()).isEqualTo("Установленнная версия:-");
        assertThat(logArea()).isEqualTo("Файл с логами не найден");
        assertThat(cards("content")).isEmpty();
    }

    @Test
    void versionsComeFromTheUpdateServer() {
        open();
        assertThat(versions()).extracting(AppInfoGroup::getVersion).containsExactly("1.0", "2.0");
        assertThat(this.<Div>field(view, "noserver").isVisible()).isFalse();
        assertThat(this.<Button>field(view, "install").isEnabled()).isFalse();
    }

    @Test
    void withoutUpdateServerTheMessageShowsAndInstallStaysDisabled() {
        // A null list makes the fake update server drop the connection.
        served = null;
        open();
        assertThat(versions()).isEmpty();
        assertThat(this.<Div>field(view, "noserver").isVisible()).isTrue();
        assertThat(this.<Button>field(view, "install").isEnabled()).isFalse();

        // An empty list makes it answer with status 500; the session is rebuilt so that the view
        // fetches again.
        served = List.of();
        MockVaadin.tearDown();
        startSession();
        open();
        assertThat(versions()).isEmpty();
        assertThat(this.<Div>field(view, "noserver").isVisible()).isTrue();
    }

    @Test
    void stickyNotificationsStayInTheirSession() {
        open();
        // Passed as sticky, so GlobalPart keeps it for replay.
        GlobalPart.addNotification(new DefaultNotification("Внимание", "Сообщение", Priority.LOW, true));
        assertThat(GlobalPart.getStickyNotifications()).hasSize(1);

        MockVaadin.tearDown();
        startSession();
        open();
        // A rebuilt session starts with no sticky notifications, so they do not carry over between
        // sessions.
        assertThat(GlobalPart.getStickyNotifications()).isEmpty();
    }

    @Test
    void choosingAVersionShowsItsServicesAndTheDependenciesOfTheTickedOnes() {
        // Only web is ticked in the served version.
        served = List.of(Groups.json("1", "1.0", "web"));
        open();
        choose("1.0");
        assertThat(versionInfo()).isEqualTo("Выбрана версия для установки:1.0");
        assertThat(cards("content")).extracting(c -> this.<Component>field(c, "title").getElement().getText())
                .containsExactly("Web", "Reports", "Cache");
        NewElementPart web = card("Web");
        // No display style means the badge is not hidden with display:none.
        assertThat(this.<Div>field(web, "newBadge").getStyle().get("display")).isNull();
        assertThat(_get(this.<Div>field(web, "propData"), TextField.class).getValue()).isEqualTo("8081");
        // Cache's port has only a default, so PropertyPart leaves the field empty and shows 1 as
        // the placeholder.
        assertThat(_get(this.<Div>field(card("Cache"), "propData"), TextField.class).getPlaceholder()).isEqualTo("1");
        assertThat(this.<Button>field(card("Reports"), "collapsible").isVisible()).isFalse();
        // db, web's dependency, appears as a separate card in the dependency area and is flagged
        // as a dependency.
        assertThat(cards("serviceDependencyArea")).hasSize(1);
        assertThat(this.<Boolean>field(cards("serviceDependencyArea").get(0), "isDependency")).isTrue();

        // The view-level checkbox narrows the list to ticked services only.
        this.<Checkbox>field(view, "installed").setValue(true);
        assertThat(cards("content")).containsExactly(card("Web"));
    }

    @Test
    void installRunsTheServicesAndStoresTheVersion() throws Exception {
        open();
        choose("1.0");
        tick("Web", true);
        tick("Cache", true);
        apply();

        List<String> calls = FakeCommands.actions();
        // The first action is a single docker-compose up, using the compose file named by id and
        // version.
        assertThat(calls.get(0)).startsWith("docker-compose -f " + HOME + "1_1.0.yaml --no-ansi up -d ");
        assertThat(calls.get(0).split(" ")).hasSize(9).contains("gateway", "web", "db");
        // The deb service is installed by apt, pinned to its version as cache=1.6, after an apt
        // update.
        assertThat(calls.subList(1, 3)).containsExactly("apt update", "apt install -q -y cache=1.6");
        // The rendered file has web_port's value 8081 and cache's default 1 filled in, and it has
        // no reports service.
        assertThat(Files.readString(Path.of(HOME + "1_1.0.yaml"))).contains("PORT: '8081'", "CACHE: '1'").doesNotContain("reports");
        assertThat(repository.findByInstalled(true)).extracting(AppInfoGroup::getVersion).containsExactly("1.0");
        assertThat(versionInfo()).isEqualTo("Установленнная версия:1.0");
        assertThat(this.<Button>field(view, "install").isEnabled()).isFalse();
        assertThat(notifications()).contains("Прогресс: Применение изменений...", "Прогресс: Завершено.");
    }

    @Test
    void changedSelectionRemovesWhatIsNoLongerWanted() throws Exception {
        // Starts with web and cache installed: web's container is running and dpkg-query reports
        // cache as installed, so both count as present.
        installed("1", "1.0", "web", "cache");
        FakeCommands.running("web", "gateway", "db");
        FakeCommands.answer("dpkg-query", "'install ok installed\n'", 0);
        open();
        tick("Web", false);
        tick("Cache", false);
        apply();

        assertThat(FakeCommands.actions()).contains("docker-compose -f " + HOME + "1_1.0.yaml --no-ansi rm -s -f -v web", "apt remove -y cache");
        // After the run the stored version has no ticked non-system service left.
        assertThat(repository.findByInstalled(true).get(0).getComponents()).filteredOn(c -> c.getInstalled() && !c.getSystem()).isEmpty();
    }

    @Test
    void anotherVersionReplacesTheInstalledOne() throws Exception {
        installed("2", "2.0", "cache");
        open();
        choose("1.0");
        // Choosing 1.0 while 2.0 is installed is shown as a rollback.
        assertThat(versionInfo()).isEqualTo("Установленнная версия:2.0-> откатить до версии: 1.0");
        choose("2.0");
        choose("1.0");
        confirm(field(view, "install"));
        // The page stays locked until the new version is stored, so what the thread queued runs after that.
        for (int i = 0; i < 200 && repository.findByInstalled(true).stream().noneMatch(g -> g.getVersion().equals("1.0")); i++) {
            Thread.sleep(50);
        }
        await(() -> logArea().endsWith("Завершено."));

        List<String> calls = FakeCommands.actions();
        int down = calls.indexOf("docker-compose -f " + HOME + "2_2.0.yaml --no-ansi down -v");
        // cache, which only 2.0 had, is removed first; 2.0 then goes down, and only after that
        // does 1.0 come up.
        assertThat(calls.indexOf("apt remove -y cache")).isZero();
        assertThat(down).isPositive();
        assertThat(calls.subList(down, calls.size())).anyMatch(c -> c.startsWith("docker-compose -f " + HOME + "1_1.0.yaml --no-ansi up -d"));
        // Only the new version's record remains, and the old compose file is deleted.
        assertThat(repository.findAll()).extracting(AppInfoGroup::getVersion).containsExactly("1.0");
        assertThat(Path.of(HOME + "2_2.0.yaml")).doesNotExist();
    }

    @Test
    void deleteRemovesTheInstalledVersion() throws Exception {
        installed("1", "1.0", "web", "cache");
        open();
        _click(this.<Button>field(view, "del"));
        // Delete runs without a confirmation dialog; the test waits until the repository is empty.
        await(() -> repository.count() == 0);

        // containsExactly also fixes the order: apt remove first, then compose down, which takes
        // web with it.
        assertThat(FakeCommands.actions()).containsExactly("apt remove -y cache", "docker-compose -f " + HOME + "1_1.0.yaml --no-ansi down -v");
        assertThat(Path.of(HOME + "1_1.0.yaml")).doesNotExist();
        assertThat(versionInfo()).isEqualTo("Установленнная версия:-");
        assertThat(notifications()).contains("Удаление: Удаление завершено успешно");
    }

    @Test
    void afterRestartTheInstalledVersionIsPreselectedWithItsStatus() throws Exception {
        installed("1", "1.0", "web", "cache");
        FakeCommands.running("web");
        FakeCommands.answer("dpkg-query", "'install ok installed\n'", 0);
        // The installed version is preselected on open, with each card's status read from the
        // fakes.
        open();

        assertThat(this.<ComboBox<AppInfoGroup>>field(view, "comboBox").getValue().getVersion()).isEqualTo("1.0");
        assertThat(versionInfo()).isEqualTo("Установленнная версия:1.0");
        assertThat(this.<Checkbox>field(card("Web"), "installed").getValue()).isTrue();
        assertThat(status(card("Web"))).isEqualTo("Сервис включен");
        // dpkg-query reports cache as installed, but its NETWORK check targets port 1, where
        // nothing listens, so it shows as off.
        assertThat(status(card("Cache"))).isEqualTo("Сервис выключен");
        assertThat(status(card("Reports"))).isEqualTo("Сервис не установлен");
        // Reports is not ticked, so it shows as not installed and its work panel stays hidden.
        assertThat(this.<Div>field(card("Reports"), "workpanel").isVisible()).isFalse();

        // With the engine unreachable, the state of Docker services cannot be read after the page
        // is opened again.
        FakeCommands.engineDown();
        MockVaadin.tearDown();
        startSession();
        open();
        assertThat(status(card("Web"))).isEqualTo("Состояние сервиса неизвестно");
    }

    @Test
    void powerButtonStopsAndStartsAService() throws Exception {
        installed("1", "1.0", "web");
        FakeCommands.running("web");
        open();
        // The first press stops the running web container.
        confirm(field(card("Web"), "buttonService"));
        await(() -> status(card("Web")).equals("Сервис выключен"));
        // With no containers listed any more, the next press starts web again.
        FakeCommands.running();
        confirm(field(card("Web"), "buttonService"));
        await(() -> status(card("Web")).equals("Сервис включен"));

        assertThat(FakeCommands.actions()).containsExactly(
                "docker-compose -f " + HOME + "1_1.0.yaml --no-ansi stop web",
                "docker-compose -f " + HOME + "1_1.0.yaml --no-ansi up -d web");
        assertThat(notifications()).contains("Работа с сервисом: Сервис web выключен успешно", "Работа с сервисом: Сервис web включен успешно");

        // The output given to the fake docker-compose is expected to show up in the log area after
        // the dialog is confirmed.
        FakeCommands.answer("docker-compose", "Stopping installapp_web_1 ... done", 0);
        _click(this.<Button>field(card("Web"), "buttonService"));
        this.<Checkbox>field(view, "installed").setValue(true);
        _click(_get(Button.class, spec -> spec.withCaption("Да")));
        await(() -> logArea().contains("Stopping installapp_web_1 ... done"));
    }

    @Test
    void logButtonShowsTheLastLinesOfTheService() throws Exception {
        installed("1", "1.0", "web");
        FakeCommands.running("web");
        // The fake docker prints two lines, and each is shown as its own paragraph.
        FakeCommands.answer("docker", "started\nready\n", 0);
        open();
        _click(this.<Button>field(card("Web"), "buttonLogService"));

        assertThat(_find(Paragraph.class)).extracting(Paragraph::getText).containsExactly("started", "ready");
        // The container name /installapp_web_1 is the one the fake engine lists for web.
        assertThat(FakeCommands.actions()).containsExactly("docker logs --tail 500 /installapp_web_1");
    }

    @Test
    void commonLogButtonShowsTheLastFiftyLines() throws Exception {
        open();
        Files.createDirectories(Path.of(HOME));
        Files.write(Path.of(PersistenceService.getFileLogs()), IntStream.rangeClosed(1, 60).mapToObj(i -> "line " + i).collect(Collectors.toList()));
        _click(this.<Button>field(view, "logUpdateButton"));
        assertThat(logArea().split("\n")).hasSize(50).startsWith("line 11").endsWith("line 60");
    }
}
