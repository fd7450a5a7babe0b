/*
 * Declares listing and extracting the entries of an archive file, with results as FileInfo.
 * Single-entry methods name the entry by filename, and output goes to a directory the caller
 * supplies.
 */
package ru.ixravik.delta.foiv.common.service;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.exception.SevenZipArchException;

public interface SevenZipArchiveService {
    List<FileInfo> getArchFileList(File archFile);

    FileInfo getArchFileInfo(File archFile, String filename);

    FileInfo unpackFile(File archFile, Path tempOutputDir, String filename);

    /**
     * Only unpackFiles and extractFiles declare SevenZipArchException.
     */
    List<FileInfo> unpackFiles(File archFile, Path tempOutputDir) throws SevenZipArchException;

    List<FileInfo> extractFiles(File archFile, Path tempOutputDir) throws SevenZipArchException;
}
