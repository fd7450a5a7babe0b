/*
 * Spring Data JPA access to ProcessingItv rows, grouped by the integer intId. It lists, renumbers
 * and deletes the rows of one id, and prunes ids outside a given set. The @Modifying methods and
 * the derived delete need an active transaction, which this interface does not declare itself.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItv;
import ru.ixravik.delta.foiv.common.repo.entity.ProcessingItvPK;

@Repository
public interface ProcessingFoivRepository extends JpaRepository<ProcessingItv, ProcessingItvPK> {
	
	@Query("select p from ProcessingItv p where p.intId=:intId")
	public List<ProcessingItv> listByIntId(@Param("intId") int intId);
	
	public List<ProcessingItv> findByIntId(int orgId);
	
	public long deleteByIntId(int orgId);
	
	@Query("select distinct p.intId from ProcessingItv p")
	public Set<Integer> getIntIds();
	
	/**
	 * Moves every row of oldId to newId in one bulk statement.
	 */
	@Modifying
	@Query("update ProcessingItv p set p.intId = :newIntId where p.intId = :intId")
	public void updateIntId(@Param("intId") int oldId, 
			                @Param("newIntId") int newId);
	
	/**
	 * Keeps only the listed ids: with {1, 2}, rows with intId 3 are deleted.
	 */
	@Modifying
	@Query("delete from ProcessingItv p where p.intId not in (:intIds)")
	public void deleteExtraIntIds(@Param("intIds") Set<Integer> intIds);
		
}
