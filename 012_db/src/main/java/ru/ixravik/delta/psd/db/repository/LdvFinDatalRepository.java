/*
 * Spring Data JPA repository over LdvFinDatal rows filtered by bik, date, code and optionally
 * keyR. Query methods built from their names return rows ordered by strcode, either whole or one
 * page at a time, and count methods give totals for the same filters. Two delete methods remove
 * one keyR slice.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvFinDatal;
import ru.ixravik.delta.psd.db.entity.LdvFinDatalPK;

@Repository
public interface LdvFinDatalRepository extends PagingAndSortingRepository<LdvFinDatal, LdvFinDatalPK> {

	/**
	 * Derived delete: Spring Data loads the matching entities and removes each one in turn; the
	 * pcode argument binds to keyR.
	 */
	void deleteByBikAndDateAndCodeAndKeyR(int bik, Date date, String code, String pcode);

	/**
	 * Bulk JPQL delete over the same four columns, run as one statement without loading entities;
	 * returns the number of rows removed.
	 */
	@Modifying
	@Query("delete from LdvFinDatal WHERE bik=:repbic and date=:repdate and code=:code and keyR=:key_r")
	int deleteDataFromLdvFinDatal(@Param("repbic") int bik, @Param("repdate") Date date, @Param("code") String code, @Param("key_r") String pcode);

	List<LdvFinDatal> findByBikAndDateAndCodeOrderByStrcode(int bik, Date date, String code);
	
	/**
	 * A Pageable overload returns a List, which carries no total; the count method with the same
	 * filter supplies it.
	 */
	List<LdvFinDatal> findByBikAndDateAndCodeOrderByStrcode(int bik, Date date, String code, Pageable pageable);

	List<LdvFinDatal> findByBikAndDateAndCodeAndKeyROrderByStrcode(int bik, Date date, String code, String keyR);

	List<LdvFinDatal> findByBikAndDateAndCodeAndKeyROrderByStrcode(int bik, Date date, String code, String keyR, Pageable pageable);

	Long countByBikAndDateAndCode(int bik, Date date, String code);

	Long countByBikAndDateAndCodeAndKeyR(int bik, Date date, String code, String keyR);
	
	/**
	 * Returns each keyR present for one bik, code and date once, in no set order.
	 */
	@Query("select distinct d.keyR from LdvFinDatal d where d.bik=:repbic and d.code=:code and d.date=:repdate")
	List<String> getDistinctKeyRByBikAndCodeAndDate(@Param("repbic") int bik, @Param("code") String code, @Param("repdate") Date date);

}
