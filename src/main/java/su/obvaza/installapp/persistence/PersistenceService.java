/*
 * Turns a group's compose text into a YAML file under the user's home folder, and sends start,
 * stop and delete actions to the Docker and deb handlers. processMeta fills {key} placeholders
 * from component properties. modifyContent then parses the YAML and keeps only installed Docker
 * services plus their transitive depends_on and reverse.depends targets, and saveOnFS writes the
 * result. The start, stop and delete methods run the Docker and deb stages in a fixed order and
 * return false at the first stage that fails. The static helpers run command lines through
 * ProcessExecutor, send each output line with a timestamp to an optional consumer, and append it
 * to common.log, which getLastLog tails.
 */
package su.obvaza.installapp.persistence;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.zeroturnaround.exec.ProcessExecutor;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.client.model.AppInfoProperty;
import su.obvaza.installapp.dao.util.UpdateGroupHelper;
import su.obvaza.installapp.tools.AppGroupValidator;

import static su.obvaza.installapp.persistence.ServiceConstants.FOLDER_NAME;
import static su.obvaza.installapp.persistence.ServiceConstants.RESOURCE_SANITY_SCRIPT_FOLDER_NAME;

/**
 * Объект отвечает за запись на ФС (сохранение)
 */
public class PersistenceService {

    /**
     * Host written into a reverse-dependent service's environment in place of each dependency that
     * will not be started.
     */
    private static final String DEFAULT_HOST_FOR_NOT_RESOLVED_SERVICE = "127.0.0.1";
    private static final String ENVIRONMENT = "environment";
    private static final String SERVICES = "services";
    private static final String DEPENDS_ON = "depends_on";
    /**
     * Label holding one service name; modifyContent adds that service to the selection and prunes
     * its depends_on to the selected services.
     */
    private static final String REVERSE_DEPENDS = "reverse.depends";
    /**
     * Label holding a comma-separated list of depends_on entries that collectDepends drops unless
     * they are already selected; entries are split without trimming, so they must be written
     * without spaces.
     */
    private static final String OPTIONAL_DEPENDS = "optional.depends";
    private static final String LABELS = "labels";

    private static final Logger log = LoggerFactory.getLogger(PersistenceService.class);

    /**
     * Timestamp prefix for every process output line sent to the consumer and to common.log.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Command tokens looked up in executeForComponents: "service" switches DEB to one run per
     * service, "apt" lets names carry "=version".
     */
    private static final String CMD_SERVICE = "service";
    private static final String CMD_APT = "apt";

    @Autowired
    private DebService debService;

    @Autowired
    private DockerService dockerService;

    @Autowired
    private UpdateGroupHelper updateGroupHelper;

    /**
     * Сохраняем группу на ФС
     */
    public boolean saveOnFS(AppInfoGroup info) {
        // The empty set receives the selected service names, which this overload discards.
        return saveOnFS(info, new HashSet<>());
    }

    /**
     * The group is always saved through updateGroupHelper, but the compose file is written only
     * when AppGroupValidator reports a Docker component, so deb-only groups get no file.
     */
    public void doSaveStrategy(AppInfoGroup group) {

        updateGroupHelper.saveGroup(group);
        // проверка, указывается ли услуга типа Docker;
        Optional<AppInfo> isDockerTypeItem =
            AppGroupValidator.isComponentTypeContains(group, AppInfo.ServiceTypeEnum.DOCKER);
        if (isDockerTypeItem.isPresent()) {
            //go to persistence
            saveOnFS(group); // сохранение на ФС
        }

    }

