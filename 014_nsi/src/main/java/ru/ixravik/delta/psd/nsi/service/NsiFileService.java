/*
 * File-system side of NSI loading: resolves configured directories, lists and checks data files,
 * unpacks archive entries and moves source files to the archive or mistake folders.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.io.File;
import java.util.List;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.nsi.dto.NsiArchInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;

public interface NsiFileService {

	/**
	 * Fields in an interface are implicitly public static final, so every implementer and caller
	 * shares these four type names.
	 */
	String ARJ = "ARJ";
	String ZIP = "ZIP";
	String DBF = "DBF";
	String XML = "XML";
	File getPathNsi(ConfigService.NsiDir nsiDir);
	List<NsiDataFile> getListNsi();
	List<NsiDataFile> getListNsi(ConfigService.NsiDir nsiDir);
	boolean checkFile(NsiDbfFile entry, ConfigService.NsiDir nsiDir);
	NsiArchInfo getDataFileList(NsiDataFile entry);
	NsiDataFile getNsi(String file);
	/**
	 * Two unpack forms: one extracts a named entry from an archive into a File, the other unpacks
	 * an entry from a source to a destination directory and reports success as a boolean.
	 */
	File unpackFile(NsiDataFile archive, String fileName);
	boolean unpackFile(NsiDbfFile entry, ConfigService.NsiDir src, ConfigService.NsiDir dest);
	boolean isDbfFilename(String fileName);
	boolean moveNsiSourceToMistake(String fileName);
	boolean moveNsiSourceToArchive(String fileName);
	boolean isArchive(NsiDbfFile entry);
	/**
	 * Overloaded for both file types, so an archive check works on a DBF entry or on a whole data
	 * file.
	 */
	boolean isArchive(NsiDataFile nsiFile);

	void checkAndUpdateNsiInfo(NsiDbfFile entry, ConfigService.NsiDir nsiDir);
}
