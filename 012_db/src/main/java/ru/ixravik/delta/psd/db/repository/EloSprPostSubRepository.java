/*
 * Queries over the post-type directory that map form codes to post types and find every form code
 * sharing one post type.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.psd.db.entity.EloSprPostSub;
import ru.ixravik.delta.psd.db.entity.EloSprPostSubPK;

@Repository
public interface EloSprPostSubRepository extends CrudRepository<EloSprPostSub, EloSprPostSubPK> {

    /**
     * The inner query reads the posttype of the given code, and the outer query returns every code
     * with that posttype, including the given code.
     */
    @Query(value = "select code from EloSprPostSub where posttype = (select posttype from EloSprPostSub where code = :code)")
    List<String> getFormCodeListByCode(@Param("code") String code);

    @Query(value = "select posttype from EloSprPostSub where code = :code")
    String getPosttypeByCode (@Param("code") String code);

    /**
     * Finds the post type that LdvFinString holds, in arrcode, for this okud at the latest bdate
     * not after repdate, then lists its form codes in order; only strcode is lower-cased, so okud
     * must be passed in lower case to match.
     */
    @Query(value = "select code from EloSprPostSub where posttype = (select lfs.arrcode from LdvFinString lfs where code='posttype' and lower(lfs.strcode) = :okud and lfs.bdate=(select max(d2.bdate) from LdvFinString d2 where d2.code=lfs.code and d2.strcode=lfs.strcode and d2.bdate<=:repdate)) order by code")
    List<String> getFormCodeListByOkud(@Param("okud") String okud, @Param("repdate") Date repdate);
}
