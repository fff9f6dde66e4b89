/*
 * Carries out ServiceAction for services run as docker-compose containers, described by one
 * compose file per group whose path comes from PersistenceService.getFileName. Start, stop and
 * removal build docker-compose command lines against that file and pass them to PersistenceService
 * helpers. Full removal also deletes the file. Status and existence checks ask the Docker daemon
 * for containers and match them against the name built by getName.
 */
package su.obvaza.installapp.persistence;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.core.DockerClientBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;

@Component
public class DockerService implements ServiceAction {

    /**
     * Keeps docker-compose from printing ANSI control characters into the output passed to the
     * consumer.
     */
    private static final String CMD_NO_ANSI = "--no-ansi";
    private static final String CMD_DOCKER_COMPOSE = "docker-compose";

    private final static Logger log = LoggerFactory.getLogger(DockerService.class);

    @Override
    public boolean start(AppInfoGroup infoGroup, String service, Consumer<String> consumer, boolean isInstall) {
        boolean result = true;
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add(CMD_DOCKER_COMPOSE);

        cmdLine.add("-f");
        cmdLine.add(PersistenceService.getFileName(infoGroup));
        cmdLine.add(CMD_NO_ANSI);
        cmdLine.add("up");
        // Detached mode, so the command returns once the containers are started instead of
        // attaching to their output.
        cmdLine.add("-d");

        if (service != null) {
            // A named service uses the three-argument helper, unlike the Debian start, which
            // passes START; otherwise the DOCKER components of the group are handled.
            result = PersistenceService.executeForService(service, cmdLine, consumer);
        } else {
            result = PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DOCKER,
                    infoGroup, cmdLine, consumer, true, false, null,false);
        }

