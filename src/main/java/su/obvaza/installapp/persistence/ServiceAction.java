/*
 * Contract for the Docker and deb handlers that PersistenceService calls: start and stop a group
 * or one named service, remove selected or all services, report status, and return log tail lines.
 */
package su.obvaza.installapp.persistence;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;

public interface ServiceAction {

    boolean start(AppInfoGroup infoGroup, String service, Consumer<String> consumer, boolean isInstall);

    boolean stop(AppInfoGroup infoGroup, String service, Consumer<String> consumer);

    /**
     * PersistenceService passes a null group when removing deb services.
     */
    boolean delete(Set<String> unnecessaryServices,AppInfoGroup infoGroup, Consumer<String> consumer);

    boolean deleteAll (AppInfoGroup infoGroup, Consumer<String> consumer);

    ServiceStatus getStatus(AppInfo ai);

    ServiceStatus getStatus(String hostName);

    List<String> getLogs(AppInfo ai, Integer tailLinesCount);

}
