/*
 * Loads DBF data into NSI tables and reports a table's columns as info objects, as an ordered CSV
 * name list or as a set.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.util.List;
import java.util.Set;

import ru.ixravik.delta.common.dto.NsiColumnInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiTable;

public interface NsiDataLoadService {
	/**
	 * deleteAll is the delete option the method name refers to; the int result and the broad
	 * throws clause leave all failure handling to the caller.
	 */
	int loadDatafileOptionDelete(String exportDir, NsiDbfFile dataFile, DeltaNsiTable nsiTab, String keyField, Set<String> dbfFields, boolean deleteAll) throws Exception;
	List<NsiColumnInfo> getNsiColumn(String tabName);
	String getOrderedNsiColumnNameCsv(String tabName);
	Set<String> getNsiColumnSet(String tabName);
	Set<String> getVirtualCols();
}
