/*
 * Declares 7-Zip archive operations, each taking a password: unpack one file into a directory,
 * list an archive's files, and read one file's info.
 */
package ru.ixravik.delta.psd.nsi.service;

import java.util.List;

import ru.ixravik.delta.psd.nsi.dto.FileInfo;

public interface SevenZipArchiveService {
	public FileInfo unpackFile(String catDbf, String fileName, String dirDbf, String password);
	public List<FileInfo> getArchFileList(String catArch, String password);
	public FileInfo getArchFileInfo(String fileDbf, String catDbf, String password);
}
