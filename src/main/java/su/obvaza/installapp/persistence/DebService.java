/*
 * Carries out ServiceAction for services shipped as Debian packages by building apt, service and
 * dpkg-query command lines. Start, stop and removal hand a command prefix to PersistenceService
 * helpers, either for one named service or for the DEB components of a group, and return that
 * helper's boolean. Status is read in two stages: dpkg-query decides whether the package is
 * installed, then, for an AppInfo, the CheckProcess command decides between started and stopped.
 * No state is kept between calls.
 */
package su.obvaza.installapp.persistence;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.debian.CheckProcess;

/**
 * Работа с debian пакетами на машине
 */
@Component
public class DebService implements ServiceAction {

    private static final String CMD_INSTALL = "install";
    private static final String CMD_APT = "apt";
    private static final String CMD_SERVICE = "service";
    /**
     * dpkg-query is run without a shell, so the single quotes of the -f format are printed
     * literally and appear in this expected output.
     */
    private static final String INSTALL = "'install ok installed\n'";
    /**
     * Also the value that checkStatusDebService returns for a successful state query, so a zero
     * exit with any printed text is read as active.
     */
    private static final String ACTIVE = "active\n";

    private final static Logger log = LoggerFactory.getLogger(DebService.class);

    @Override
    public boolean start(AppInfoGroup infoGroup, String service, Consumer<String> consumer, boolean isInstall) {
        boolean result = true;
        String command = CMD_APT;
        // With isInstall the prefix is "service"; without it, the package list is refreshed first
        // and the package is installed with "apt install -q -y".
        if (isInstall) {
            command = CMD_SERVICE;
        }
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add(command);
        if (!isInstall) {
            List<String> updateRep = new ArrayList<>();
            updateRep.add(CMD_APT);
            updateRep.add("update");
            // The result of apt update is not checked, so the install below runs even if the
            // refresh fails.
            PersistenceService.executeCmdLine(updateRep, consumer);
            cmdLine.add(CMD_INSTALL);
            cmdLine.add("-q");
            cmdLine.add("-y");
        }
        if (service != null) {

            // A named service goes to the single-service helper with START; otherwise the DEB
            // components of the group are handled, with isInstall passed on.
            result = PersistenceService.executeForService(service, cmdLine, consumer, true,
                    ServiceCmdCommand.START);
        } else {
            result = PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DEB, infoGroup,
                    cmdLine, consumer, true, isInstall, ServiceCmdCommand.START,true);
        }
        return result;
    }

    @Override
    public boolean stop(AppInfoGroup infoGroup, String service, Consumer<String> consumer) {
        boolean result = true;
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add(CMD_SERVICE);
        if (service != null) {
            List<String> listInstallDebService = infoGroup.getComponents().stream()
                    .filter(e -> e.getServiceType() == AppInfo.ServiceTypeEnum.DEB &&
                            BooleanUtils.isTrue(e.getInstalled()))
                    .map(AppInfo::getService).collect(Collectors.toList());
            // Only a service that is a DEB component of the group and marked installed is stopped;
            // any other name leaves result true without running a command.
            if (listInstallDebService.contains(service)) {
                result = PersistenceService.executeForService(service, cmdLine, consumer, true,
                        ServiceCmdCommand.STOP);
            }
        } else {
            //последний параметр => удалять файл настроечный или нет
            result = PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DEB, infoGroup,
                    cmdLine, consumer, true, true, ServiceCmdCommand.STOP,false);
        }
        return result;

    }

    @Override
    public boolean delete(Set<String> unnecessaryService, AppInfoGroup infoGroup, Consumer<String> consumer) {
        Set<String> resultSetUnnecessaryService = new HashSet<>();
        boolean result = true;
        // A null or empty set, or one whose packages are all absent, runs nothing and returns
        // true.
        if (CollectionUtils.isNotEmpty(unnecessaryService)) {
            ServiceStatus packageStatus = null;
            for (String serviceName : unnecessaryService) {
                packageStatus = getStatus(serviceName);
                // getStatus(String) gives UNKNOWN for an installed package and NOT_INSTALLED
                // otherwise, including when dpkg-query fails, so only installed packages are kept.
                if (packageStatus != ServiceStatus.NOT_INSTALLED) {
                    resultSetUnnecessaryService.add(serviceName);
                }
            }
            if (CollectionUtils.isNotEmpty(resultSetUnnecessaryService)) {

                List<String> cmdLine = new ArrayList<>();
                cmdLine.add(CMD_APT);
                cmdLine.add("remove");
                cmdLine.add("-y");
                // All names go into one apt remove call, e.g. {"a", "b"} with "b" not installed
                // gives "apt remove -y a"; HashSet iteration decides the argument order.
                for (String service : resultSetUnnecessaryService) {
                    cmdLine.add(service);
                }
                result = PersistenceService.executeCmdLine(cmdLine, consumer);
            }
        }
        return result;
    }

    @Override
    public boolean deleteAll(AppInfoGroup infoGroup, Consumer<String> consumer) {
        boolean result = true;
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add(CMD_APT);
        cmdLine.add("remove");
        cmdLine.add("-y");
        result =
                PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DEB, infoGroup, cmdLine, consumer, true, false, null,false);
        if (!result) {
            log.info("Removing all services from the machine failed at the stage of removing services installed by deb packages");
        }
        return result;
    }

    @Override
    public ServiceStatus getStatus(AppInfo appInfo) {
        String serviceName = appInfo.getService();
        // Prints the package's Status field. checkStatusDebService returns "" on failure, which
        // never equals INSTALL, so an unknown package reads as NOT_INSTALLED.
        ProcessExecutor cli = new ProcessExecutor("dpkg-query", "-W", "-f='${Status}\n'", serviceName);
        ServiceStatus resultService;
        String checkInstallService = checkStatusDebService(cli, false);
        // Если пакет установлен, проверяем его работоспособность
        if (checkInstallService.equals(INSTALL)) {
            log.info("Package {} is installed", appInfo.getService());
            cli = CheckProcess.isServiceActive(appInfo);
            log.info("cli status-{}",cli.getCommand());
            // Passing true turns any non-empty output with exit code 0 into ACTIVE; systemctl
            // printing "inactive" with a non-zero exit is returned raw and gives STOPED.
            String checkServiceStatus = checkStatusDebService(cli, true);

            if (ACTIVE.equals(checkServiceStatus)) {
                resultService = ServiceStatus.STARTED;
            } else {
                resultService = ServiceStatus.STOPED;
            }

        } else {
            resultService = ServiceStatus.NOT_INSTALLED;
        }

        return resultService;
    }

    @Override
    public ServiceStatus getStatus(String serviceName) {
        ProcessExecutor cli = new ProcessExecutor("dpkg-query", "-W", "-f='${Status}\n'", serviceName);
        ServiceStatus resultService;
        String checkInstallService = checkStatusDebService(cli, false);
        log.info("checkInstallService.equals(INSTALL)-{}",checkInstallService.equals(INSTALL));
        if (checkInstallService.equals(INSTALL)) {
            // Without an AppInfo no liveness check can be built, so an installed package is
            // reported as UNKNOWN rather than as started or stopped.
            resultService = ServiceStatus.UNKNOWN;
        } else {
            resultService = ServiceStatus.NOT_INSTALLED;
        }

        return resultService;
    }

    /**
     * Возвращаем статус debian пакета
     *
     * @param cli вызов процесса
     * @return вывод команды или ACTIVE, если проверка состояния прошла успешно
     */
    public static String checkStatusDebService(ProcessExecutor cli, boolean isCheckStateQuery) {
        cli.readOutput(true);

        String output = "";
        try {
            ProcessResult result = cli.execute();
            output = result.outputUTF8();
            // Only state queries are normalised; package queries return the raw text so that
            // callers can compare it with INSTALL.
            if (StringUtils.isNotEmpty(output) && isCheckStateQuery) {
                if (result.getExitValue() == 0) {
                    log.info("Output {} ### Exit code {}", output, result.getExitValue());
                    output = ACTIVE;
                }
            }

        } catch (InvalidExitValueException | IOException | InterruptedException | TimeoutException e) {
            // Any failure is logged and swallowed, leaving output "" so the caller sees neither
            // INSTALL nor ACTIVE.
            log.info("error check status deb service command-{}", cli.getCommand());

        }
        log.info("output status - {}", output);
        return output;
    }

    /**
     * Получаем логи по заданной службе
     *
     * @param info службы
     * @param tailLine количество строк
     * @return логи из файла или сообщение, если файл не нашелся
     */
    @Override
    public List<String> getLogs(AppInfo info, Integer tailLine) {
        // Default path example: service "svc" gives /var/log/obvaza/svc/svc.log.
        String fileName = Objects.isNull(info.getLogPath()) ? "/var/log/obvaza/" + info.getService() + "/" + info.getService() + ".log" :
                info.getLogPath();
        List<String> logInfo = Lists.newArrayList();
        Assert.notNull(fileName, "logs file not set.");
        File file = new File(fileName);
        if (file.exists()) {
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, 4096, Charset.forName("UTF-8"))) {
                String nextLine;
                // The reader starts at the last line, so at most tailLine lines are taken from the
                // end. A tailLine of 0 or less yields none, and a null tailLine throws on
                // unboxing.
                while (tailLine-- > 0 && (nextLine = reader.readLine()) != null) {
                    logInfo.add(nextLine);
                }
            } catch (IOException e) {
                log.error("Can't read file.", e);
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            // A missing file yields this single message line instead of an error.
            logInfo.add("Файл с логами не найден");
        }
        return Lists.reverse(logInfo);
    }

}
