/*
 * Queries over dated versions of form settings, where each code may have several rows with
 * different bDate values. A version is in force from its bDate until the next one, so lookups take
 * the greatest bDate that is not later than the requested date.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinApplPK;

@Repository
public interface LdvFinApplRepository extends CrudRepository<LdvFinAppl, LdvFinApplPK> {

    /**
     * Returns null when the code has no version on or before bdate; for versions 2020 and 2022 and
     * bdate 2021 it gives 2020.
     */
    @Query(value = "select max(bDate) from LdvFinAppl where code=:code and bDate<=:bdate")
    Date getMaxBDateByCodeAndBDate(@Param("code") String code, @Param("bdate") Date bdate);

    @Query(value = "select min(bDate) from LdvFinAppl where code=:code")
    Date getMinBDateByCode(@Param("code") String code);

    /**
     * Reads addInfo from the version in force at bdate, and returns nothing when that version is
     * named '$empty$'.
     */
    @Query(value="select lfa1.addInfo from LdvFinAppl lfa1 \n" +
            "where lfa1.code=:code and\n" +
            "lfa1.name <> '$empty$'\n" +
            " and lfa1.bDate=(select max(lfa2.bDate) from LdvFinAppl lfa2\n" +
            " where lfa2.code=lfa1.code and lfa2.bDate<=:bdate)")
    String getAddInfoValue(@Param("code") String code, @Param("bdate") Date nullDate);

    /**
     * Same version choice as getAddInfoValue, but the row must also have atype 3; the result is a
     * single String.
     */
    @Query(value="select lfa1.addInfo from LdvFinAppl lfa1\n" +
            "          where lfa1.code=:code and lfa1.atype=3 and\n" +
            "          lfa1.name <> '$empty$'\n" +
            "           and lfa1.bDate=(select max(lfa2.bDate) from LdvFinAppl lfa2\n" +
            "           where lfa2.code=lfa1.code and lfa2.bDate<=:bdate)\n" +
            "          order by lfa1.code")
    String getAddInfoValue2(@Param("code") String code, @Param("bdate") Date nullDate);
}
