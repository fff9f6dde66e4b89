/*
 * Spring Data repository for AppInfoGroup entities keyed by a String id. It adds paging, sorting
 * and a derived query that lists groups by their installed flag.
 */
package su.obvaza.installapp.dao;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.installapp.client.model.AppInfoGroup;

@Repository
public interface AppInfoGroupRepository extends PagingAndSortingRepository<AppInfoGroup, String> {

    List<AppInfoGroup> findByInstalled(boolean installed);

}
