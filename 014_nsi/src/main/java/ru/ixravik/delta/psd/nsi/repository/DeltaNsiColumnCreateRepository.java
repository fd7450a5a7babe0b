/*
 * CRUD repository of column definitions under a composite key, read by template name.
 */
package ru.ixravik.delta.psd.nsi.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumnCreate;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumnCreatePK;

@Repository
public interface DeltaNsiColumnCreateRepository extends CrudRepository<DeltaNsiColumnCreate, DeltaNsiColumnCreatePK> {

	/**
	 * Plain JPQL equality on nsiTmpl, so the parameter is matched literally rather than as a LIKE
	 * pattern, and the list is empty when no row carries that exact template.
	 */
	@Query("select c from DeltaNsiColumnCreate c where c.nsiTmpl=:nsitmpl")
	List<DeltaNsiColumnCreate> listByNsitmpl(@Param("nsitmpl") String nsitmpl);
}
