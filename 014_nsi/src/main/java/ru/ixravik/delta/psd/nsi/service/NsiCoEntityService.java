/*
 * Persistence layer for the classifier retrieval: typed reads and writes of the status rows named
 * by NsiCoStatus, request and request-file records, and the classifier list. Status updates around
 * a load each run in their own transaction on nsiTransactionManager, so they commit even if the
 * surrounding work rolls back. Each typed getter and setter fits the NsiCoStatusT of a constant,
 * e.g. LASTBEG is DT and is read with getNsiCoStatusDatetime, while FILEALL is INT and is written
 * with setNsiCoStatusInteger.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.dto.NsiCoLoadResult;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequest;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;

public interface NsiCoEntityService {

	List<DeltaNsiCoStatus> listNsiCoStatus();
	List<DeltaNsiCoStatus> listNsiCoStatusUI();

	// запись в транзакции не р/б
	@Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
	void updateStatusBeforeLoad(LocalDateTime today) throws NsiCoException;
	/**
	 * REQUIRES_NEW suspends any caller transaction, so the file counts written here stay committed
	 * even if the load itself is rolled back.
	 */
	@Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
	void updateStatusAfterLoad(LocalDateTime today, int fileAll, int fileErr, int fileWarn) throws NsiCoException;
	/**
	 * Also in its own new transaction, so it commits independently of the interrupted work that
	 * calls it.
	 */
	@Transactional(transactionManager = "nsiTransactionManager", propagation = Propagation.REQUIRES_NEW)
	void restoreStatusAfterBreak();

	/**
	 * Raw stored text of one status row; only the typed variants below declare NsiCoException.
	 */
	String getNsiCoStatus(NsiCoStatus nsiCost);
	boolean getNsiCoStatusBoolean(NsiCoStatus nsiCost) throws NsiCoException;
	Integer getNsiCoStatusInteger(NsiCoStatus nsiCost) throws NsiCoException;
	LocalDateTime getNsiCoStatusDatetime(NsiCoStatus nsiCost) throws NsiCoException;
	String getNsiCoStatusString(NsiCoStatus nsiCost) throws NsiCoException;

	void setNsiCoStatusBoolean(NsiCoStatus nsiCost, boolean value) throws NsiCoException;
	void setNsiCoStatusInteger(NsiCoStatus nsiCost, int value) throws NsiCoException;
	void setNsiCoStatusDatetime(NsiCoStatus nsiCost, LocalDateTime value) throws NsiCoException;
	void setNsiCoStatusString(NsiCoStatus nsiCost, String value) throws NsiCoException;

	List<DeltaNsiCoRequest> listNsiCoRequest();
	void initNsiCoRequest(LocalDateTime reqTs, String user);
	Optional<DeltaNsiCoRequest> getNsiCoRequest(LocalDateTime reqTs);
	/**
	 * This overload takes a whole DeltaNsiCoRequest rather than a file record, and the argument
	 * type alone tells it apart from the two-argument form.
	 */
	void addNsiCoRequestFile(DeltaNsiCoRequest requestFile);
	/**
	 * The request is identified by reqTs, its key, and receives the end time and the load result.
	 */
	void updateNsiCoRequest(LocalDateTime reqTs, LocalDateTime endTs, NsiCoLoadResult loadResult);

	List<DeltaNsiCoRequestFile> listNsiCoRequestFile();

	List<DeltaNsiCoRequestFile> listNsiCoRequestFileByReqTs(LocalDateTime reqTs) throws NsiCoException;
	void addNsiCoRequestFile(LocalDateTime nextBeg, DeltaNsiCoRequestFile file) throws NsiCoException;

	List<DeltaNsiCoCls> listNsiCoCls();
	/**
	 * Returns the DeltaNsiCoCls built from the given description.
	 */
	DeltaNsiCoCls updateNsiCoCls(CoClsDesc desc);
}
