/*
 * Plain CRUD access to EloSprBik rows, using the entity type itself as the identifier type.
 */
package ru.ixravik.delta.psd.db.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.EloSprBik;

@Repository
public interface EloSprBikRepository extends CrudRepository<EloSprBik, EloSprBik> {

}
