/*
 * Vaadin page at the root route that lists application version groups from the update server and
 * lets the user choose one, toggle its services, and install, update, roll back or remove it. The
 * constructor loads the remote groups and the single installed group from the repository, then
 * wires the combo box, the filter checkbox and the buttons. Each change of selection rebuilds the
 * panels through initView, createPanelForVersion and doAddComponentVersion, and onSelectUpdate
 * then decides whether Install is enabled. Install and Delete run a ServiceThread that calls the
 * persistence service off the UI thread, pushes results back through ui.access, and finally
 * replaces current.
 */
package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.entitiy.DefaultNotification;
import com.github.appreciated.app.layout.notification.entitiy.Priority;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dependency.HtmlImport;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.polymertemplate.Id;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.templatemodel.TemplateModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.claspina.confirmdialog.ButtonOption;
import org.claspina.confirmdialog.ConfirmDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import retrofit2.Response;

import su.obvaza.installapp.client.api.UpdateInfoApi;
import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.dao.AppInfoGroupRepository;
import su.obvaza.installapp.persistence.DebService;
import su.obvaza.installapp.persistence.DockerService;
import su.obvaza.installapp.persistence.PersistenceService;
import su.obvaza.installapp.persistence.ServiceAction;
import su.obvaza.installapp.tools.VersionUtils;

@Tag("user-form2")
@Route(value = "", layout = MainAppLayout.class)
@HtmlImport("src/user-form2.html")
public class NewView extends PolymerTemplate<TemplateModel> {
    private static final Logger log = LoggerFactory.getLogger(NewView.class);

    /**
     * компоненты, добавленные в панель обычных сервисов для текущей версии
     */
    private List<Component> currentComponents = new ArrayList<>();

    @Id("service-header")
    private FormLayout serviceHeader;

    @Id("data")
    private Div content;

    @Id("dependencies")
    private Div serviceDependencyArea;

    @Id("version")
    private ComboBox<AppInfoGroup> comboBox;

    @Id("install")
    private Button install;

    @Id("del")
    private Button del;

    @Id("installed")
    private Checkbox installed;

    @Id("versionInfo")
    private Div versionInfo;

    /**
     * The installed group: taken from the repository when exactly one is marked installed,
     * replaced by ServiceThread after a successful apply, and set to null by Delete.
     */
    private AppInfoGroup current;

    private PersistenceService persistenceService;

    private DockerService dockerService;

    private DebService debService;

    private AppInfoGroupRepository repository;

    /**
     * Текущая выбранная в ui версия
     */
    private AppInfoGroup selected;

    /**
     * Kept in a field so every NewElementPart receives the same callback and can re-run
     * onSelectUpdate when the user toggles it.
     */
    private final Consumer<EventObject> eventHandler = this::onSelectUpdate;

    /**
     * Baseline of service names marked installed in current; changedSelection compares the
     * on-screen choice against it to decide whether anything changed.
     */
    private Set<String> selectedServices = new HashSet<>();

    @Id("logArea")
    private TextArea logArea;

    @Id("log-update-button")
    private Button logUpdateButton;

    @Id("noserver")
    private Div noserver;

    /**
     * Set to false once the update server cannot be read; onSelectUpdate then keeps Install
     * disabled no matter what is selected.
     */
    private boolean isServerConnect;

    @Id("service-panel")
    private VerticalLayout servicePanel;

