/*
 * JPA entity and JSON model for one service within a product version: its packaging type,
 * properties, dependencies on other services and the kind of check script. The primary key is
 * mapped through the getId property accessor, so it can be built lazily from the object's own data
 * when none was set. toString returns that same id. Properties are owned and cascaded from here,
 * while dependencies only link to other services.
 */
package su.obvaza.installapp.client.model;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import su.obvaza.installapp.dao.util.GeneratorId;

/**
 * Сервис (компонент) версии
 */
@Entity
@Access(AccessType.FIELD)
@Getter
@Setter
public class AppInfo {

    public enum ServiceTypeEnum {
        DEB, DOCKER
    }

    public enum SanityScriptTypeEnum {
        NETWORK, PROCESS
    }

    /**
     * Transient because the entity's key is mapped through the getter below; the field only caches
     * the value.
     */
    @Transient
    private String id;

    private String title;

    private String description;

    private String version;

    private Boolean installed;

    private String service;

    @Enumerated(EnumType.STRING)
    private ServiceTypeEnum serviceType;

    /**
     * EAGER with SUBSELECT loads the properties for a whole batch of services in one extra query
     * instead of one query per service.
     */
    @OneToMany(mappedBy = "appInfo", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JsonManagedReference
    private List<AppInfoProperty> properties = new ArrayList<>();

    private Boolean system;

    /**
     * There is no cascade here, so persisting this service does not persist its dependencies
     * through this link.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinTable(name = "app_info_dependencies")
    private List<AppInfo> dependencies = new ArrayList<>();

    private String appGroup;

    private String logPath;

    @Enumerated(EnumType.STRING)
    private SanityScriptTypeEnum sanityScriptType;

    private String procesName;

    /**
     * Id из сервера обновлений, а если он не пришел - построенный GeneratorId
     */
    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        // Computed once and then cached, so later changes to the fields GeneratorId reads do not
        // change an id that has already been read.
        if (id == null) {
            id = GeneratorId.getAppInfoId(this);
        }
        return id;
    }

    /**
     * GeneratorId.getPropertyId строит id свойства из этой строки
     */
    @Override
    public String toString() {
        return getId();
    }
}
