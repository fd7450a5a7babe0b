/*
 * Reads LdvFinString rows as of a given date. For each code and strcode pair, a correlated
 * subquery keeps only the version with the latest bdate not after that date.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvFinString;
import ru.ixravik.delta.psd.db.entity.LdvFinStringPK;

@Repository
public interface LdvFinStringRepository extends CrudRepository<LdvFinString, LdvFinStringPK> {

	/**
	 * The name filter is applied after the latest version is chosen, so a strcode whose current
	 * version has this name is dropped rather than falling back to an older version.
	 */
	@Query("select fs from LdvFinString fs where fs.code=:code and fs.name<>:name and fs.bdate=(select max(bdate) from LdvFinString where code=fs.code and strcode=fs.strcode and bdate<=:bdate)")
	List<LdvFinString> getByCodeAndNameNotAndBdate(@Param("code") String code, @Param("name") String name, @Param("bdate") Date bdate);

	/**
	 * Same version pick as above, but returns only the strcode values, sorted.
	 */
	@Query("select fs.strcode from LdvFinString fs where fs.code=:code and fs.bdate=(select max(bdate) from LdvFinString where code=fs.code and strcode=fs.strcode and bdate<=:bdate) order by fs.strcode")
	List<String> getByCodeAndBdate(@Param("code") String code, @Param("bdate") Date bdate);
	
}