    public NewView(@Autowired UpdateInfoApi api, @Autowired AppInfoGroupRepository repository, @Autowired PersistenceService persistenceService, @Autowired DebService debService,
                   @Autowired DockerService dockerService) {
        this.persistenceService = persistenceService;
        this.dockerService = dockerService;
        this.debService = debService;
        this.repository = repository;
        // The template-bound fields are already filled when this body runs, so they can be
        // configured directly.
        noserver.setVisible(false);
        isServerConnect = true;
        install.setEnabled(false);
        // Both the label and the data provider id use the version, so two groups with the same
        // version string count as one item.
        comboBox.setItemLabelGenerator(AppInfoGroup::getVersion);

        serviceDependencyArea.setVisible(false);

        List<AppInfoGroup> appGroups;
        try {
            // On a failed request, or an answer with an error status, the list stays empty and
            // isServerConnect stays false, which keeps the install button disabled for the life of
            // this view.
            Response<List<AppInfoGroup>> response = api.findAll().execute();
            if (!response.isSuccessful()) {
                throw new IOException("Update server answered " + response.code());
            }
            appGroups = response.body();
        } catch (IOException e) {
            appGroups = Collections.emptyList();
            log.error(e.getMessage());
            noserver.setVisible(true);
            this.isServerConnect = false;
        }
        // Only a single installed group is accepted as current; with zero or several, current
        // stays null and the page behaves as a fresh install.
        List<AppInfoGroup> groups = repository.findByInstalled(true);
        this.current = null;
        if (groups.size() == 1) {
            this.current = groups.get(0);
            initSelectedServices();
        }
        if (groups.size() > 1) {
            log.warn("wrong state, too much installed groups:{}", groups.size());
        }
        // Registered before setValue(current) further down, so preselecting the installed group
        // fires this listener and builds the first panel.
        comboBox.addValueChangeListener(event -> {
            selected = comboBox.getValue();
            initView(content, selected, installed.getValue());
            onSelectUpdate(null);

        });
        // Overriding getId makes setValue(current) match the repository object to the server list
        // by version even though they are different instances.
        comboBox.setDataProvider(new ListDataProvider<AppInfoGroup>(appGroups) {
            @Override
            public Object getId(AppInfoGroup item) {
                return item.getVersion();
            }
        });
        install.addClickListener(event -> {
            ConfirmDialog.createQuestion()
                    .withCaption("Внимание")
                    .withMessage("Вы собираетесь принять изменения, продолжить?")
                    .withOkButton(() -> {
                                // Only parts in the main service panel are marked; dependency
                                // parts live in serviceDependencyArea and are skipped.
                                content.getChildren().forEach(component -> {
                                    if (component instanceof NewElementPart) {
                                        ((NewElementPart) component).setInstalledStatus();
                                    }
                                });
                                applyChanges();
                            },
                            ButtonOption.focus(), ButtonOption.caption("Да")
                    )
                    .withCancelButton(ButtonOption.caption("Нет"))
                    .open();
        });
        // Starts a thread with no target group, so the thread only deletes the captured current
        // group. current is passed before it is set to null below; with no installed group the
        // thread just resets the log.
        del.addClickListener(event -> {
            serviceDependencyArea.removeAll();
            callStartThread(UI.getCurrent(), this, null, current);
            // Clearing the combo fires its listener, which sets selected to null and redraws the
            // "nothing selected" placeholder.
            comboBox.setValue(null);
            selectedServices.clear();
            current = null;
            onSelectUpdate(null);
        });
        if (current == null) {
            initView(content, null, false);
        } else {
            comboBox.setValue(current);
        }

        // Redraws the current selection, hiding components whose installed flag is not true when
        // the box is checked.
        installed.addValueChangeListener(event -> {
            initView(content, selected, event.getValue());
            onSelectUpdate(null);
        });
        // The refresh button below reloads the log with the same argument.
        logArea.setValue(persistenceService.getLastLog(50));
        logArea.setReadOnly(true);
        logArea.addValueChangeListener(event -> {
            logArea.focus();
            logUpdateButton.focus();
        });
        logUpdateButton.getElement().setProperty("title", "Получить последние записи из файла логирования");
        logUpdateButton.addClickListener(event -> {
            logArea.setValue(persistenceService.getLastLog(50));
        });

        Tab tabObvazaService = new Tab("Сервисы Obvaza");
        Tab tabSecondaryService = new Tab("Вспомогательные сервисы");
        Tabs tabsService = new Tabs(tabObvazaService, tabSecondaryService);
        serviceHeader.add(tabsService);

        // The first tab starts selected with content visible and the dependency area hidden, which
        // matches the visibility set earlier.
        Map<Tab, Component> tabsToPages = new HashMap<>();
        tabsToPages.put(tabObvazaService, content);
        tabsToPages.put(tabSecondaryService, serviceDependencyArea);

        tabsService.addSelectedChangeListener(event -> {
            // All pages are hidden first, so exactly one stays visible after a switch.
            tabsToPages.forEach((k, v) -> v.setVisible(false));
            Component selectedPage = tabsToPages.get(tabsService.getSelectedTab());
            selectedPage.setVisible(true);
        });
    }


    private void applyChanges() {
        // Install is enabled only when selected is non-null (see onSelectUpdate), so the combo
        // value is expected to be set here.
        AppInfoGroup group = comboBox.getValue();
        for (AppInfo appInfo : group.getComponents()) {
            log.info("{}:{}", appInfo.getTitle(), appInfo.getInstalled());
        }
        // Set before the thread starts, so ServiceThread always takes its branch that removes
        // services no longer required.
        group.setInstalled(true);
        new ServiceThread(UI.getCurrent(), this, group, current).start();
    }

