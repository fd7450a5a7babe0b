/*
 * Maintains NSI table and column descriptions and stream records, and the two table writes run in
 * transactions on nsiTransactionManager.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiStream;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;

public interface NsiEntityService {

	@Transactional(transactionManager = "nsiTransactionManager")
	void createNsiTableDesc(NsiDbfFile dataFile);
	@Transactional(transactionManager = "nsiTransactionManager")
	void updateNsiTableLoad(DeltaNsiTable nsiTable);

	List<NsiColumnInfo> listNsiColumnInfoByNsitmpl(String nsiTmpl);
	List<NsiColumnInfo> listNsiColumnInfoByTable(String tableName);
	List<String> listOrderedColumnNameByTable(String tableName);

	/**
	 * Returns the stream record after it is added or updated, with status and msg describing the
	 * file's current state.
	 */
	DeltaNsiStream addOrUpdateStream(NsiDbfFile nsiFile, NsiStreamLoadService.StreamStatus status, String msg);
	int deleteNewStatusStream();
	/**
	 * The matching repository query takes a String status and a cut-off Date rather than an enum
	 * and a day count.
	 */
	int deleteStatusDateStream(NsiStreamLoadService.StreamStatus status, int days);
	int deleteStatusesDateStream(List<NsiStreamLoadService.StreamStatus> statusList, int days);
}
