/*
 * Looks up SvsprApr entries with open equal to 0 or 2 that are valid on a date.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.SvsprApr;
import ru.ixravik.delta.psd.db.entity.SvsprAprPK;

@Repository
public interface SvsprAprRepository extends CrudRepository<SvsprApr, SvsprAprPK> {

	/**
	 * For each bs2 and open pair, the subquery finds the latest dclose among rows whose dopen to
	 * dclose span covers the date. The outer query matches on that dclose without checking dopen
	 * itself.
	 */
	@Query("select sa from SvsprApr sa where (sa.open = 0 or sa.open = 2) and sa.dclose = (select max(sa2.dclose) from SvsprApr sa2 where sa2.dopen <= :date and sa2.dclose >= :date and (sa2.open = 0 or sa2.open = 2) and sa2.bs2 = sa.bs2 and sa2.open = sa.open)")
	List<SvsprApr> getByOpenAndDopenAndDclose(@Param("date")Date date);

}
