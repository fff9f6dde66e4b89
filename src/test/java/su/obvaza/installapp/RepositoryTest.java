/*
 * Stores a group through UpdateGroupHelper and reads it back from the repository inherited from
 * ContextTest, checking its components, their dependencies and property values. It then saves that
 * loaded group again, and then a fresh copy of the same group, and checks that components are
 * updated rather than added. Finally it empties the repository, saves another group and expects
 * only that group's version to be stored.
 */
package su.obvaza.installapp;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.dao.util.UpdateGroupHelper;

import static org.assertj.core.api.Assertions.assertThat;

class RepositoryTest extends ContextTest {

    @Autowired
    private UpdateGroupHelper helper;

    @Test
    void savedGroupIsReadBackWholeAndCanBeSavedAgain() {
        AppInfoGroup group = Groups.group("1", "1.0", "web", "cache");
        group.setInstalled(true);
        helper.saveGroup(group);

        // Only one group is saved as installed, so the first row is the one just written.
        AppInfoGroup loaded = repository.findByInstalled(true).get(0);
        assertThat(loaded).isEqualTo(group);
        assertThat(loaded.getComponents()).extracting(AppInfo::getId)
                .containsExactlyInAnyOrder("gateway|1.0", "g|web|1.0", "reports|1.0", "cache|1.6");
        AppInfo web = loaded.getComponents().stream().filter(c -> c.getService().equals("web")).findFirst().get();
        assertThat(web.getDependencies()).extracting(AppInfo::getId).containsExactly("db|12");
        // The property id starts with its component's id, g|web|1.0.
        assertThat(web.getProperties()).extracting(p -> p.getId() + "=" + p.getValue()).containsExactly("g|web|1.0|web_port=8081");

        // the installed group read back is saved again in place, then the same group from the server
        helper.saveGroup(loaded);
        // Saving the loaded copy keeps the same four components rather than adding another four.
        assertThat(repository.findByInstalled(true).get(0).getComponents()).hasSize(4);
        AppInfoGroup again = Groups.group("1", "1.0", "cache");
        again.setInstalled(true);
        helper.saveGroup(again);
        // The fresh copy chose only cache, and after it is saved two of the stored components
        // count as installed.
        assertThat(repository.findByInstalled(true).get(0).getComponents()).filteredOn(AppInfo::getInstalled).hasSize(2);

        repository.deleteAll();
        helper.saveGroup(Groups.group("2", "2.0", "web"));
        // After deleteAll, saving the 2.0 group leaves exactly one group.
        assertThat(repository.findAll()).extracting(AppInfoGroup::getVersion).containsExactly("2.0");
    }
}