    /**
     * Rebuilds the baseline from current; with current null the baseline stays empty, so any
     * checked service counts as a change.
     */
    protected void initSelectedServices() {
        selectedServices.clear();
        if (this.current != null) {
            current.getComponents().stream()
                    .filter(e -> BooleanUtils.isTrue(e.getInstalled()))
                    .forEach(e -> {
                        selectedServices.add(e.getService());
                    });
        }
    }

    protected void initView(Div parent, AppInfoGroup selected, boolean onlyInstalled) {
        // The array copy is needed because currentComponents is cleared right after.
        parent.remove(currentComponents.toArray(new Component[currentComponents.size()]));
        currentComponents.clear();
        String versionText;
        if (selected != null) {
            createPanelForVersion(parent, selected, onlyInstalled);
            if (this.current != null) {
                if (StringUtils.equals(this.current.getVersion(), selected.getVersion())) {
                    versionText = "Установленнная версия:" + current.getVersion();
                } else if (VersionUtils.compareTo(this.current.getVersion(), selected.getVersion()) > 0) {
                    versionText = "Установленнная версия:" + current.getVersion() + "-> откатить до версии: " + selected.getVersion();
                } else {
                    versionText = "Установленнная версия:" + current.getVersion() + "-> обновить до версии: " + selected.getVersion();
                }
            } else {
                versionText = "Выбрана версия для установки:" + selected.getVersion();
            }
        } else {
            H3 h3 = new H3();
            h3.add(new Label("Ничего не выбрано"));
            parent.add(h3);
            currentComponents.add(h3);
            versionText = "Установленнная версия:-";
        }
        versionInfo.setText(versionText);

    }

    private void createPanelForVersion(Div parent, AppInfoGroup selected, boolean onlyInstalled) {
        // Dependency parts are recreated on every rebuild, so the area is emptied first instead of
        // tracking them in currentComponents.
        serviceDependencyArea.removeAll();

        Set<AppInfo> dependencies = new HashSet<>();

        if (this.current != null) {
            // This writes installed flags from the matching components of current into the
            // selected group, so its checkboxes start from what is really installed. It mutates
            // the group object held by the combo box.
            selected.getComponents().stream().forEach(this::setInstalled);
        }

        // Only components whose system flag is exactly false are shown; null counts as not false.
        // The reversed nullsFirst order puts installed true first, then false, then null.
        for (AppInfo info : selected.getComponents().stream()
                .filter(f -> BooleanUtils.isFalse(f.getSystem()))
                .sorted(Comparator.comparing(
                        AppInfo::getInstalled,
                        Comparator.nullsFirst(Comparator.<Boolean>naturalOrder()))
                        .reversed())
                .collect(Collectors.toList())) {
            // Only dependencies of components marked installed go to the secondary tab; unchecked
            // components contribute none.
            if (!info.getDependencies().isEmpty()) {
                if (BooleanUtils.isTrue(info.getInstalled())) {
                    dependencies.addAll(info.getDependencies());
                }
            }

            doAddComponentVersion(info, parent, selected, onlyInstalled, false);

        }
        List<String> dependencyIds = new ArrayList<>();

        dependencies.stream()
                .distinct()
                .forEach(item -> {
                    // The id list removes duplicates that the Set keeps when two AppInfo objects
                    // with the same id are not equal to each other.
                    if (!dependencyIds.contains(item.getId())) {
                        // Each dependency shown is forced to installed, so it also passes the
                        // onlyInstalled filter in doAddComponentVersion.
                        item.setInstalled(true);
                        doAddComponentVersion(item, serviceDependencyArea, selected, onlyInstalled, true);
                        dependencyIds.add(item.getId());
                    }

                });

    }

    private void doAddComponentVersion(AppInfo info, Div parent, AppInfoGroup selected, boolean onlyInstalled, boolean isDependency) {
        boolean isNew = isNew(info);
        // With onlyInstalled a component shows only when its flag is true; without it every
        // component shows.
        if ((onlyInstalled && BooleanUtils.isTrue(info.getInstalled()))
                || !onlyInstalled) {
            ServiceAction serviceAction = null;
            // DOCKER and DEB map to their services; any other or null type leaves serviceAction
            // null and the component is skipped with an error log.
            if (info.getServiceType() == AppInfo.ServiceTypeEnum.DOCKER) {
                serviceAction = dockerService;
            } else if (info.getServiceType() == AppInfo.ServiceTypeEnum.DEB) {
                serviceAction = debService;
            }
            if (serviceAction != null) {
                NewElementPart part = new NewElementPart(selected, info, isNew, persistenceService,
                        serviceAction,
                        eventHandler, logArea, isDependency
                );
                parent.add(part);
                if (!isDependency) {
                    currentComponents.add(part);
                }
            } else {
                log.error("Сервис {} не создан, т.к. имеет неопределенный тип!", info.getService());
            }
        }
    }

