/*
 * Spring Data repository that gives plain create, read, update and delete access to EloBnk rows
 * keyed by EloBnkPK.
 */
package ru.ixravik.delta.psd.db.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.EloBnk;
import ru.ixravik.delta.psd.db.entity.EloBnkPK;

@Repository
public interface EloBnkRepository extends CrudRepository<EloBnk, EloBnkPK> {
}
