/*
 * Lists, inspects, unpacks and moves reference-data source files kept in directories supplied by
 * the configuration service. Directory listings keep regular files ending in arj, dbf, xml or zip,
 * and wrap each one in a data-file descriptor holding its upper-case extension, length and
 * modification date. Archive work is delegated to the 7-Zip archive service: listing entries
 * (keeping only .dbf and .xml), unpacking one entry, and reading an entry's metadata. Source files
 * can be moved from the INPUT directory into ARCHIVE or MISTAKE. The only state is the two
 * injected services.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.nsi.dto.FileInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiArchInfo;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.SevenZipArchiveService;

@Service
@Slf4j
public class NsiFileServiceImpl implements NsiFileService {

    public static final String APPEND = "APPEND";
    public static final String REPLACE = "REPLACE";
    public static final String CREATE = "CREATE";

    private final SevenZipArchiveService sevenZipArchiveService;
    private final ConfigService configService;

    public NsiFileServiceImpl(SevenZipArchiveService sevenZipArchiveService, ConfigService confService) {
        this.sevenZipArchiveService = sevenZipArchiveService;
        this.configService = confService;
    }

    @Override
    public File getPathNsi(ConfigService.NsiDir dir) {
        // A null dir selects the root path from the no-argument config getter; any other value
        // selects that subdirectory's path.
        return new File(dir == null ? configService.getPathNsi() : configService.getPathNsi(dir));
    }

    @Override
    public List<NsiDataFile> getListNsi() {
        List<NsiDataFile> list = new ArrayList<>();

        File dirNsi = getPathNsi(null);
        // listFiles returns null when the path is missing, is not a directory, or cannot be read.
        // The filter ignores case, so "DATA.ZIP" passes.
        File[] files = dirNsi.listFiles(new FileExtFilter("arj", "dbf", "xml", "zip"));
        if (Objects.isNull(files)) {
            log.error("Nsi Dir '{}' not exists or not a directory", dirNsi.getAbsolutePath());
            return list;
        }

        // isFile drops directories whose names happen to end in a matched extension, such as a
        // folder named "old.zip".
        if (files.length > 0) {
            list.addAll(Arrays.stream(files)
                    .filter(File::isFile)
                    .map(file -> new NsiDataFile(FileUtil.getFileExtUpper(file.getName()),
                            dirNsi.getAbsolutePath(), file.getName(), file.length(), new Date(file.lastModified()), false))
                    .collect(Collectors.toList()));
        }
        log.info("NsiFileService, getListNsi: {}", list.size());
        return list;
    }

    @Override
    public List<NsiDataFile> getListNsi(ConfigService.NsiDir dir) {
        List<NsiDataFile> list = new ArrayList<>();

        // Works like the root listing but on one subdirectory. A null dir would list the root and
        // then throw NullPointerException at dir.getPath() in the log calls below.
        File dirNsi = getPathNsi(dir);
        File[] files = dirNsi.listFiles(new FileExtFilter("arj", "dbf", "xml", "zip"));
        if (Objects.isNull(files)) {
            log.error("Nsi Subdir '{}' not exists or not a directory", dirNsi.getAbsolutePath());
            return list;
        }

        if (files.length > 0) {
            list.addAll(Arrays.stream(files)
                    .filter(File::isFile)
                    .map(file -> new NsiDataFile(FileUtil.getFileExtUpper(file.getName()),
                            dirNsi.getAbsolutePath(), file.getName(), file.length(),
                            new Date(file.lastModified()), false))
                    .collect(Collectors.toList()));
        }

        if (!list.isEmpty()) {
            log.info("NsiFileService, getListNsi: {}/{}", dir.getPath(), list.size());
        } else {
            // An empty result is logged at debug rather than info level.
            log.debug("NsiFileService, getListNsi: {}/{}", dir.getPath(), "empty");
        }
        return list;
    }

    @Override
    public boolean checkFile(NsiDbfFile nsiDbfFile, ConfigService.NsiDir dir) {
        // The source name is resolved against the dir's path. The result is true only for an
        // existing, readable regular file, so a directory or a missing file gives false.
        File file = Paths.get(configService.getPathNsi(dir), nsiDbfFile.getSource()).toFile();
        return file.isFile() && file.canRead();
    }

    @Override
    public NsiArchInfo getDataFileList(NsiDataFile nsiDataFile) {

        log.info("NsiFileService, Arch Data File List for {}/{}",
                nsiDataFile.getPathName(), nsiDataFile.getDataFilename());
        // Only entries whose names end in .dbf or .xml, in any case, are kept. Each keeps the
        // path, length and date reported by the archive service, and the result pairs the
        // archive's own name and upper-case extension with this filtered list.
        List<NsiDataFile> list = sevenZipArchiveService.getArchFileList(nsiDataFile.getPathName(), nsiDataFile.getDataFilename())
                .stream()
                .filter((f) -> isDataFilename(f.getFileName()))
                .map((file) ->
                        new NsiDataFile(FileUtil.getFileExtUpper(file.getFileName()),
                                file.getFilePath(),
                                file.getFileName(),
                                file.getFileLen(),
                                file.getFileDate(),
                                false)).collect(Collectors.toList());

        log.info("NsiFileService, Arch Data File List, return {} ", list.size());
        return new NsiArchInfo(
                nsiDataFile.getDataFilename(),
                FileUtil.getFileExtUpper(nsiDataFile.getDataFilename()),
                list
        );
    }

    @Override
    public NsiDataFile getNsi(String dataFilename) {
        log.info("NsiFileService, Get Nsi for {} ", dataFilename);
        NsiDataFile nsiDataFile = null;
        // The name is resolved against the root directory with no subdirectory. The method returns
        // null when the file is absent, not a regular file, or unreadable, so callers must check
        // for null.
        File fileNsi = new File(Paths.get(configService.getPathNsi(), dataFilename).toString());
        if (fileNsi.exists() && fileNsi.isFile() && fileNsi.canRead()) {
            nsiDataFile = new NsiDataFile(
                    FileUtil.getFileExtUpper(fileNsi.getName()),
                    fileNsi.getParent(),
                    dataFilename, fileNsi.length(),
                    new Date(fileNsi.lastModified()),
                    false);
        }
        return nsiDataFile;
    }

    @Override
    public File unpackFile(NsiDataFile sourceDataFile, String filename) {
        log.info("NsiFileService, unpackFile {} from {}/{}",
                filename,
                sourceDataFile.getPathName(), sourceDataFile.getDataFilename());

        File file;
        try {
            // A new temporary directory prefixed "xml_" is created on each call, so repeated
            // unpacks never share a target. Creating it is what can throw IOException, and both
            // that failure and an invalid archive result give null.
            FileInfo fileInfo = sevenZipArchiveService.unpackFile(sourceDataFile.getPathName(), sourceDataFile.getDataFilename(), Files.createTempDirectory("xml_").toString(), filename);
            if (fileInfo.isValid()) {
                file = new File(Paths.get(fileInfo.getFilePath(), fileInfo.getFileName()).toString());
                log.debug("NsiFileService, unpackFile file '{}'", file.getAbsolutePath());
            } else {
                file = null;
            }
        } catch (IOException e) {
            log.error("NsiFileService, unpackFile error", e);
            file = null;
        }
        return file;
    }

    @Override
    public boolean unpackFile(NsiDbfFile nsiDbfFile, ConfigService.NsiDir fromDir, ConfigService.NsiDir toDir) {

        log.info("NsiFileService, unpackFile {} from {}/{} to {}",
                nsiDbfFile.getDbfName(),
                fromDir.getPath(), nsiDbfFile.getSource(),
                toDir.getPath());
        boolean result = false;

        // The entry named by getDbfName is extracted from the archive in fromDir directly into
        // toDir. The method returns true only when the archive service reports a valid result;
        // failure details reach only the debug log.
        FileInfo fileInfo = sevenZipArchiveService.unpackFile(configService.getPathNsi(fromDir), nsiDbfFile.getSource(), configService.getPathNsi(toDir), nsiDbfFile.getDbfName());
        if (fileInfo.isValid()) {
            File file = new File(Paths.get(fileInfo.getFilePath(), fileInfo.getFileName()).toString());
            log.debug("NsiFileService, unpackFile file '{}'", file.getAbsolutePath());
            result = true;
        } else {
            log.debug("NsiFileService, unpackFile '{}' from '{}/{}' fail: {}", nsiDbfFile.getDbfName(), fileInfo.getSourcePath(), fileInfo.getSourceName(), fileInfo.getMsg());
            result = false;
        }
        return result;
    }

    @Override
    public boolean isDbfFilename(String dbfName) {
        // This is a case-insensitive suffix test, so "ORG.DBF" gives true; a null name throws.
        return dbfName.toLowerCase().endsWith(".dbf");
    }

    @Override
    public boolean moveNsiSourceToMistake(String dataFilename) {
        // The source is always taken from the INPUT directory (see moveNsiSource).
        return moveNsiSource(dataFilename, ConfigService.NsiDir.MISTAKE);
    }

    @Override
    public boolean moveNsiSourceToArchive(String dataFilename) {
        return moveNsiSource(dataFilename, ConfigService.NsiDir.ARCHIVE);
    }

    @Override
    public boolean isArchive(NsiDbfFile nsiDbfFile) {
        // An exact, case-sensitive comparison against upper-case codes, so a lower-case "zip"
        // type, or DBF and XML sources, count as non-archives.
        return "ARJ".equals(nsiDbfFile.getSourceType()) || "ZIP".equals(nsiDbfFile.getSourceType());
    }

    @Override
    public boolean isArchive(NsiDataFile nsiDataFile) {
        return "ARJ".equals(nsiDataFile.getFileType()) || "ZIP".equals(nsiDataFile.getFileType());
    }

    @Override
    public void checkAndUpdateNsiInfo(NsiDbfFile nsiDbfFile, ConfigService.NsiDir dir) {
        // Reloads the descriptor's source and dbf lengths and dates from disk. A mismatch only
        // produces a warning, and the new values are written either way; a missing file leaves the
        // descriptor unchanged.
        File file = Paths.get(configService.getPathNsi(dir), nsiDbfFile.getSource()).toFile();
        if (!file.exists()) {
            log.error("Check Nsi Info source file not exists {}", nsiDbfFile.getSource());
            return;
        }

        long realLen = file.length();
        Date realDate = new Date(file.lastModified());
        // Date equality compares milliseconds, so a stored date that differs only below one second
        // still counts as changed.
        if (realLen != nsiDbfFile.getSourceLen() || !realDate.equals(nsiDbfFile.getSourceDate())) {
            log.warn("Check Nsi Info: source file len or date changed {}", nsiDbfFile.getSource());
        }
        nsiDbfFile.setSourceLen(realLen);
        nsiDbfFile.setSourceDate(realDate);

        // For an archive, the dbf fields come from the named entry's metadata inside it. For a
        // plain file the source is itself the dbf, so it gets the same length and date as the
        // source.
        if (isArchive(nsiDbfFile)) {
            FileInfo fileInfo = sevenZipArchiveService.getArchFileInfo(configService.getPathNsi(dir), nsiDbfFile.getSource(), nsiDbfFile.getDbfName());
            if (fileInfo.getFileLen() != nsiDbfFile.getDbfLen() || !fileInfo.getFileDate().equals(nsiDbfFile.getDbfDate())) {
                log.warn("Check Nsi Info: nsi file len or date changed {}", nsiDbfFile.getDbfName());
            }
            nsiDbfFile.setDbfLen(fileInfo.getFileLen());
            nsiDbfFile.setDbfDate(fileInfo.getFileDate());
        } else {
            nsiDbfFile.setDbfLen(realLen);
            nsiDbfFile.setDbfDate(realDate);
        }
    }

    /**
     * Returns true when the file in INPUT is missing or not a regular file, because nothing to
     * move counts as success. It returns false only when the move throws. REPLACE_EXISTING
     * overwrites a file of the same name in the target directory.
     */
    private boolean moveNsiSource(String dataFilename, ConfigService.NsiDir toDir) {

        boolean res = true;
        Path filePath = Paths.get(configService.getPathNsi(ConfigService.NsiDir.INPUT), dataFilename);
        if (!filePath.toFile().exists() || !filePath.toFile().isFile()) {
            return res;
        }

        Path targetPath = Paths.get(configService.getPathNsi(toDir), dataFilename);
        try {
            Files.move(filePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            res = false;
            // SLF4J treats an exception given after the filled placeholders as a throwable and
            // logs its stack trace.
            log.error("Move Nsi File error: '{}' to '{}'", dataFilename, toDir.getPath(), e);
        }
        return res;
    }

    private boolean isDataFilename(String dataFilename) {
        // Matches names ending in .dbf or .xml in any case, for example "Data.XML".
        return dataFilename.toLowerCase().endsWith(".dbf") || dataFilename.toLowerCase().endsWith(".xml");
    }

    /**
     * Extensions are normalised once in the constructor to lower case with a leading dot, for
     * example "ZIP" becomes ".zip".
     */
    private static class FileExtFilter implements FilenameFilter {
        private final String[] ext;

        public FileExtFilter(String... ext) {
            this.ext = Arrays.stream(ext).map(e -> "." + e.toLowerCase()).toArray(String[]::new);
        }

        @Override
        public boolean accept(File dir, String name) {
            // The name is lower-cased before the suffix test, so "report.Zip" matches, while
            // "archivezip" does not because it lacks the dot.
            return Arrays.stream(ext).anyMatch(e -> name.toLowerCase().endsWith(e));
        }
    }
}
