/*
 * Loads NSI data files from a configured directory, an arbitrary path or an uploaded stream,
 * creates description tables and deletes file entries.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidFileException;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidStructException;
import ru.ixravik.delta.psd.nsi.exception.NsiLoadException;

public interface NsiLoadService {

	NsiDbfFile loadNsi(NsiDbfFile dataDBF, ConfigService.NsiDir nsiDir);
	boolean createNsiDescTable(NsiDbfFile nsiDbf);
	List<NsiDataFile> deleteNsiDataFiles(List<NsiDataFile> list);
	List<NsiDbfFile> deleteNsi(List<NsiDbfFile> list);

	/**
	 * Takes the raw parts of an upload (original and stored names, modification date, size and
	 * stream) rather than a framework type.
	 */
	NsiDbfFile loadNsiFile(String originalFilename, String name, Date lastModifiedDate, long size, InputStream inputStream);
	NsiDbfFile loadNsi(NsiDbfFile nsiFile, String fileDir) ;
	NsiDbfFile getNsiDbfFile(String name);

	/**
	 * Unlike the loaders that return an NsiDbfFile, this one reports failure through three
	 * distinct checked exceptions.
	 */
	void loadNsiByName(String loadingNsiFileName) throws NsiInvalidFileException, NsiInvalidStructException, NsiLoadException;

	void updateLoadInfo(String loadingNsiFileName);
}
