/*
 * Transactional queries over which organisations, by bik held here as a String, each user account
 * may access, with derived deletes by user or by bik.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.EloUsersOrgAccess;
import ru.ixravik.delta.psd.db.entity.EloUsersOrgAccessPK;

@Repository
@Transactional
public interface EloUsersOrgAccessRepository extends CrudRepository<EloUsersOrgAccess, EloUsersOrgAccessPK> {

    void deleteByUserid(int userid);
    void deleteByBik(String bik);

    List<EloUsersOrgAccess> findByUseridOrderByBik(int userid);

    /**
     * Returns names only of accounts whose usrpwd is not 'role', so groups holding this bik are
     * left out.
     */
    @Query(value = "select eu.usrname from EloUsersOrgAccess euoa join EloUsers eu on eu.usrid = euoa.userid where euoa.bik = :bik and eu.usrpwd <> 'role'")
    List<String> getUsersByBik(String bik);

    /**
     * Lists each bik granted to at least one account, once each, in no set order.
     */
    @Query(value = "select distinct euoa.bik from EloUsersOrgAccess euoa")
    List<String> getDistinctBik();

}