    /**
     * Writes to the path from getFileName and overwrites any earlier file; an IOException is
     * logged and gives false, but Assert failures from processMeta propagate as
     * IllegalArgumentException. discoveredServices is filled with the services kept in the file.
     */
    public boolean saveOnFS (AppInfoGroup info, Set<String> discoveredServices ) {
        try {
            FileUtils.writeStringToFile(FileUtils.getFile(getFileName(info)),
                processMeta(info, discoveredServices), "UTF-8");
            log.info("saved file on fs");
            return true;
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    protected String processMeta(AppInfoGroup infoGroup) {
        return processMeta(infoGroup, new HashSet<>());
    }

    /**
     * Заменяет зависимые поля в файле
     */
    protected String processMeta(AppInfoGroup infoGroup, Set<String> discoveredServices) {

        String meta = infoGroup.getComposeRaw();
        // The compose text is required; a group without it fails here before any substitution.
        Assert.notNull(meta, "Meta must be not null");

        for (AppInfo info : infoGroup.getComponents()) {
            if (info.getProperties() != null) {
                for (AppInfoProperty property : info.getProperties()) {
                    String key = property.getKey();
                    // A null value falls back to the default value, but an empty string is kept as
                    // it is; when both are null the Assert below throws.
                    String value = StringUtils.defaultString(property.getValue(), property.getDefaultValue());
                    Assert.notNull(value, "Value for key:" + key + " must be set." + " service:" + info.getService());
                    // The key is spliced into a regex, and the value is quoted so that a dollar sign
                    // or backslash in it is inserted as it is. Example: key port with value 8080
                    // turns {port} into 8080.
                    meta = meta.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
                }
            }
        }
        // Any "{" left fails the whole save, including braces that are not placeholders, such as a
        // flow-style map in the compose text or a brace inside a property value.
        Assert.doesNotContain(meta, "{", "Not all properties in meta processed");
        meta = modifyContent(meta, infoGroup, discoveredServices);

        return meta;
    }

    // трансформация содержимого документа
    public static String modifyContent(String meta, AppInfoGroup infoGroup,
                                       Set<String> discoveredServices) {
        // нормализация полученной группы
        DumperOptions options = new DumperOptions();
        // Block style makes the dumped YAML use indentation rather than braces for maps.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);
        Yaml loader = new Yaml(new SafeConstructor(new LoaderOptions()));
        // SafeConstructor builds only plain maps, lists and scalars. The document must be a
        // mapping with a services mapping, or the services lookup below throws.
        Map<String, Object> obj = loader.load(meta);

        // Seeds of the selection: Docker components whose installed flag is true; a null flag
        // counts as not installed.
        Set<String> dockerServices = infoGroup.getComponents()
            .stream()
            .filter(e -> BooleanUtils.isTrue(e.getInstalled())
                && e.getServiceType() == AppInfo.ServiceTypeEnum.DOCKER)
            .map(AppInfo::getService)
            .collect(Collectors.toSet());

        log.info("services={}", dockerServices);
        // Used only for logging; the selection below is built from dockerServices alone.
        Set<String> allServices = getMap(obj, SERVICES).keySet();
        log.info("allServices={}", allServices);

        Set<String> servicesToStart = new HashSet<>();
        // Each seed is added and then expanded depth-first through depends_on; collectDepends also
        // edits the depends_on lists inside obj.
        for (String service : dockerServices) {
            servicesToStart.add(service);
            collectDepends(obj, service, servicesToStart);
        }

        // Reverse targets are gathered separately and merged after the loop, because adding to
        // servicesToStart while iterating it would throw ConcurrentModificationException.
        Set<String> additional = new HashSet<>();
        // Example: api is selected with label reverse.depends: gateway, and gateway has depends_on
        // [api, cache] with cache not selected; gateway is added, its depends_on becomes [api],
        // and its environment gets cache: 127.0.0.1.
        for (String service : servicesToStart) {
            Map<String, Object> oneService = getServiceContent(obj, service);

            // labels must be a map for the lookup; in list form the label is ignored.
            if (oneService.containsKey(LABELS) && oneService.get(LABELS) instanceof Map && getMap(oneService, LABELS).containsKey(REVERSE_DEPENDS)) {
                // Only one name is taken here, and it is not split on commas as optional.depends
                // is.
                String reverse = getMap(oneService, LABELS).get(REVERSE_DEPENDS).toString();
                log.info("reverse={}", reverse);
                additional.add(reverse);
                // The named service must exist under services, and its depends_on must be a list.
                Map<String, Object> reverseService = getServiceContent(obj, reverse);
                if (reverseService.containsKey(DEPENDS_ON)) {
                    List<String> dependencies = (List) reverseService.get(DEPENDS_ON);
                    List<String> forRemove = new ArrayList<>();
                    for (String sub : dependencies) {
                        log.info("work with depends:{} for service:{}", sub, reverse);
                        if (!servicesToStart.contains(sub)) {
                            if (dependencies.contains(sub)) {
                                forRemove.add(sub);
                                // If environment is present it must be a map, because getMap casts
                                // it.
                                if (!reverseService.containsKey(ENVIRONMENT)) {
                                    reverseService.put(ENVIRONMENT, new HashMap<String, String>());
                                }
                                getMap(reverseService, ENVIRONMENT).put(sub, DEFAULT_HOST_FOR_NOT_RESOLVED_SERVICE);
                            }
                        }
                    }
                    // Removal waits until the loop ends so that the list being iterated is not
                    // changed during iteration.
                    dependencies.removeAll(forRemove);
                }

            }

        }
        servicesToStart.addAll(additional);

        // Mutates the parsed document so the dumped YAML holds only the selected services.
        getMap(obj, SERVICES).entrySet().removeIf(entry -> !servicesToStart.contains(entry.getKey()));
        log.info("servicesToStart={}", servicesToStart);

        StringWriter writer = new StringWriter();
        yaml.dump(obj, writer);
        // The caller's set is extended with the final selection, reverse targets included.
        discoveredServices.addAll(servicesToStart);
        return writer.toString();
    }

    /**
     * Unchecked cast: it returns null when the key is absent and throws ClassCastException when
     * the value is not a map.
     */
    protected static Map<String,Object> getMap(Map<String, Object> obj, String key) {
        return (Map<String,Object>)obj.get(key);
    }

    /**
     * Returns null when the service is not listed under services; callers then fail on
     * containsKey.
     */
    protected static Map<String,Object> getServiceContent(Map<String, Object> obj, String service) {
        return (Map<String,Object>)getMap(obj, SERVICES).get(service);
    }

    /**
     * Depth-first walk that adds a service before recursing, so a dependency cycle stops at the
     * already added service. Example: a has depends_on [b, c] and optional.depends c, with c not
     * selected yet; c is removed from a's list and only b is added and expanded. Whether an
     * optional entry survives depends on what was selected before this service was visited.
     */
    protected static void collectDepends(Map<String, Object> obj, String service, Set<String> servicesToStart) {
        Map<String,Object> oneService = getServiceContent(obj, service);
        if (oneService.containsKey(DEPENDS_ON)) {
            // Получение не нужных зависимостей
            List<String> optional = new ArrayList<>();
            if (oneService.get(LABELS) instanceof Map && ((Map)oneService.get(LABELS)).containsKey(OPTIONAL_DEPENDS)) {
                optional.addAll(Arrays.asList(((Map)oneService.get(LABELS)).
                    get(OPTIONAL_DEPENDS).toString().split(","))
                    .stream()
                    .filter(e -> !servicesToStart.contains(e))
                    .collect(Collectors.toList()));
            }

            log.info("skip services:{} it marked as optional", optional);

            ((List)oneService.get(DEPENDS_ON)).removeAll(optional);
            log.info("service {}  content:{}", service, oneService);
            for (String sub : ((List<String>)oneService.get(DEPENDS_ON))) {
                log.info("dependency:{}", sub);
                if (!servicesToStart.contains(sub)) {
                    servicesToStart.add(sub);
                    collectDepends(obj, sub, servicesToStart);
                }
            }
        }
    }

    /**
     * Example: id 5 and version 2 give <home>/installapp/5_2.yaml.
     */
    public static String getFileName(AppInfoGroup info) {
        String userDirectory = System.getProperty("user.home") + "/";
        return userDirectory + FOLDER_NAME + "/" + info.getId() + "_" + info.getVersion() + ".yaml";
    }

    /**
     * Shared file appended by MyLogOutputStream and read back by getLastLog.
     */
    public static String getFileLogs() {
        String userDirectory = System.getProperty("user.home") + "/";
        return userDirectory + FOLDER_NAME + "/" + "common.log";
    }

    /**
     * Ends with a slash, so callers can append a file name directly.
     */
    public static String getSanityScriptDirectory() {
        return new StringBuilder(System.getProperty("user.home"))
            .append("/")
            .append(FOLDER_NAME)
            .append("/")
            .append(RESOURCE_SANITY_SCRIPT_FOLDER_NAME)
            .append("/").toString();
    }

    /**
     * Удаляет файл на FS
     */
    public boolean deleteFromFS(AppInfoGroup info) {
        // deleteQuietly returns false instead of throwing when the file is missing or cannot be
        // removed.
        boolean result = FileUtils.deleteQuietly(FileUtils.getFile(getFileName(info)));
        log.info("deleted file from fs, result={}", result);
        return result;
    }

    // поднятие сервисов
    public boolean start(AppInfoGroup infoGroup) {
        // A null service means all components, with no consumer and not in install mode.
        return start(infoGroup, null, null, false);
    }

    // остановка сервисов
    public boolean stop(AppInfoGroup infoGroup) {
        return stop(infoGroup, null, null);
    }

    /**
     * Принцип действий - вернет ложное значение если дейсвие прервано неудачей, а закончившись
     * удачно возвращает истину
     */
    // запускаются сервисы, которые эксплуатируют как deb пакетами, так и docker
    public boolean start(AppInfoGroup infoGroup, String service, Consumer<String> consumer,
                         boolean isInstall) {

        boolean result = false;

        AppInfo.ServiceTypeEnum serviceType = null;
        // If the name matches no component, serviceType stays null, neither stage runs, and the
        // method returns false.
        if (StringUtils.isNotEmpty(service)) {
            // получение данных по запускаемому сервису
            Optional<AppInfo> type = infoGroup.getComponents().stream()
                .filter(e -> e.getService().equals(service)).findFirst();
            if (type.isPresent()) {
                serviceType = type.get().getServiceType();
            }
        }

        // попытка поднять сервисы при помощи docker
        Optional<AppInfo> isDockerTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DOCKER);
        // The Docker stage runs first, and the deb stage runs only if Docker succeeded or was
        // skipped.
        if ((StringUtils.isEmpty(service)
            || serviceType == AppInfo.ServiceTypeEnum.DOCKER)
            && isDockerTypeItem.isPresent()) {
            result = dockerService.start(infoGroup, service, consumer, isInstall);
            if (!result) {
                log.info("The start of services from the machine failed at the stage of launching docker services");
                return false;
            }
        }

        // попытка поднять сервисы через deb пакеты
        Optional<AppInfo> isDebTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DEB);
        if ((StringUtils.isEmpty(service)
            || serviceType == AppInfo.ServiceTypeEnum.DEB)
            && isDebTypeItem.isPresent()) {
            result = debService.start(infoGroup, service, consumer, isInstall);
            if (!result) {
                log.info("The start of services from the machine failed at the stage of launching services distributed by deb packages");
                return false;
            }
        }

        // Returns the result of the last stage that ran, or false when the group has neither
        // Docker nor deb components.
        return result;
    }

