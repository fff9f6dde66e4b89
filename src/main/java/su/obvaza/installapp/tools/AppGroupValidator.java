/*
 * Finds the first service of a given packaging type in a version's component list.
 */
package su.obvaza.installapp.tools;

import java.util.Optional;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;

public class AppGroupValidator {

    private AppGroupValidator() {
    }

    /**
     * Сервис заданного типа в группе, если он есть
     */
    public static Optional<AppInfo> isComponentTypeContains(AppInfoGroup group, AppInfo.ServiceTypeEnum serviceType) {
        // Returns empty when no component has that type; if the group has several, the first in
        // list order wins.
        return group.getComponents().stream().filter(e -> e.getServiceType() == serviceType).findFirst();
    }
}
