/*
 * Transactional queries linking user accounts to the forms they may access. In each paired user
 * and group query, rows whose account usrpwd equals 'role' are groups and are returned as ids,
 * while all other accounts are users and are returned as names. The di, ds and dd flags filter
 * access entries further, and the derived deletes clear an account's or a form's entries.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.EloUsersAccess;
import ru.ixravik.delta.psd.db.entity.EloUsersAccessPK;

@Repository
@Transactional
public interface EloUsersAccessRepository extends CrudRepository<EloUsersAccess, EloUsersAccessPK> {

    /**
     * Each element is one result row of user name, user id and form name for accounts with ibdArx
     * of at least 1, sorted by user then form.
     */
    @Query(value = "select u.usrname, a.userid, a.formname from EloUsersAccess a join EloUsers u on a.userid = u.usrid where u.ibdArx >= 1 order by u.usrname, a.formname")
    List<Object> getUsersAndForms ();

    /**
     * Skips the entries whose form name begins with $role$, so only real form names are listed,
     * once each and in order.
     */
    @Query(value = "select distinct a.formname from EloUsersAccess a where a.formname not like '$role$%' order by a.formname")
    List<String> getFormList();

    /**
     * Same join as the group query below but with the 'role' test reversed, so together they split
     * one form's access holders into user names and group ids.
     */
    @Query(value = "select eu.usrname from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.di = :di and eu.usrpwd <> 'role'")
    List<String> getUsersByFormnameAndDi(String formname, int di);

    @Query(value = "select eu.usrid from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.di = :di and eu.usrpwd = 'role'")
    List<Integer> getGroupsByFormnameAndDi(String formname, int di);

    @Query(value = "select eu.usrname from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.ds = :ds and eu.usrpwd <> 'role'")
    List<String> getUsersByFormnameAndDs(String formname, int ds);

    @Query(value = "select eu.usrid from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.ds = :ds and eu.usrpwd = 'role'")
    List<Integer> getGroupsByFormnameAndDs(String formname, int ds);

    /**
     * Lists every non-group user with any entry for the form, whatever its di, ds or dd flags.
     */
    @Query(value = "select eu.usrname from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eu.usrpwd <> 'role'")
    List<String> getUsersByFormname(String formname);

    @Query(value = "select eu.usrname from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.dd = :dd and eu.usrpwd <> 'role'")
    List<String> getUsersByFormnameAndDd(String formname, int dd);

    @Query(value = "select eu.usrid from EloUsersAccess eua join EloUsers eu on eu.usrid = eua.userid where eua.formname = :formname and eua.dd = :dd and eu.usrpwd = 'role'")
    List<Integer> getGroupsByFormnameAndDd(String formname, int dd);

    /**
     * Gives an account's entries sorted by form name; findByUserid returns the same rows in no set
     * order.
     */
    List<EloUsersAccess> findByUseridOrderByFormname(int userid);
    List<EloUsersAccess> findByUserid(int userid);

    List<EloUsersAccess> findAll();

    /**
     * Derived deletes run inside the interface's transaction, which Spring Data needs for delete
     * queries.
     */
    void deleteByUserid(int userid);

    void deleteByFormname(String formname);
}
