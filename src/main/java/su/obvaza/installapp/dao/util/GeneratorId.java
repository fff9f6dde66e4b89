/*
 * Static helpers that build pipe-separated String ids for AppInfo and AppInfoProperty records.
 */
package su.obvaza.installapp.dao.util;

import java.util.Objects;
import java.util.StringJoiner;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoProperty;

public class GeneratorId {

    private GeneratorId() {
    }

    /**
     * The group is added only when it is non-null: group "g", service "s" and version "1" give
     * "g|s|1", and with no group the result is "s|1".
     */
    public static String getAppInfoId(AppInfo appInfo) {
        StringJoiner sj = new StringJoiner("|");
        if (!Objects.isNull(appInfo.getAppGroup())) {
            sj.add(appInfo.getAppGroup());
        }
        sj.add(appInfo.getService()).add(appInfo.getVersion());
        return sj.toString();
    }

    public static String getPropertyId(AppInfoProperty property) {
        return String.format("%s|%s", property.getAppInfo(), property.getKey());
    }
}
