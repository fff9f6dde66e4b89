package su.obvaza.installapp.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Версия продукта: набор сервисов и docker-compose шаблон
 */
@Entity
@Getter
@Setter
public class AppInfoGroup {

    @Id
    private String id;

    private String version;

    private Boolean installed;

    @Lob
    private String composeRaw;

    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<AppInfo> components;

    /**
     * Копия списка: UpdateGroupHelper снимает компоненты и возвращает тот же список, а прочитанный
     * из базы список Hibernate при повторном сохранении счел бы неизмененным и не записал
     */
    public void setComponents(List<AppInfo> components) {
        this.components = components == null ? null : new ArrayList<>(components);
    }

    /**
     * Одна и та же группа - тот же id и та же версия
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfoGroup)) {
            return false;
        }
        AppInfoGroup other = (AppInfoGroup) o;
        return Objects.equals(id, other.id) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }
}
