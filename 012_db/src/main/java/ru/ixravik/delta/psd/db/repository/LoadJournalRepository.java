/*
 * Spring Data repository for load journal entries keyed by form code, bik, report date and keyR.
 * The interface-level @Transactional runs every call in a transaction, which the derived delete
 * and the @Modifying updates need. The status updates hit all entries of a form, bik and date
 * regardless of keyR. updateByCtrlStatus moves entries from one control state to another across
 * all forms.
 */
package ru.ixravik.delta.psd.db.repository;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.LoadJournal;
import ru.ixravik.delta.psd.db.entity.LoadJournalPK;

@Repository
@Transactional
public interface LoadJournalRepository extends CrudRepository<LoadJournal, LoadJournalPK> {

	/**
	 * Matches the full journal key, so the list normally holds at most the one entry per keyR.
	 */
	List<LoadJournal> findByFormCodeAndBikAndRepDateAndKeyR(String formCode, int bik, Date repDate, String keyR);
	void deleteByFormCodeAndBikAndRepDateAndKeyR(String formCode, int bik, Date repDate, String keyR);
	void deleteAll();
	/**
	 * Returns a List, where the inherited findAll returns an Iterable.
	 */
	List<LoadJournal> findAllBy();
	List<LoadJournal> findByStatus(String status);
	List<LoadJournal> findByStatusAndCtrlStatus(String status, String ctrlStatus);
	
	/**
	 * Sets the load status and message and clears ctrlStatus, so any earlier control result for
	 * that form, bik and date is dropped with it.
	 */
	@Modifying
	@Query("update LoadJournal lj set lj.status = :status, lj.message = :message, lj.ctrlStatus = null where lj.formCode = :code and lj.bik = :bik and lj.repDate = :date")
	void updateStatusAndMessage(@Param("code") String code, @Param("bik") int bik, @Param("date") Date date, @Param("status") String status, @Param("message") String message);

	/**
	 * Writes only the control status and message and leaves the load status as it is.
	 */
	@Modifying
	@Query("update LoadJournal lj set lj.ctrlStatus = :status, lj.message = :message where lj.formCode = :code and lj.bik = :bik and lj.repDate = :date")
	void updateCtrlStatusAndMessage(@Param("code") String code, @Param("bik") int bik, @Param("date") Date date, @Param("status") String status, @Param("message") String message);

	/**
	 * Matched on ctrlStatus alone, across all forms and banks; returns the number of rows changed,
	 * so three entries holding :status give 3. A null status matches nothing, because SQL equality
	 * with null is never true.
	 */
	@Modifying
	@Query("update LoadJournal lj set lj.ctrlStatus = :newStatus, lj.message = :message where lj.ctrlStatus = :status")
	int updateByCtrlStatus(@Param("status") String status, @Param("newStatus") String newStatus, @Param("message") String message);

}