    /**
     * System components are never new. Without an installed group every component is new;
     * otherwise a component is new when current has no component with the same service name. Any
     * exception during the scan leaves the result true.
     */
    private boolean isNew(AppInfo info) {
        boolean result = true;
        if (BooleanUtils.isTrue(info.getSystem()))
            return false;
        if (this.current != null) {
            try {
                result = this.current.getComponents().stream()
                        .noneMatch(t -> t.getService().equals(info.getService()));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private void onSelectUpdate(EventObject event) {
        log.info("event:{}", event);
        boolean needInstall = false;
        // Install is enabled only with a selected version and either a different version than
        // current or a changed service set. Example: current 1.0 with services {a}, selected 1.0,
        // user also checks b; versions match, but the sets differ, so Install is enabled.
        if (isServerConnect) {
            if (this.current == null && this.selected != null) {
                if (changedSelection(this.selected)) {
                    needInstall = true;
                }
            }
            if (this.current != null && this.selected != null) {
                if (!StringUtils.equals(this.current.getVersion(), this.selected.getVersion())) {
                    needInstall = true;
                }
                if (changedSelection(this.selected)) {
                    needInstall = true;
                }
            }
            install.setEnabled(needInstall);
        } else {
            install.setEnabled(false);
        }
    }

    /**
     * @param selected - Текущая выбранная в ui версия
     * @return true, если набор выбранных сервисов отличается от установленного
     */
    private boolean changedSelection(AppInfoGroup selected) {
        // Start from the state shown in each NewElementPart of the main panel, keyed by service
        // name.
        Map<String, Boolean> appInfoGroupChange = new HashMap<>();
        content.getChildren().forEach(component -> {
            if (component instanceof NewElementPart) {
                ImmutablePair<String, Boolean> checkChangeAppInfo = ((NewElementPart) component).checkChangeAppInfo();
                appInfoGroupChange.put(checkChangeAppInfo.getKey(), checkChangeAppInfo.getValue());
            }
        });
        // Services without a visible part (system ones, ones hidden by the filter) fall back to
        // the flag stored in the group.
        for (AppInfo appInfo : selected.getComponents()) {
            if (!appInfoGroupChange.containsKey(appInfo.getService())) {
                appInfoGroupChange.put(appInfo.getService(), appInfo.getInstalled());
            }
        }
        Set<String> nowSelectedServices = appInfoGroupChange.entrySet().stream()
                .filter(e -> BooleanUtils.isTrue(e.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // The symmetric difference is empty only when both sets hold the same names. Example:
        // baseline {a, b}, now {a, c}; the difference {b, c} is not empty, so the result is true.
        return !CollectionUtils.disjunction(selectedServices, nowSelectedServices).isEmpty();
    }

    /**
     * Copies the flag from the first component of current with the same service name; with no
     * match the flag stays as it was, and exceptions are only logged.
     */
    private void setInstalled(AppInfo info) {
        if (this.current != null) {
            try {
                Optional<AppInfo> currentApp = this.current.getComponents().stream()
                        .filter(t->t.getService().equals(info.getService()))
                        .findFirst();
                if (currentApp.isPresent()) {
                    info.setInstalled(currentApp.get().getInstalled());
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    private void callStartThread(UI ui, NewView view, AppInfoGroup appInfoGroup, AppInfoGroup currentAppInfoGroup) {
        new ServiceThread(ui, view, appInfoGroup, currentAppInfoGroup).start();
    }

    /**
     * Runs install and delete work off the request thread. Every change to components goes through
     * ui.access, because the component tree is used from the UI thread.
     */
    private class ServiceThread extends Thread {
        private static final String CONST_ACTION_PROGRESS = "Прогресс";
        private static final String BAD_RESULT_DELETE = "неудачно";
        private static final String GOOD_RESULT_DELETE = "успешно";

        /**
         * Captured by the caller on the UI thread, since UI.getCurrent() gives no UI on this
         * worker thread.
         */
        private final UI ui;
        private final NewView view;
        private final AppInfoGroup group;
        private final AppInfoGroup currentAppInfoGroup;

        public ServiceThread(UI ui, NewView view, AppInfoGroup appInfoGroup, AppInfoGroup currentAppInfoGroup) {
            this.ui = ui;
            this.view = view;
            this.group = appInfoGroup;
            this.currentAppInfoGroup = currentAppInfoGroup;
        }

        @Override
        public void run() {
            // Clears old notifications and replaces the log text, so the status lines below start
            // from a clean area.
            ui.access(() -> {
                GlobalPart.clearNotification();
                view.logArea.setValue("Внесение изменений...");
            });
            // Removal runs only when an installed group exists and differs from the target;
            // reapplying the same group skips straight to the install step.
            if (this.currentAppInfoGroup != null && !this.currentAppInfoGroup.equals(this.group)) {
                ui.access(() -> {
                    log.info("Удаление сервисов");
                    GlobalPart.addNotification(new DefaultNotification("Удаление", "Удаление установленной версии...", Priority.LOW, false));
                });
                // Each status line from the delete is appended to the log area as it arrives,
                // through ui.access.
                boolean deleteResult = persistenceService.delete(currentAppInfoGroup,
                        st -> ui.access(() -> view.logArea.setValue(view.logArea.getValue() + "\n" + st)));
                String messageResult = deleteResult ? GOOD_RESULT_DELETE : BAD_RESULT_DELETE;
                // A successful delete clears every stored group, not only the removed one. It runs
                // here, before the new group is saved, not later in the queued UI command.
                if (deleteResult) {
                    repository.deleteAll();
                }
                ui.access(() -> {
                    GlobalPart.addNotification(new DefaultNotification("Удаление", "Удаление завершено " + messageResult, Priority.LOW, false));
                    if (deleteResult) {
                        // On success the view is redrawn for whatever selected holds when this
                        // command runs; on failure the user is offered a page reload.
                        initView(content, selected, installed.getValue());
                    } else {
                        ConfirmDialog.createQuestion()
                                .withCaption("Внимание")
                                .withMessage("Произошла ошибка при удалении установленных сервисов. Обновить страницу?")
                                .withOkButton(() -> UI.getCurrent().getPage().reload(),
                                        ButtonOption.focus(), ButtonOption.caption("Да")
                                )
                                .withCancelButton(ButtonOption.caption("Нет"))
                                .open();
                    }
                });

            }
            // A null group, as sent by Delete, ends the thread after the removal step.
            if (this.group != null) {
                ui.access(() -> {
                    log.info("Установка выбранной версии");
                    GlobalPart.addNotification(new DefaultNotification(CONST_ACTION_PROGRESS, "Применение изменений...", Priority.LOW, false));
                });
                if (this.group.getInstalled()) {
                    boolean resultUnnecessaryService = persistenceService.stopAndDeleteUnnecessaryContainerByGroup(this.group,
                            st -> ui.access(() -> view.logArea.setValue(view.logArea.getValue() + "\n" + st)));
                    String messageResult = resultUnnecessaryService ? GOOD_RESULT_DELETE : BAD_RESULT_DELETE;
                    ui.access(() -> {
                        GlobalPart.addNotification(new DefaultNotification(CONST_ACTION_PROGRESS, "Удаление нетребуемых установленных сервисов прошло" + messageResult, Priority.LOW, false));
                    });
                }
                // The group is saved through doSaveStrategy before start is called, and start
                // streams its status lines into the log area the same way as delete.
                persistenceService.doSaveStrategy(this.group);
                persistenceService.start(this.group, null, st -> ui.access(() -> {
                            view.logArea.setValue(view.logArea.getValue() + "\n" + st);
                        }),
                        false
                );
                // current must hold the new group before the view is rebuilt, so the version text
                // and the install button compare against what was just applied. Both are changed
                // under the UI lock, as the UI thread reads them.
                ui.access(() -> {
                    current = this.group;
                    initSelectedServices();
                    initView(content, selected, installed.getValue());
                    onSelectUpdate(null);
                });
                // A separate access call queues the final notice after the view rebuild above.
                ui.access(() -> {
                    GlobalPart.addNotification(new DefaultNotification(CONST_ACTION_PROGRESS, "Завершено.", Priority.LOW, false));
                    view.logArea.setValue(view.logArea.getValue() + "\nЗавершено.");
                });
            }
        }
    }
}
