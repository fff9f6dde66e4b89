/*
 * Builds the command that tells whether a service is alive, without running it; the caller
 * executes the returned ProcessExecutor and reads its output. The choice depends on the sanity
 * script type. No type uses systemctl, NETWORK passes the service's port to a bash script, and any
 * other type passes the process name to the script for that type.
 */
package su.obvaza.installapp.debian;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.zeroturnaround.exec.ProcessExecutor;

import su.obvaza.installapp.SanityScript;
import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoProperty;

public class CheckProcess {

    private static final Logger log = LoggerFactory.getLogger(CheckProcess.class);

    private CheckProcess() {

    }

    /**
     * Возвращает команду проверки активности сервиса
     *
     * @param info информация о сервисе
     * @return команда проверки активности сервиса
     */
    public static ProcessExecutor isServiceActive(AppInfo info) {
        ProcessExecutor cli;
        if (Objects.isNull(info.getSanityScriptType())) {
            cli = new ProcessExecutor("systemctl", "is-active", info.getService());
        } else if (info.getSanityScriptType() == AppInfo.SanityScriptTypeEnum.NETWORK) {
            String serviceName = info.getService();
            log.info("Trying check status of service {}", serviceName);
            Optional<AppInfoProperty> optional = info.getProperties().stream().filter(p -> Objects.equals(p.getKey(), "port")).findFirst();
            // Only the first property keyed "port" is used; if there is none, Assert throws
            // IllegalArgumentException naming the service.
            Assert.isTrue(optional.isPresent(), "Не задан порт службы " + serviceName);
            AppInfoProperty property = optional.get();
            // An explicit value wins and a null value falls back to the property's default, e.g.
            // value null and default "8080" give "8080".
            String port =
                    Objects.isNull(property.getValue()) ? property.getDefaultValue() : property.getValue();
            cli = new ProcessExecutor("bash", SanityScript.getPath(info.getSanityScriptType()), port);
        } else {
            String processName = info.getProcesName();
            log.info("Trying check status of process {}", processName);
            cli = new ProcessExecutor("bash", SanityScript.getPath(info.getSanityScriptType()), processName);
        }
        log.info("Execute command {}", cli.getCommand().stream().collect(Collectors.joining(" ")));
        return cli;
    }

}
