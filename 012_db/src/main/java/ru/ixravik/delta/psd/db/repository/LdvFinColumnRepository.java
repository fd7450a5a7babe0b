/*
 * Queries over dated column definitions of a form. Every colcode is versioned on its own, and a
 * request for a date uses each column's latest bdate not later than that date. Columns whose
 * version in force is named '$empty$' are dropped, and the results follow aorder.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvFinColumn;
import ru.ixravik.delta.psd.db.entity.LdvFinColumnPK;

@Repository
public interface LdvFinColumnRepository extends CrudRepository<LdvFinColumn, LdvFinColumnPK> {

    /**
     * The max is taken before the '$empty$' test, so a column is removed once its newest version
     * is empty; for versions 2020 'X' and 2022 '$empty$', bdate 2023 drops it and bdate 2021 keeps
     * it.
     */
    @Query(value="select d1.colcode from LdvFinColumn d1 where d1.code=:code and d1.name<>'$empty$'\n" +
            " and d1.bdate=(select max(d2.bdate) from LdvFinColumn d2\n" +
            " where d2.code=d1.code and d2.colcode=d1.colcode and \n" +
            " d2.bdate<=:bdate) order by d1.aorder")
    List<String> getColList(@Param("code") String code, @Param("bdate") Date bdate);

    /**
     * Uses the same version choice as getColList but returns whole column entities in aorder.
     */
    @Query(value="select d1 from LdvFinColumn d1 where d1.code=:code and d1.name<>'$empty$'\n" +
            " and d1.bdate=(select max(d2.bdate) from LdvFinColumn d2\n" +
            " where d2.code=d1.code and d2.colcode=d1.colcode and \n" +
            " d2.bdate<=:bdate) order by d1.aorder")
    List<LdvFinColumn> getFinColumn(@Param("code") String code, @Param("bdate") Date bdate);

    /**
     * Returns the form code when at least two columns in force share an aorder value, and returns
     * no code when every aorder is unique.
     */
    @Query(value="select distinct d1.code from LdvFinColumn d1 where d1.code=:code and d1.name<>'$empty$'\n" +
            "           and d1.bdate=(select max(d2.bdate) from LdvFinColumn d2\n" +
            "           where d2.code=d1.code and d2.colcode=d1.colcode and \n" +
            "           d2.bdate<=:bdate) group by d1.code, d1.aorder having count(d1) > 1")
    String getDuplAorderCodeList(@Param("code") String code, @Param("bdate") Date bdate);

}
