/*
 * Persists an AppInfoGroup in three steps. The group is first saved with its component list
 * detached, then the dependencies of each component are saved through the AppInfo repository, and
 * finally the components are reattached and the group is saved again.
 */
package su.obvaza.installapp.dao.util;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.dao.AppInfoGroupRepository;
import su.obvaza.installapp.dao.AppInfoRepository;

@Component
public class UpdateGroupHelper {

    @Autowired
    private AppInfoGroupRepository groupRepository;

    @Autowired
    private AppInfoRepository appInfoRepository;

    /**
     * Сохранить группу
     *
     * @param group группа сервисов
     */
    public void saveGroup(AppInfoGroup group) {
        // сохранить компоненты группы
        List<AppInfo> components = group.getComponents();
        // A null component list fails at the forEach below, after the group has already been saved
        // once.
        group.setComponents(null);
        groupRepository.save(group);
        components.forEach(e -> {
            appInfoRepository.saveAll(e.getDependencies());
        });
        group.setComponents(components);
        groupRepository.save(group);
    }
}
