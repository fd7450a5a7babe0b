/*
 * Reads the control rules for a code that are in force on a date, taking the newest version of
 * each scode.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvLogctrlData;
import ru.ixravik.delta.psd.db.entity.LdvLogctrlDataPK;

@Repository
public interface LdvLogctrlDataRepository extends CrudRepository<LdvLogctrlData, LdvLogctrlDataPK> {

	/**
	 * coalesce(:calculate, calculate) turns a null argument into no filter, though rows whose
	 * calculate is null still fail the equality. The subquery ignores deactivate, so a deactivated
	 * newest version hides older active ones.
	 */
	@Query("select lcd1 from LdvLogctrlData lcd1\n"
			+ "where ccode = :code \n"
			+ "and calculate = coalesce(:calculate, calculate) \n"
			+ "and deactivate = 0 \n"
			+ "and bdate=(select max(bdate) from LdvLogctrlData lcd2 where lcd2.ccode = lcd1.ccode and lcd2.scode = lcd1.scode and bdate <= :bdate) \n"
			+ "order by scode")
	List<LdvLogctrlData> getByCcodeAndCalculateAndDeactivateAndBdateOrderByScode(@Param("code") String code, @Param("calculate") Integer calculate, @Param("bdate") Date bdate);

}
