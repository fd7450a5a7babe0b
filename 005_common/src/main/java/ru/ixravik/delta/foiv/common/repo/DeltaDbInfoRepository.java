/*
 * Spring Data JPA repository for DeltaDbInfo keyed by String, using only inherited CRUD methods.
 */
package ru.ixravik.delta.foiv.common.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.foiv.common.repo.entity.DeltaDbInfo;

@Repository
public interface DeltaDbInfoRepository extends JpaRepository<DeltaDbInfo, String> {
}
