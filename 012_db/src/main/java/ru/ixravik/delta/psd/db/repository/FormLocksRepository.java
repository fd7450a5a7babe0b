/*
 * Transactional store of form locks keyed by form code, bank number, report date and keyR, with
 * finds and deletes per lock, per user and per instance id.
 */
package ru.ixravik.delta.psd.db.repository;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.FormLocks;
import ru.ixravik.delta.psd.db.entity.FormLocksPK;

@Repository
@Transactional
public interface FormLocksRepository extends CrudRepository<FormLocks, FormLocksPK> {

    FormLocks findByFormCodeAndBikAndRepDateAndKeyR(String formCode, int bik, Date repDate, String keyR);

    /**
     * Returns how many rows were removed, so 0 shows that no such lock existed.
     */
    int deleteByFormCodeAndBikAndRepDateAndKeyR(String formCode, int bik, Date repDate, String keyR);

    void deleteByUserName(String userName);

    void deleteByInstId(String instId);

    /**
     * Removes only this instance's locks whose lockDate is earlier than the cutoff and reports how
     * many went, leaving other instances' locks untouched.
     */
    int deleteByInstIdAndLockDateBefore(String instId, LocalDateTime localDateTime);

    void deleteAll();

    List<FormLocks> findAllBy();
    List<FormLocks> findByUserName(String userName);
    List<FormLocks> findByInstId(String instId);
    List<FormLocks> findByInstIdAndLockDateBefore(String instId, LocalDateTime localDateTime);
}