    /**
     * Останавливает сервисы
     */
    public boolean stop(AppInfoGroup infoGroup, String service, Consumer<String> consumer) {

        // Same dispatch as start: Docker before deb, an unknown service name runs nothing, and
        // false is returned when no stage runs.
        boolean result = false;

        AppInfo.ServiceTypeEnum serviceType = null;
        if (StringUtils.isNotEmpty(service)) {
            Optional<AppInfo> info = infoGroup.getComponents().stream()
                .filter(e -> e.getService().equals(service)).findFirst();
            if (info.isPresent()) {
                serviceType = info.get().getServiceType();
            }
        }

        // docker
        Optional<AppInfo> isDockerTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DOCKER);
        if ((StringUtils.isEmpty(service)
            || serviceType == AppInfo.ServiceTypeEnum.DOCKER)
            && isDockerTypeItem.isPresent()) {
            result = dockerService.stop(infoGroup, service, consumer);
            if (!result) {
                log.info("Stopping services from the machine failed at the stage of stopping docker services");
                return false;
            }
        }

        // deb
        Optional<AppInfo> isDebTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DEB);
        if ((StringUtils.isEmpty(service)
            || serviceType == AppInfo.ServiceTypeEnum.DEB)
            && isDebTypeItem.isPresent()) {
            result = debService.stop(infoGroup, service, consumer);
            if (!result) {
                log.info("Stopping services from the machine failed at the stage of stopping deb-services");
                return false;
            }
        }

        return result;
    }

    /**
     * Удаляет все сервисы группы
     */
    public boolean delete(AppInfoGroup infoGroup, Consumer<String> consumer) {

        // Starts at true, so a group with neither type reports success, unlike start and stop; deb
        // packages are removed before Docker services.
        boolean result = true;

        // deb
        Optional<AppInfo> isDebTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DEB);
        if (isDebTypeItem.isPresent()) {
            result = debService.deleteAll(infoGroup, consumer);
            if (!result) {
                log.info("Removing all services from the machine failed at the stage of removing services installed by deb packages");
                return false;
            }
        }

        // docker
        Optional<AppInfo> isDockerTypeItem =
            AppGroupValidator.isComponentTypeContains(infoGroup, AppInfo.ServiceTypeEnum.DOCKER);
        if (isDockerTypeItem.isPresent()) {
            result = dockerService.deleteAll(infoGroup, consumer);
            if (!result) {
                log.info("Removing all services from the machine failed at the stage of removing docker services");
                return false;
            }
        }

        return result;
    }

    /**
     * Универсальный вариант исполнения команд - для DEB пакетов с командой service она
     * исполняется для каждого сервиса отдельно, иначе список сервисов добавляется в конец
     * команды и она исполняется один раз
     */
    public static boolean executeForComponents(AppInfo.ServiceTypeEnum serviceType, AppInfoGroup infoGroup,
                                               List<String> commandLine, Consumer<String> consumer,
                                               boolean checkService, boolean serviceDeb, ServiceCmdCommand debCommand,
                                               boolean isSetVersion) {

        boolean result = true;
        Set<String> discoveredService = new HashSet<>();
        switch (serviceType) {
            case DEB:
                discoveredService = infoGroup.getComponents().stream().filter(e -> BooleanUtils.isTrue(e.getInstalled())
                    && e.getServiceType() == AppInfo.ServiceTypeEnum.DEB)
                    .map(AppInfo::getService)
                    .collect(Collectors.toSet());
                // With the "service" token, each installed deb service runs on its own copy of
                // commandLine, for example service nginx start, and the loop stops at the first
                // failure.
                if (CollectionUtils.isNotEmpty(discoveredService) && commandLine.contains(CMD_SERVICE)) {
                    // работа с командой на запуск через деб пакеты
                    for (String service : discoveredService) {
                        result = executeForService(service, new ArrayList<>(commandLine), consumer, serviceDeb, debCommand);
                        if (!result) {
                            return result;
                        }
                    }
                    return result;
                }
                break;

            case DOCKER:
                //docker + конкретная docker служба (transform, not start)
                modifyContent(infoGroup.getComposeRaw(), infoGroup, discoveredService);

                break;

            default:
                log.info("executeForComponents get unexpected parameter service type");
        }

        // Names are appended to the caller's commandLine only when checkService is set; with
        // isSetVersion and an apt command, a deb name gets its version, e.g. nginx with version
        // 1.18 becomes nginx=1.18.
        for (String serviceName : discoveredService) {
            if (isSetVersion && commandLine.contains(CMD_APT)) {
                String checkServiceName = serviceName;
                Optional<AppInfo> debComponent = infoGroup.getComponents()
                    .stream()
                    .filter(deb -> deb.getServiceType() == AppInfo.ServiceTypeEnum.DEB
                        && deb.getService()
                        .equals(checkServiceName))
                    .findFirst();
                if (debComponent.isPresent()) {
                    serviceName += "=" + debComponent.get().getVersion();
                }
            }
            if (checkService) {
                commandLine.add(serviceName);
            }
        }

        // All names run in one command; with nothing discovered, no process starts and the method
        // returns true.
        if (CollectionUtils.isNotEmpty(discoveredService)) {
            result = executeCmdLine(commandLine, consumer);
        } else {
            log.info("No service for work");
        }
        return result;
    }

    // метод для удаления неиспользуемых сервисов
    public boolean stopAndDeleteUnnecessaryContainerByGroup(AppInfoGroup infoGroup, Consumer<String> consumer) {

        boolean result = true;

        Set<String> unnecessaryDockerService = new HashSet<>();
        Set<String> unnecessaryDebPackageService = new HashSet<>();

        // Components whose installed flag is null or false are collected for removal by type;
        // others are skipped.
        for (AppInfo ai : infoGroup.getComponents()) {
            if (!Objects.isNull(ai.getInstalled())
                && ai.getInstalled()) {
                continue;
            }
            switch (ai.getServiceType()) {
                case DOCKER:
                    unnecessaryDockerService.add(ai.getService());
                    break;

                case DEB:
                    unnecessaryDebPackageService.add(ai.getService());
                    break;

                default:
                    break;
            }
        }

        // удаление неиспользуемых docker сервисов
        result = dockerService
            .delete(unnecessaryDockerService, infoGroup, consumer);
        if (!result) {
            log.info("The removal of services failed at the stage of removing docker components");
            return result;
        }

        // The deb handler is given a null group and works only from the service names.
        result = debService.delete(unnecessaryDebPackageService, null, consumer);
        if (!result) {
            log.info("Removing services failed at the stage of removing deb components");
        }

        return result;
    }

    // выполнение
    public static boolean executeCmdLine(List<String> commandLine, Consumer<String> consumer) {

        ProcessExecutor cmdLine = new ProcessExecutor();
        // Output is read through the redirect stream, so each line reaches MyLogOutputStream as
        // the process runs.
        cmdLine.readOutput(true);

        MyLogOutputStream logOutput = new MyLogOutputStream(consumer);
        cmdLine.redirectOutput(logOutput);
        cmdLine.command(commandLine);
        boolean result = true;
        try {
            // Returns false when execute throws or the command exits with a non-zero status.
            result = cmdLine.execute().getExitValue() == 0;
        } catch (Exception e) {
            result = false;
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Runs service and command line without a deb subcommand.
     */
    public static boolean executeForService(String service, List<String> commandLine,
                                            Consumer<String> consumer) {
        return executeForService(service, commandLine, consumer, false, null);
    }

    // выполнение для конкретного названия сервиса
    public static boolean executeForService(String service, List<String> commandLine,
                                            Consumer<String> consumer, boolean serviceDeb, ServiceCmdCommand debCommand) {

        Assert.notNull(service, "service must be set");
        // Mutates the caller's list: the service name is appended, then the start or stop word,
        // e.g. service nginx start.
        commandLine.add(service);

        if (serviceDeb) {
            // debCommand must be non-null whenever serviceDeb is true.
            commandLine.add(debCommand.getCommand());
        }

        log.info("executeForService cmdLine-{}", commandLine);
        return executeCmdLine(commandLine, consumer);
    }

    /**
     * Receives process output line by line; the level argument is ignored.
     */
    private static class MyLogOutputStream extends LogOutputStream {

        private Consumer<String> consumer;

        public MyLogOutputStream(Consumer<String> consumer) {
            this.consumer = consumer;
        }

        protected void processLine(String line, int level) {
            log.info(line);
            StringBuilder nsb = new StringBuilder();
            nsb.append(LocalDateTime.now().format(formatter));
            nsb.append(" ");
            nsb.append(line);
            // The consumer gets the timestamped line without a newline, and may be null.
            if (consumer != null) {
                consumer.accept(nsb.toString());
            }
            //запись всех логов в файл
            try {
                nsb.append("\n");
                // Opens the file in append mode for each line; a write failure is only logged, so
                // the command keeps running.
                FileUtils.writeStringToFile(FileUtils.getFile(getFileLogs()), nsb.toString(), "UTF-8", true);
            } catch (IOException e) {
                log.error("Проблема с файлом логирования", e);
            }
        }
    }

    /**
     * Reads from the end of common.log in 4096-byte blocks, collects up to tailLinesCount lines,
     * and reverses them back to file order. Example: lines a, b, c with count 2 give b and c
     * joined as "b\nc". tailLinesCount must be non-null; zero or less gives an empty string. On a
     * read error the lines read so far are returned.
     */
    public String getLastLog(Integer tailLinesCount) {
        List<String> logInfo = Lists.newArrayList();
        File file = FileUtils.getFile(getFileLogs());
        if (file.exists()) {
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"))) {
                String nextLine;
                while (tailLinesCount-- > 0 && (nextLine = reader.readLine()) != null) {
                    logInfo.add(nextLine);
                }
            } catch (IOException e) {
                log.error("Can't read file.", e);
            }
        } else {
            // When the file is missing, a fixed message is returned in place of log lines.
            logInfo.add("Файл с логами не найден");
        }

        return Lists.reverse(logInfo).stream().collect(Collectors.joining("\n"));
    }

}
