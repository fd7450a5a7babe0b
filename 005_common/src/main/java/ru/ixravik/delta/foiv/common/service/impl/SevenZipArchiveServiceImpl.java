/*
 * Reads and unpacks archives through the 7-Zip-JBinding native library, which init() loads into
 * the configured TEMP directory once after the bean is constructed. Each public method opens the
 * archive read-only through a RandomAccessFile wrapped in a RandomAccessFileInStream, lets
 * SevenZip detect the format, walks the items while skipping folders, and reports each result as a
 * FileInfo. A FileInfo carries the archive's path, name, length, modified date and upper-cased
 * format, plus data about the item. Listing and info lookup log their errors and return empty or
 * invalid results, while unpackFiles and extractFiles check their inputs and wrap failures in
 * SevenZipArchException. Output files are named by the item's file name alone, without its folder
 * inside the archive.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.exception.SevenZipArchException;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.ObjectUtil;

/**
 * Сервис работы с архивными файлами на основе SevenZipJBinding
 */
@Service
public class SevenZipArchiveServiceImpl implements SevenZipArchiveService {

    private static final Logger log = LoggerFactory.getLogger(SevenZipArchiveServiceImpl.class);

    /**
     * Log template with a single placeholder for the archive's absolute path, shared by the unpack
     * and extract methods.
     */
    static final String ARCH_NOT_EX = "Archive file not exists '{}'";

    /**
     * Supplies the TEMP directory into which init() unpacks the native library.
     */
    private final ConfigService configService;

    public SevenZipArchiveServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * Инициализация нативной библиотеки 7-Zip с распаковкой во временный каталог.
     */
    @PostConstruct
    void init() {
        // An initialization failure is only logged, so the bean still starts even when the native
        // library cannot be loaded.
        try {
            log.trace("initSevenZipFromPlatformJAR platforms: {}", SevenZip.getPlatformList());
            log.trace("initSevenZipFromPlatformJAR platform match: {}", SevenZip.getPlatformBestMatch());
            // Unpacks the platform-specific native library from the classpath jar into TEMP and
            // loads it, and must run before any openInArchive call.
            SevenZip.initSevenZipFromPlatformJAR(configService.getPathDir(FoivDir.TEMP).toFile());
            log.trace("initSevenZipFromPlatformJAR: {}", SevenZip.getSevenZipJBindingVersion());
        } catch (SevenZipNativeInitializationException e) {
            log.error("initSevenZipFromPlatformJAR error: {}", e.getMessage(), e);
        }
    }

    /**
     * Lower bound for item dates; getDateWithCheck replaces any earlier date with the archive's
     * own date.
     */
    static final Date DATE1970 = DateUtil.toDate("1970-01-01");

