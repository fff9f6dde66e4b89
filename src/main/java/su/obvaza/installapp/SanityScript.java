package su.obvaza.installapp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.persistence.PersistenceService;

import static su.obvaza.installapp.persistence.ServiceConstants.RESOURCE_SANITY_SCRIPT_FOLDER_NAME;

/**
 * Скрипты проверки работы сервисов: лежат в ресурсах, исполняются bash из каталога на ФС
 */
public class SanityScript {

    private SanityScript() {
    }

    /**
     * Путь к скрипту проверки; скрипт копируется из ресурсов, если его еще нет на ФС
     */
    public static String getPath(AppInfo.SanityScriptTypeEnum type) {
        String name = type.name().toLowerCase() + ".sh";
        File file = new File(PersistenceService.getSanityScriptDirectory() + name);
        if (!file.exists()) {
            try (InputStream script = SanityScript.class.getResourceAsStream("/" + RESOURCE_SANITY_SCRIPT_FOLDER_NAME + "/" + name)) {
                FileUtils.copyInputStreamToFile(script, file);
            } catch (IOException e) {
                throw new IllegalStateException("Не удалось записать скрипт " + file, e);
            }
        }
        return file.getPath();
    }
}