        return result;
    }

    @Override
    public boolean stop(AppInfoGroup infoGroup, String service, Consumer<String> consumer) {
        boolean result = true;
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add(CMD_DOCKER_COMPOSE);

        cmdLine.add("-f");
        cmdLine.add(PersistenceService.getFileName(infoGroup));
        cmdLine.add(CMD_NO_ANSI);
        cmdLine.add("stop");

        if (service != null) {
            List<String> listInstallDockerService = infoGroup.getComponents().stream()
                    .filter(e -> e.getServiceType() == AppInfo.ServiceTypeEnum.DOCKER &&
                            BooleanUtils.isTrue(e.getInstalled()))
                    .map(AppInfo::getService).collect(Collectors.toList());
            // Only a service that is a DOCKER component of the group and marked installed is
            // stopped; otherwise result stays true and nothing runs.
            if (listInstallDockerService.contains(service)) {
                result = PersistenceService.executeForService(service, cmdLine, consumer);
            }
        } else {
            result = PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DOCKER,
                    infoGroup, cmdLine, consumer, true, false, null,false);
        }

        return result;

    }

    @Override
    public boolean delete(Set<String> unnecessaryService, AppInfoGroup infoGroup, Consumer<String> consumer) {
        boolean result = true;
        Set<String> resultSetUnnecessaryService = new HashSet<>();
        if (CollectionUtils.isNotEmpty(unnecessaryService)) {
            for (String serviceName : unnecessaryService) {
                // Running and stopped containers are removed. A service whose containers can't
                // be listed is passed on too, so that a failed removal is reported.
                if (isCreated(serviceName)) {
                    resultSetUnnecessaryService.add(serviceName);
                }
            }
            if (CollectionUtils.isNotEmpty(resultSetUnnecessaryService)) {
                List<String> cmdLine = new ArrayList<>();
                cmdLine.add(CMD_DOCKER_COMPOSE);
                cmdLine.add("-f");
                cmdLine.add(PersistenceService.getFileName(infoGroup));
                cmdLine.add(CMD_NO_ANSI);
                cmdLine.add("rm");
                //останавливаем и принудительно удаляем контейнеры вместе с томами
                cmdLine.add("-s");
                cmdLine.add("-f");
                cmdLine.add("-v");

                // All kept names share one rm call, e.g. {"db", "web"} gives "... rm -s -f -v db
                // web" in HashSet order. An empty or null input runs nothing and returns true.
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
        cmdLine.add(CMD_DOCKER_COMPOSE);

        cmdLine.add("-f");
        cmdLine.add(PersistenceService.getFileName(infoGroup));
        cmdLine.add(CMD_NO_ANSI);
        // down removes the group's containers, and -v also removes their volumes. It runs before
        // the compose file is deleted because the command reads that file through -f.
        cmdLine.add("down");
        cmdLine.add("-v");

        result = PersistenceService.executeForComponents(AppInfo.ServiceTypeEnum.DOCKER,
                infoGroup, cmdLine, consumer, false, false, null,false);
        if (!result) {
            log.info("Removing all services from the machine failed at the stage of removing docker services");
            // A failed down returns early, leaving the compose file on disk.
            return false;
        }
        result = deleteFromFS(infoGroup);
        if (!result) {
            log.info("Removing all services from the machine failed at the stage of deleting a yaml file from the FS");
        }
        return result;
    }

    public boolean deleteFromFS(AppInfoGroup info) {
        // deleteQuietly never throws and returns false when the file is absent or can't be
        // removed, so deleteAll then reports failure even after a successful down.
        boolean result = FileUtils.deleteQuietly(FileUtils.getFile(PersistenceService.getFileName(info)));
        log.info("deleted file from fs, result={}",result);
        return result;
    }

    @Override
    public ServiceStatus getStatus(AppInfo appInfo) {
        // Only the service name of the AppInfo is used.
        return getStatus(appInfo.getService());
    }

    @Override
    public ServiceStatus getStatus(String serviceName) {
        try (DockerClient dockerClient = DockerClientBuilder.getInstance().build()) {
            // A new client is built on every call and closed after it. Any failure, including an
            // unreachable daemon, gives UNKNOWN.

            for (Container container : dockerClient.listContainersCmd().exec()) {
                //Пример имени контейнера /installapp_<название сервиса>_1
                String name = container.getNames()[0];
                // Only each container's first name is compared. listContainersCmd without showAll
                // returns running containers only, so a stopped container gives STOPED below.
                if (StringUtils.equals(DockerService.getName(serviceName), name)) {
                    return ServiceStatus.STARTED;
                }
            }
        } catch (Exception e) {
            log.error("Checking the service in docker failed");
            return ServiceStatus.UNKNOWN;
        }
        // Reached when the daemon answered but no running container matched the name.
        return ServiceStatus.STOPED;
    }

    /**
     * True when a container of the service exists, running or stopped, or when docker can't be
     * asked.
     */
    private boolean isCreated(String serviceName) {
        try (DockerClient dockerClient = DockerClientBuilder.getInstance().build()) {
            // withShowAll includes stopped containers, so unlike getStatus this is true for a
            // service that is created but not running.
            return dockerClient.listContainersCmd().withShowAll(true).exec().stream()
                    .anyMatch(container -> StringUtils.equals(DockerService.getName(serviceName), container.getNames()[0]));
        } catch (Exception e) {
            log.error("Checking the service in docker failed");
            return true;
        }
    }

    /**
     * Builds the container name the way the Docker API reports it, with a leading slash: service
     * "db" gives "/installapp_db_1".
     */
    public static String getName(String service) {
        return "/installapp_" + service + "_1";
    }

    @Override
    public List<String> getLogs(AppInfo info, Integer tailLine) {
        String containerName = DockerService.getName(info.getService());
        List<String> result = Collections.emptyList();
        ProcessExecutor cmdLine = new ProcessExecutor();
        // Output must be captured for outputUTF8 to return the log text.
        cmdLine.readOutput(true);
        // A null tailLine throws here on toString.
        cmdLine.command("docker", "logs", "--tail", tailLine.toString(), containerName);
        try {
            String rawLog = cmdLine.execute().outputUTF8();
            // Lines are split on "\n" into a fixed-size list; empty output gives one empty string,
            // not an empty list.
            result = Arrays.asList(rawLog.split("\n"));
        } catch (InvalidExitValueException | IOException | InterruptedException | TimeoutException e) {
            // On failure the empty list is returned; an interrupt is re-flagged on the thread
            // below so callers can still see it.
            log.info("Error getting logs from docker container", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }
}
