/*
 * Supplies the update server's JSON for one version in tests, and parses that same text with
 * Jackson into an AppInfoGroup. This gives the fake server and the groups saved directly one
 * shared shape.
 */
package su.obvaza.installapp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import su.obvaza.installapp.client.model.AppInfoGroup;

/**
 * Groups as the update server sends them: a system gateway, web (docker, a port property with a
 * value, db as dependency with no system flag), reports (docker, reverse.depends exporter), cache
 * (deb, a port with a default only: 1, where nothing listens).
 */
public class Groups {

    /**
     * Braced placeholders match property keys: {web_port} and {port} come from the web and cache
     * properties, and {version} from the gateway's version property.
     */
    public static final String COMPOSE = "services:\n"
            + "  gateway:\n    image: nginx\n"
            + "  web:\n    image: web:{version}\n    environment:\n      PORT: '{web_port}'\n      CACHE: '{port}'\n"
            + "    depends_on: [db, queue]\n    labels:\n      optional.depends: queue\n"
            + "  db:\n    image: postgres\n"
            + "  queue:\n    image: rabbitmq\n"
            + "  reports:\n    image: reports\n    depends_on: [db]\n    labels:\n      reverse.depends: exporter\n"
            + "  exporter:\n    image: exporter\n    depends_on: [reports, queue]\n";

    /** A group whose named services (besides the system gateway) are ticked. */
    public static AppInfoGroup group(String id, String version, String... installed) {
        // Any parse failure is rethrown unchecked, so callers do not have to handle checked
        // exceptions.
        try {
            return new ObjectMapper().readValue(json(id, version, installed), AppInfoGroup.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Services are ticked by name. Gateway is always installed and marked as system, and only web,
     * reports and cache react to the names. For example, json("1", "1.0", "web") yields web
     * installed, with reports and cache not installed.
     */
    public static String json(String id, String version, String... installed) {
        List<String> ticked = Arrays.asList(installed);
        // COMPOSE is embedded as a JSON string, so its newlines are escaped to \n. It holds only
        // single quotes, so nothing else needs escaping. No component carries an id, so each
        // AppInfo gets its id from GeneratorId.
        return "{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"composeRaw\":\"" + COMPOSE.replace("\n", "\\n") + "\","
                + "\"components\":["
                + "{\"service\":\"gateway\",\"version\":\"" + version + "\",\"serviceType\":\"DOCKER\",\"system\":true,\"installed\":true,"
                + "\"properties\":[{\"key\":\"version\",\"value\":\"" + version + "\"}]},"
                + "{\"service\":\"web\",\"appGroup\":\"g\",\"version\":\"" + version + "\",\"serviceType\":\"DOCKER\",\"system\":false,"
                + "\"installed\":" + ticked.contains("web") + ",\"title\":\"Web\","
                + "\"properties\":[{\"key\":\"web_port\",\"value\":\"8081\",\"defaultValue\":\"8080\"}],"
                + "\"dependencies\":[{\"service\":\"db\",\"version\":\"12\",\"serviceType\":\"DOCKER\"}]},"
                + "{\"service\":\"reports\",\"version\":\"" + version + "\",\"serviceType\":\"DOCKER\",\"system\":false,"
                + "\"installed\":" + ticked.contains("reports") + ",\"title\":\"Reports\"},"
                + "{\"service\":\"cache\",\"version\":\"1.6\",\"serviceType\":\"DEB\",\"system\":false,"
                + "\"installed\":" + ticked.contains("cache") + ",\"title\":\"Cache\","
                + "\"sanityScriptType\":\"NETWORK\",\"properties\":[{\"key\":\"port\",\"defaultValue\":\"1\"}]}]}";
    }
}
