/*
 * Spring Data repository for ProcessingTpkgIn rows: it lists package ids by ITV code and status,
 * optionally by branch, updates one package's status or name by id, deletes by branch and looks
 * packages up by name or id. The interface-level @Transactional covers each call, as the
 * @Modifying updates and the derived delete require.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Репозиторий для журнала пакетов
 */
@Repository
@Transactional
public interface ProcessingTpkgInRepository extends CrudRepository<ProcessingTpkgIn, ProcessingTpkgInPK> {
	
	
	/**
	 * Ids come back in ascending order; an empty list is returned when nothing matches.
	 */
	@Query("select p.tpkgId from ProcessingTpkgIn p where p.itvId = :itvId and p.branchId = :intId and p.status = :status order by p.tpkgId")
	List<Integer> getTpkgIdList(@Param("itvId")String itvId, @Param("status")int status, @Param("intId")Integer intId);
	
	
	@Query("select p.tpkgId from ProcessingTpkgIn p where p.itvId = :itvId and p.status = :status order by p.tpkgId")
	List<Integer> getTpkgIdList(@Param("itvId")String itvId, @Param("status")int status);
	
	
	/**
	 * This bulk JPQL update skips the persistence context, so already loaded entities keep the old
	 * status until reloaded.
	 */
	@Modifying
	@Query("update ProcessingTpkgIn p set p.status = :status where p.tpkgId = :tpkgId")
	void updateTpkgStatus(@Param("tpkgId")Integer tpkgId, @Param("status")int status);
	
	
	@Modifying
	@Query("update ProcessingTpkgIn p set p.tpkgName = :tpkgName where p.tpkgId = :tpkgId")
	void updateTpkgName(@Param("tpkgId")Integer tpkgId, @Param("tpkgName")String tpkgName);
	
	long deleteByBranchId(int branchId);
	
	/**
	 * max() picks the highest id when names repeat, and yields null when no package has that name.
	 */
	@Query("select max(p.tpkgId) from ProcessingTpkgIn p where p.tpkgName = :tpkgName")
	Integer findTpkgIdByTpkgName(String tpkgName);

	/**
	 * Код ИТВ пакета; null, если пакета нет
	 */
	@Query("select p.itvId from ProcessingTpkgIn p where p.tpkgId = :tpkgId")
	String getItvIdByTpkgId(@Param("tpkgId")Integer tpkgId);

}
