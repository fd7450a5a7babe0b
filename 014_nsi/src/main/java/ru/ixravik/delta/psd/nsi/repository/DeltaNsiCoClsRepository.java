/*
 * Spring Data JPA repository for DeltaNsiCoCls rows keyed by String, with only the inherited CRUD
 * methods.
 */
package ru.ixravik.delta.psd.nsi.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;

public interface DeltaNsiCoClsRepository extends JpaRepository<DeltaNsiCoCls, String> {
}
