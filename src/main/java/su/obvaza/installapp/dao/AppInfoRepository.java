package su.obvaza.installapp.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import su.obvaza.installapp.client.model.AppInfo;

/**
 * Repository для работы с сервисами
 */
@Repository
public interface AppInfoRepository extends JpaRepository<AppInfo, String> {
}
