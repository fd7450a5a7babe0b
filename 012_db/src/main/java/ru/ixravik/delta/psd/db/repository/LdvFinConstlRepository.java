/*
 * Reads dated constant rows of a form for one keyr, taking the latest version of each string code
 * on or before a given date.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.LdvFinConstl;
import ru.ixravik.delta.psd.db.entity.LdvFinConstlPK;

@Repository
public interface LdvFinConstlRepository extends CrudRepository<LdvFinConstl, LdvFinConstlPK> {
    /**
     * The subquery groups versions by code, strcode and keyr, so each strcode gives at most one
     * row, the one with the greatest bdate not later than bdate.
     */
    @Query(value="select lc from LdvFinConstl lc where lc.code=:code and lc.keyr=:keyr and lc.bdate=(select max(lfc.bdate) from LdvFinConstl lfc where lc.code=lfc.code and lc.strcode=lfc.strcode and lc.keyr=lfc.keyr and lfc.bdate<=:bdate)")
    List<LdvFinConstl> getByCodeAndKeyrAndBdate(@Param("code") String code, @Param("keyr") String keyr, @Param("bdate") Date bdate);
}
