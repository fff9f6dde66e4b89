/*
 * JPA entity for one key/value property of a service, linked back to its owning AppInfo. Its id is
 * built lazily by GeneratorId through the property accessor, the same way as in AppInfo.
 */
package su.obvaza.installapp.client.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import su.obvaza.installapp.dao.util.GeneratorId;

/**
 * Свойство сервиса, подставляется в docker-compose шаблон вместо {key}
 */
@Entity
@Access(AccessType.FIELD)
@Getter
@Setter
public class AppInfoProperty {

    @Transient
    private String id;

    @Column(name = "property_key")
    private String key;

    @Column(name = "property_value")
    private String value;

    private String defaultValue;

    /**
     * JsonBackReference keeps the owner out of the JSON; Jackson sets it from the enclosing
     * AppInfo's managed properties list when reading.
     */
    @ManyToOne
    @JsonBackReference
    private AppInfo appInfo;

    @Id
    @Access(AccessType.PROPERTY)
    public String getId() {
        // Cached after the first read, so it stays fixed even if the key or the owner changes
        // afterwards.
        if (id == null) {
            id = GeneratorId.getPropertyId(this);
        }
        return id;
    }
}
