/*
 * Spring Data repository giving CRUD, paging and sorting for AppInfoProperty entities keyed by a
 * String id. It declares no queries of its own.
 */
package su.obvaza.installapp.dao;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.installapp.client.model.AppInfoProperty;

@Repository
public interface AppInfoPropertyRepository extends PagingAndSortingRepository<AppInfoProperty, String> {
}
