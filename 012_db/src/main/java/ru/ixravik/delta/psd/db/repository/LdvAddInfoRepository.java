/*
 * Transactional access to additional-info records keyed by unicode and code, including one query
 * that fetches role and group name entries.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.LdvAddInfo;
import ru.ixravik.delta.psd.db.entity.LdvAddInfoPK;

@Repository
@Transactional
public interface LdvAddInfoRepository extends CrudRepository<LdvAddInfo, LdvAddInfoPK> {

    /**
     * Both methods match on unicode together with code; the find returns a single entity, so one
     * pair is expected to match at most one row.
     */
    void deleteByUnicodeAndCode(String unicode, String code);
    LdvAddInfo findByUnicodeAndCode(String unicode, String code);

    /**
     * Возвращает записи по ролям и группам
     * @return список записей по ролям и группам
     */
    @Query("select ai from LdvAddInfo ai where ai.code = '$role_name$' or ai.code = '$group_name$'")
    List<LdvAddInfo> findAllRolesAndGroups();
}