    /**
     * Returns one FileInfo per non-folder item, in archive order. If archfile is not a regular
     * file, or opening fails, the list is empty; if reading fails partway, the items added so far
     * are still returned, and the error is only logged.
     */
    @Override
    public List<FileInfo> getArchFileList(File archfile) {
        List<FileInfo> list = new ArrayList<>();
        if (archfile.isFile()) {
            ISimpleInArchive simpleInArchive = null;

            // A null format argument makes SevenZip detect the archive type from its content;
            // try-with-resources closes inArchive first and then the RandomAccessFile.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
                 IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))
            ) {
                simpleInArchive = inArchive.getSimpleInterface();
                for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                    String name = item.getPath();
                    // Splits the item path into file name and parent, e.g. "docs/a.txt" gives
                    // "a.txt" and "docs"; a top-level "a.txt" has a null parent, which is stored
                    // as ".".
                    String fname = Paths.get(name).getFileName().toString();
                    Path fpath = Paths.get(name).getParent();

                    if (!item.isFolder()) {
                        var file = new FileInfo();
                        file.setFilePath(fpath == null ? "." : fpath.toString());
                        file.setSourcePath(archfile.getPath());
                        file.setSourceName(archfile.getName());
                        file.setSourceLen(archfile.length());
                        file.setSourceDate(new Date(archfile.lastModified()));
                        file.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());
                        file.setFileName(fname);
                        file.setFileLen(item.getSize());
                        // A missing item date, or one before 1970-01-01, is replaced by the
                        // archive file's modification date.
                        file.setFileDate(getDateWithCheck(item.getLastWriteTime(), file.getSourceDate()));

                        list.add(file);
                    }
                }
            } catch (Exception e) {
                log.error("Open ARCH file: ", e);
            } finally {
                // Runs after try-with-resources has already closed inArchive; a SevenZipException
                // from this second close is ignored.
                try {
                    if (simpleInArchive != null) {
                        simpleInArchive.close();
                    }
                } catch (SevenZipException ignored) {
                }
            }
        }
        return list;
    }

    /**
     * Finds the first non-folder item whose bare file name equals filename and returns its size
     * and date; filePath is never set here. The result starts invalid with a "not found" message,
     * which stays if nothing matches, and an exception replaces that message with its own text.
     */
    @Override
    public FileInfo getArchFileInfo(File archfile, String filename) {
        log.debug("SevenZip get file info '{}' from '{}'", filename, archfile.getAbsolutePath());
        var fileInfo = new FileInfo();
        // заполняем информацию об архиве
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));

        // Default result, overwritten only by a match, so a missing archive or no match both
        // return valid=false.
        fileInfo.setValid(false);
        fileInfo.setMsg(String.format("File '%s' not found", filename));

        if (archfile.isFile()) {
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
                 IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
                ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();

                // The source type is filled only once the archive has opened, so it stays unset
                // when opening fails.
                fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

                for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                    String patharchname = item.getPath();
                    String fname = Paths.get(patharchname).getFileName().toString();

                    // Matching is case-sensitive and ignores folders, so "a/x.txt" and "b/x.txt"
                    // both match "x.txt" and the break keeps the first one.
                    if (!item.isFolder() && fname.equals(filename)) {
                        // заполняем информацию об искомом файле
                        fileInfo.setFileName(fname);
                        fileInfo.setFileLen(item.getSize());
                        fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                        fileInfo.setValid(true);
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("SevenZip get file info error: ", e);
                fileInfo.setMsg(e.getMessage());
            }

            if (!fileInfo.isValid()) {
                log.warn("SevenZip get file info: not valid '{}'", fileInfo.getMsg());
            }
        } else {
            log.warn("SevenZip get file info: archive not exists '{}'", archfile.getAbsolutePath());
        }

        return fileInfo;
    }

    /**
     * Extracts the non-folder items whose bare file name equals pathfilename into todir under that
     * same name. The loop stops at the first copy whose written length equals its declared size; a
     * copy that comes up short lets a later same-named item overwrite the file. A missing todir
     * makes FileOutputStream throw, which is caught and returned as an invalid result.
     */
    @Override
    public FileInfo unpackFile(File archfile, Path todir, String pathfilename) {
        log.info("Request to unpack '{}' from '{} to '{}'", pathfilename, archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        var fileInfo = new FileInfo();
        // заполняем информацию об архиве
        fileInfo.setSourcePath(archfile.getPath());
        fileInfo.setSourceName(archfile.getName());
        fileInfo.setSourceLen(archfile.length());
        fileInfo.setSourceDate(new Date(archfile.lastModified()));

        fileInfo.setValid(false);

        // A missing archive returns early with valid=false and no message, and no exception is
        // thrown.
        if (!archfile.isFile()) {
            log.warn(ARCH_NOT_EX, archfile.getAbsolutePath());
            return fileInfo;
        }

        ISimpleInArchive simpleInArchive = null;

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
             IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
            simpleInArchive = inArchive.getSimpleInterface();

            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();

                if (!item.isFolder() && fname.equals(pathfilename)) {
                    File outFile = todir.resolve(pathfilename).toFile();
                    long reallen = 0L;
                    // FileOutputStream truncates any existing file, and the stream is closed
                    // before the result fields are filled in.
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        reallen = saveItemToFile(item, out);
                    }
                    // заполняем информацию о извлеченном файле
                    fileInfo.setFilePath(todir.toFile().getAbsolutePath());
                    fileInfo.setFileName(fname);
                    fileInfo.setFileLen(reallen);
                    fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                    // Valid only when the bytes written match the declared size; e.g. a declared
                    // size of 1024 with failed writes leaves reallen below 1024, so the result is
                    // invalid and the search goes on.
                    fileInfo.setValid(reallen == item.getSize());

                    if (fileInfo.isValid()) {
                        break;
                    }
                }
            }

            // Set even after a successful extraction, so callers must rely on isValid, not on
            // whether a message is present.
            fileInfo.setMsg(String.format("Файл '%s' в архиве не найден", pathfilename));
        } catch (Exception e) {
            // Only the exception message is logged, with no stack trace, and it becomes the
            // result's message.
            log.error("Unpack file: {}", e.getMessage());
            fileInfo.setMsg(e.getMessage());
        } finally {
            try {
                if (simpleInArchive != null) {
                    simpleInArchive.close();
                }
            } catch (SevenZipException ignored) {
            }
        }

        log.trace("Unpack file info: {}", fileInfo.toString());
        if (fileInfo.isValid()) {
            log.info("Unpacked '{}' length '{}'", fileInfo.getFileName(), fileInfo.getFileLen());
        } else {
            log.error("Unpack failed, error '{}'", fileInfo.getMsg());
        }
        return fileInfo;
    }

    /**
     * Extracts every non-folder item into todir and returns one FileInfo per item, whose fileLen
     * is the declared size, not the bytes written. A missing archive or a todir that is not a
     * directory throws before the archive is opened. A write or extraction error for one item is
     * stored on that item and the loop continues, but a failure to open or iterate the archive
     * throws and drops the entries gathered so far.
     */
    @Override
    public List<FileInfo> unpackFiles(File archfile, Path todir) throws SevenZipArchException {
        var files = new ArrayList<FileInfo>();
        log.info("Request to unpack files from '{} to '{}'", archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        if (!archfile.isFile()) {
            log.warn(ARCH_NOT_EX, archfile.getAbsolutePath());
            throw new SevenZipArchException(String.format("Файл архива '%s' не существует!", archfile.getAbsolutePath()));
        }
        if (!todir.toFile().isDirectory()) {
            log.warn("Not a catalog '{}'", todir.toFile().getAbsolutePath());
            throw new SevenZipArchException(String.format("Каталог назначения '%s' не существует!", todir.toFile().getAbsolutePath()));
        }

        ISimpleInArchive simpleInArchive = null;

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
             IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
            simpleInArchive = inArchive.getSimpleInterface();

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                if (!item.isFolder()) {
                    String pathName = item.getPath();
                    String fname = Paths.get(pathName).getFileName().toString();

                    // заполняем информацию об извлеченном файле
                    var fileInfo = new FileInfo();
                    fileInfo.setSourcePath(archfile.getPath());
                    fileInfo.setSourceName(archfile.getName());
                    fileInfo.setSourceLen(archfile.length());
                    fileInfo.setSourceDate(new Date(archfile.lastModified()));
                    fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());
                    fileInfo.setFileName(fname);
                    fileInfo.setFileLen(item.getSize());
                    fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                    // Starts invalid, so an item whose output cannot be opened or extracted stays
                    // invalid and carries the exception message.
                    fileInfo.setValid(false);

                    // Named by file name only, so same-named items from different folders
                    // overwrite one another and the last one written wins.
                    Path outPath = todir.resolve(fname).toAbsolutePath();
                    File outFile = outPath.toFile();
                    long reallen = 0L;
                    // Also catches the SevenZipException that saveItemToFile throws on a non-OK
                    // result, keeping that failure local to this item.
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        reallen = saveItemToFile(item, out);
                        fileInfo.setValid(reallen == item.getSize());
                        if (fileInfo.isValid()) {
                            // заполняем информацию о файле
                            outFile.setLastModified(fileInfo.getFileDate().getTime());
                            // Parent of the absolute output path, i.e. the absolute form of todir;
                            // stays unset for invalid items.
                            fileInfo.setFilePath(outPath.getParent().toString());
                        }
                    } catch (Exception e) {
                        log.error("Unpack file: {}", e.getMessage());
                        fileInfo.setMsg(e.getMessage());
                    }

                    files.add(fileInfo);
                }
            }
        } catch (Exception e) {
            log.error("Open ARCH file error '{}': {}", archfile.getAbsolutePath(), e.getMessage(), e);
            // The cause is passed only as text in the message and is not chained.
            throw new SevenZipArchException(String.format("Ошибка обработки архива '%s': %s", archfile.getAbsolutePath(), e.getMessage()));
        } finally {
            try {
                if (simpleInArchive != null) {
                    simpleInArchive.close();
                }
            } catch (SevenZipException ignored) {
            }
        }

        return files;
    }

    /**
     * Извлечение файлов из архива через {@link IArchiveExtractCallback}.
     * Файлы извлекаются в каталог по имени без учёта пути в архиве, поэтому файлы с одинаковыми именами перезаписываются.
     *
     * @param archfile Исходный файл
     * @param todir    Каталог для распаковки
     * @return Список файлов
     * @throws SevenZipArchException Ошибка работы с архивом
     */
    @Override
    public List<FileInfo> extractFiles(File archfile, Path todir) throws SevenZipArchException {
        log.info("Request to extract files from '{} to '{}'", archfile.getAbsolutePath(), todir.toFile().getAbsolutePath());
        if (!archfile.isFile()) {
            log.error(ARCH_NOT_EX, archfile.getAbsolutePath());
            throw new SevenZipArchException(String.format("Файл архива '%s' не существует!", archfile.getAbsolutePath()));
        }
        if (!todir.toFile().isDirectory()) {
            log.error("Not a catalog '{}'", todir.toFile().getAbsolutePath());
            throw new SevenZipArchException(String.format("Каталог назначения '%s' не существует!", todir.toFile().getAbsolutePath()));
        }

        List<FileInfo> files = new ArrayList<>();

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archfile.getAbsoluteFile(), "r");
             IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile))) {
            var calback = new ExtractCallback(inArchive, archfile.toPath(), todir);
            inArchive.extract(null, false, calback);
            // Takes the callback's own list, which has one entry per non-folder item in the order
            // the library reported them.
            files = calback.getFiles();
        } catch (Exception e) {
            log.error("Open ARCH file error '{}': {}", archfile.getAbsolutePath(), e.getMessage(), e);
            throw new SevenZipArchException(String.format("Ошибка обработки архива '%s': %s", archfile.getAbsolutePath(), e.getMessage()));
        }

        return files;
    }

    /**
     * Распаковка элемента из SevenZip
     *
     * @param item элемент архива
     * @param out  поток распаковки
     * @return длина распакованных данных
     * @throws SevenZipException ошибка
     */
    private long saveItemToFile(ISimpleInArchiveItem item, OutputStream out) throws SevenZipException {
        // One-element array so the lambda can add to the counter, since captured local variables
        // must be effectively final.
        long[] len = {0L};
        // extractSlow hands each decoded chunk to this stream. Returning data.length reports the
        // whole chunk as consumed even when the write failed, so extraction goes on and the
        // failure shows up only as a short total.
        ExtractOperationResult result = item.extractSlow(data -> {
            try {
                out.write(data);
                len[0] += data.length;
            } catch (IOException e) {
                log.error("Save to file: {}", e.getMessage(), e);
            }
            return data.length;
        });

        // ответ обработали
        if (result == ExtractOperationResult.OK) {
            return len[0];
        }

        throw new SevenZipException(result.toString());
    }

    /**
     * Проверка на невалидные даты: для даты раньше 1970-01-01 используется другая дата.
     *
     * @param date  проверяемая дата
     * @param other другая дата
     * @return валидная дата
     */
    private static Date getDateWithCheck(Date date, Date other) {
        // For example, a null date or 1969-12-31 gives other, while exactly 1970-01-01 is not
        // before the bound and is kept.
        return date == null || date.before(DATE1970) ? other : date;
    }

    /**
     * For each item the library calls getStream, then prepareOperation, then the stream's writes,
     * then setOperationResult. Fields hold the current item's data between these calls, so
     * prepareOperation depends on the filePath set in getStream, and one instance serves one
     * extract call. It adds one FileInfo per non-folder item to files.
     */
    private static class ExtractCallback implements IArchiveExtractCallback {

        private final IInArchive inArchive;

        private int index;
        private boolean isDir;
        private Path target;

        /**
         * Properties of the current item, replaced at each getStream call.
         */
        private long fileLen = 0L;
        private String filePath;
        private Date fileDate;

        // статусная информация об архиве
        private String archPath;
        private long archLen;
        private Date archDate;


        private File file;
        private OutputStream outStream;
        private List<FileInfo> files;

        /**
         * Reset in prepareOperation. preOk becomes false when the output file cannot be opened,
         * and outOk becomes false on a write or close error; after that, later chunks of the item
         * are dropped.
         */
        private boolean preOk = true;
        private String preMsg = null;

        private boolean outOk = true;
        private String outMsg = null;

        public ExtractCallback(IInArchive inArchive, Path archive, Path target) {
            this.inArchive = inArchive;
            this.archPath = archive.toString();
            this.target = target;
            files = new ArrayList<>();
            archLen = Paths.get(archPath).toFile().length();
            archDate = new Date(Paths.get(archPath).toFile().lastModified());
        }

        @Override
        public ISequentialOutStream getStream(int i, ExtractAskMode extractAskMode) throws SevenZipException {
            index = i;
            isDir = (Boolean) inArchive.getProperty(i, PropID.IS_FOLDER);
            // A missing size is recorded as -1, and that value is reported as fileLen.
            fileLen = ObjectUtil.nvl((Long) inArchive.getProperty(i, PropID.SIZE), -1L);
            filePath = (String) inArchive.getProperty(i, PropID.PATH);
            fileDate = (Date) inArchive.getProperty(i, PropID.LAST_MODIFICATION_TIME);

            // Properties are read before the mode check so that the later callbacks see this item
            // in any mode; a null stream means no data is written.
            if (extractAskMode != ExtractAskMode.EXTRACT) {
                return null;
            }

            // Writes to outStream, which prepareOperation opens afterwards. Each chunk is reported
            // as consumed even when skipped, so a failed item does not stop the other items.
            return data -> {
                if (preOk && outOk) {
                    try {
                        outStream.write(data);
                    } catch (IOException e) {
                        outOk = false;
                        outMsg = String.format("Error writing to file: %s", e.getMessage());
                    }
                }
                return data.length;
            };
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
            // файл назначения по имени элемента архива
            file = new File(target.toFile(), FileUtil.getFileName(filePath));
            preOk = true;
            preMsg = null;
            outOk = true;
            outMsg = null;

            // Folders and non-extract modes get no output stream, so outStream stays null for
            // them.
            if (extractAskMode != ExtractAskMode.EXTRACT || isDir) {
                return;
            }

            try {
                outStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                preOk = false;
                preMsg = String.format("Error opening file: %s", e.getMessage());
            }
        }

        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            // outStream is nulled after a successful close so the next item does not close it
            // again.
            if (outStream != null) {
                try {
                    outStream.close();
                    outStream = null;
                } catch (IOException e) {
                    outOk = false;
                    outMsg = String.format("Error closing file '%s': %s", file.getAbsolutePath(), e.getMessage());
                }
            }

            // Folders produce no FileInfo, but their stream, if any, has already been closed
            // above.
            if (isDir) {
                return;
            }

            var fileInfo = new FileInfo();

            // заполняем информацию об исходном файле
            fileInfo.setSourcePath(FileUtil.getAbsPath(archPath));
            fileInfo.setSourceName(FileUtil.getFileName(archPath));
            fileInfo.setSourceLen(archLen);
            fileInfo.setSourceDate(archDate);
            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            // заполняем информацию об извлекаемом файле
            fileInfo.setFilePath(target.toString());
            fileInfo.setFileName(FileUtil.getFileName(filePath));
            fileInfo.setFileLen(fileLen);
            fileInfo.setFileDate(getDateWithCheck(fileDate, fileInfo.getSourceDate()));
            fileInfo.setValid(false);

            // ответ обработали
            if (extractOperationResult != ExtractOperationResult.OK) {
                log.error("Extraction error: {}", extractOperationResult.name());
                fileInfo.setMsg("Extraction error: " + extractOperationResult.name());
            } else if (!preOk) {
                log.error(preMsg);
                fileInfo.setMsg(preMsg);
            } else if (!outOk) {
                log.error(outMsg);
                fileInfo.setMsg(outMsg);
            } else {
                file.setLastModified(fileInfo.getFileDate().getTime());
                fileInfo.setValid(true);
            }

            files.add(fileInfo);
        }

        /**
         * Progress callbacks are unused; extraction goes on regardless.
         */
        @Override
        public void setCompleted(long completeValue) throws SevenZipException {
        }

        @Override
        public void setTotal(long total) throws SevenZipException {
        }

        /**
         * Returns the live internal list, not a copy.
         */
        public List<FileInfo> getFiles() {
            return files;
        }
    }

}
