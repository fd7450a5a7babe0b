/*
 * JPA repository for DeltaNsiLoad rows keyed by Integer, exposing only the inherited CRUD, paging
 * and sorting methods.
 */
package ru.ixravik.delta.psd.nsi.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiLoad;

@Repository
public interface DeltaNsiLoadRepository extends JpaRepository<DeltaNsiLoad, Integer> {
}
