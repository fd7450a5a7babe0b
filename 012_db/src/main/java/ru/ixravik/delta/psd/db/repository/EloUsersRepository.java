package ru.ixravik.delta.psd.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.EloUsers;
import ru.ixravik.delta.psd.db.entity.EloUsersPK;

@Repository
@Transactional
public interface EloUsersRepository extends CrudRepository<EloUsers, EloUsersPK> {

    /**
     * Возвращает максимальное значение usrid
     *
     * @return integer значение
     */
    @Query("select max(u.usrid) from EloUsers u")
    Integer getMaxUserId();

    /**
     * @return список активных пользователей
     */
    @Query(value = "select distinct u.usrname from EloUsers u where u.ibdArx = 1 order by u.usrname")
    List<String> getUserList();

    /**
     * Возвращает список активных дублированных пользователей в нижнем регистре.
     * @return список имен пользователей, приведенных к нижнему регистру
     */
    @Query(value = "select lower(u.usrname) from EloUsers u where u.ibdArx = 1 group by lower(u.usrname) having count(u) > 1")
    List<String> getDuplicatedUserList();

    /**
     * @return список активных пользователей и групп пользователей
     */
    @Query(value = "select distinct u.usrname from EloUsers u where u.ibdArx in (1, 3) order by u.usrname")
    List<String> getUsersAndGroups();

    void deleteByUsrid(int usrid);

    /**
     * For example, (1, "role") returns accounts with ibdArx of at least 1 that are not role
     * accounts.
     */
    List<EloUsers> findByIbdArxGreaterThanEqualAndUsrpwdNot(int ibdArx, String usrpwd);

    List<EloUsers> findByUsrname(String usrname);
    /**
     * Can return several rows, because names that differ only in case may coexist (see
     * getDuplicatedUserList).
     */
    List<EloUsers> findByUsrnameIgnoreCase(String usrname);

    /**
     * Дубли пользователей с одинаковым именем без учета регистра упорядоченные по дате (первая запись в списке самая старая)
     * @param usrname имя пользователя
     * @return список дублированных записей начинающийся с самой старой
     */
    List<EloUsers> findByUsrnameIgnoreCaseOrderByDate(String usrname);

    /**
     * Returns null when no user has this id.
     */
    EloUsers findByUsrid(int usrid);

    List<EloUsers> findAll();
}
