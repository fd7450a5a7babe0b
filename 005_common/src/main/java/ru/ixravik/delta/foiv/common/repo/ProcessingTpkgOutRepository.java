/*
 * Reads ProcessingTpkgOut rows filtered by itvId, branch and a set of statuses, optionally only
 * those created after a date, finds rows by name, and sets a status by id in bulk. Every method
 * runs in a transaction from the interface-level annotation.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ProcessingTpkgOutRepository extends CrudRepository<ProcessingTpkgOut, ProcessingTpkgOutPK> {
	
	@Query("select p from ProcessingTpkgOut p where p.itvId = :itvId and p.branchId = :intId and p.status in (:statusIds) order by p.status desc, p.tpkgId")
	List<ProcessingTpkgOut> getTpkgIdList(String itvId, List<Integer> statusIds, @Param("intId") Integer branchId);

	/**
	 * The date test is strict, so a row created exactly at date is left out.
	 */
	@Query("select p from ProcessingTpkgOut p where p.itvId = :itvId and p.branchId = :intId and p.status in (:statusIds) and p.createDate > :date order by p.status desc, p.tpkgId")
	List<ProcessingTpkgOut> getTpkgIdListForPeriod(String itvId, List<Integer> statusIds, @Param("intId") Integer branchId, Date date);

	/**
	 * This is a bulk JPQL update that bypasses the persistence context, so entities already loaded
	 * keep their old status until they are reloaded; an unknown tpkgId changes no row.
	 */
	@Modifying
	@Query("update ProcessingTpkgOut p set p.status = :status where p.tpkgId = :tpkgId")
	void updateTpkgStatus(Integer tpkgId, int status);

	/**
	 * Newest first by descending tpkgId; the list is empty when no row has this name.
	 */
	@Query("select p from ProcessingTpkgOut p where p.tpkgName = :tpkgName order by p.tpkgId desc")
	List<ProcessingTpkgOut> findTpkgIdByTpkgName(String tpkgName);
}
