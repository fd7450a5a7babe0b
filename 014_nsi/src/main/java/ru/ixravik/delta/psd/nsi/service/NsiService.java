/*
 * Declares the NSI service contract, covering four groups of operations. It reads table
 * descriptions, columns, row counts and row data for DeltaNsiTable entities. It builds
 * descriptions of DBF data files and selects which ones to load. It also creates virtual table
 * descriptions and tracks load streams, whose status values come from
 * NsiStreamLoadService.StreamStatus.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiTableInfo;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiColumn;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

public interface NsiService {
	public List<NsiTableInfo> getNsiTableInfo();
	public List<NsiTableInfo> getNsiTableInfo(List<String> tableNames);
	public List<DeltaNsiTable> getNsiTables();
	public List<DeltaNsiTable> getNsiTables(List<String> tableNames);
	public Long getNsiTableCount();
	public DeltaNsiTable getNsiTable(String tableName);
	public DeltaNsiTable getNsiTableByTable(String tableName);
	public long getNsiColumnsNum(String tableName);
	public List<DeltaNsiColumn> getNsiColumns(String tableName);
	public List<Map<String, Object>> getNsiData(DeltaNsiTable table);
	/**
	 * Combines a DBF file and a data file, both given as NsiDataFile, into one NsiDbfFile
	 * description.
	 */
	public NsiDbfFile getDatafileDesc(NsiDataFile dbfFile, NsiDataFile dataFile);
	public List<NsiDbfFile> getListNsiToLoad(List<NsiDataFile> filter, boolean pure);
	public int getNsiRows(DeltaNsiTable table);
	public boolean createVirtNsiDesc(NsiDbfFile dbfFileParamsRequest);
	public boolean createVirtNsiTable(String tableName, String tableDesc);
	public boolean checkNsiTable(String tableTable);
	public void updateColumnLen(DeltaNsiTable table);
	public Set<String> getTableIgnoredCols(String table);
	
	/* работа со стримами */
	public List<NsiStreamInfo> getStreamInfo(String stream);
	/**
	 * Records a stream's status together with an error message, and receives a NotificationService
	 * to use while doing so.
	 */
	public void addOrUpdateStream(NsiDbfFile dbfFile, NsiStreamLoadService.StreamStatus status, String errorMessage, NotificationService notificationService);
	public void deleteNewStatusStream();
	public void deleteOldStream();	
}
