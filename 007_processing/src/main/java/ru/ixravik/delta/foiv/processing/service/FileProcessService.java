/*
 * Re-sends or returns individual files that were packed into transport archives. Each requested
 * file name is looked up in the processing journal to find its archive name. The archive is then
 * downloaded from the shell API into a per-call temporary directory named by a random GUID and
 * unpacked with 7-Zip. The matching entries are either handed to the transfer service or read into
 * a byte array. resendFiles logs a failing archive and moves on, while downloadFiles stops at the
 * first failure with FileProcessException, and both remove their temporary directory at the end.
 */
package ru.ixravik.delta.foiv.processing.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgInRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOut;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.processing.exception.FileProcessException;
import ru.ixravik.delta.foiv.processing.model.TransferFileInfo;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

@Service
public class FileProcessService {
    private static final Logger log = LoggerFactory.getLogger(FileProcessService.class);

    @Autowired
    private ConfigService configService;
    @Autowired
    private UtilityProcessService utilityProcessService;
    @Autowired
    private ProcessingJournalRepository processingJournalRepository;
    @Autowired
    private LoggerService loggerService;
    @Autowired
    private ProcessingTpkgOutRepository processingTpkgOutRepository;
    @Autowired
    private DeltaTokenService deltaTokenService;
    @Autowired
    private SevenZipArchiveService sevenZipArchiveService;
    @Autowired
    private TransferProcessService transferProcessService;
    @Autowired
    private StreamProcessService streamProcessService;
    @Autowired
    private ProcessingTpkgInRepository processingTpkgInRepository;

    /**
     * Format for action-log messages; the placeholder receives a file name or an archive name.
     */
    final private static String MSG_STRING = "Файл %s";
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";
    /**
     * Compared against the upper-cased entry name, so the prefix match ignores case.
     */
    private static final String ARHNALKO_PREFIX = "ARHNALKO";

    /**
     * Throws only when none of the names resolves to an archive name. Every later failure (package
     * lookup, download, save, extraction, transfer) is logged, and the archive or entry is
     * skipped.
     */
    public void resendFiles(List<String> fileNameList) throws FileProcessException {
        List<String> tpkgNameList = new ArrayList<>();
        for (String fileName: fileNameList) {
            List<ProcessingJournal> processingJournal = processingJournalRepository.findByFileName(fileName);
            log.trace("resendFiles: processingJournal '{}'", processingJournal);
            if (!processingJournal.isEmpty()) {
                // Only the first journal row's archive name is used, and the contains check keeps
                // each archive once, so two files from the same archive cause a single download.
                if (!tpkgNameList.contains(processingJournal.get(0).getTpkgName())) {
                    tpkgNameList.add(processingJournal.get(0).getTpkgName());
                }
            } else {
                // An unknown file is recorded as a failed resend action in the action log; the try
                // keeps a logging failure from aborting the remaining names.
                try {
                    String msg = String.format(MSG_STRING, fileName);
                    long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_RESEND, msg);
                    String errMsg = String.format("Для АФ %s не удалось определить файл ТА", fileName);
                    log.error(errMsg);
                    loggerService.logEvent(
                            actionId, errMsg, this.getClass().getName(), EventStates.ACTION_ERROR
                    );
                    loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);

                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }

        }

        log.trace("resendFiles: tpkgNameList '{}'", tpkgNameList);
        if (tpkgNameList.isEmpty()) {
            String errMsg = "Для выбранных АФ не удалось определить файл ТА";
            log.error(errMsg);
            throw new FileProcessException(errMsg);
        }

        // Hyphens are stripped, so the 36-character UUID text becomes a 32-character directory
        // name; a fresh name per call keeps concurrent calls apart.
        String guid = UUID.randomUUID().toString().replace("-", "");
        Path tempFilePath = Paths.get(configService.getPathDir(FoivDir.TEMP).toString() + File.separator + guid);
        File tempFolder = new File(tempFilePath.toString());
        // mkdir creates only the last path level, so this relies on the configured TEMP directory
        // already existing.
        if (!tempFolder.exists()) {
            tempFolder.mkdir();
        }

        for (String tpkgName : tpkgNameList) {
            // The outgoing-package record supplies both the package id used for the download and
            // the branch id that is converted to the string id passed to the transfer service.
            List<ProcessingTpkgOut> processingTpkgOut = processingTpkgOutRepository.findTpkgIdByTpkgName(tpkgName);
            if (processingTpkgOut.isEmpty()) {
                try {
                    String msg = String.format(MSG_STRING, tpkgName);
                    long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_RESEND, msg);
                    String errMsg = String.format("Для файла ТА %s не удалось определить ИД", tpkgName);
                    log.error(errMsg);
                    loggerService.logEvent(actionId, errMsg, this.getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                    continue;
                } catch (Exception e) {
                    log.error(e.getMessage());
                    continue;
                }
            }

            String strId = utilityProcessService.strIdFromIntId(processingTpkgOut.get(0).getBranchId());

            Integer tpkgOutId = processingTpkgOut.get(0).getTpkgId();
            ResponseEntity<org.springframework.core.io.Resource> resource;
            // Created per archive, so it holds only entries extracted from the current archive.
            List<String> entryList = new ArrayList<>();
            try {
                resource = downloadTA(tpkgOutId);
            } catch (Exception e) {
                try {
                    String msg = String.format(MSG_STRING, tpkgName);
                    long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_RESEND, msg);
                    String errMsg = String.format("Не удалось получить файл ТА %s. %s", tpkgName, e.getMessage());
                    log.error(errMsg);
                    loggerService.logEvent(actionId, errMsg, this.getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                    continue;
                } catch (Exception exception) {
                    log.error(e.getMessage());
                    continue;
                }
            }
            // downloadTA returns null for a non-200 status or an empty body; such an archive is
            // skipped with only a log line.
            if (resource == null) {
                log.error("Не удалось получить файл ТА {}", tpkgName);
                continue;
            }

            File uploadedFile;
            try {
                // The Content-Disposition file name of the download is resolved inside the temp
                // directory. A missing header or body surfaces as NullPointerException and is
                // handled like an I/O error.
                uploadedFile = resolveInDir(tempFilePath, resource.getHeaders().getContentDisposition().getFilename());
                FileUtils.copyInputStreamToFile(resource.getBody().getInputStream(), uploadedFile);
            }
            catch (IOException | NullPointerException e) {
                log.error("Ошибка при сохранении файла ТА {} во временный каталог. " + e.getMessage(), resource.getHeaders().getContentDisposition().getFilename());
                continue;
            }

            try {
                List<FileInfo> fileInfoList = sevenZipArchiveService.extractFiles(uploadedFile, tempFilePath);
                log.trace("resendFiles: fileInfoList '{}'", fileInfoList);
                // For example, ARHNALKO_1.xml.enc is compared as ARHNALKO_1.xml, and
                // arhnalko_2.enc as arhnalko_2. Every other entry is compared by its full name,
                // case-sensitively.
                for (FileInfo fileInfo : fileInfoList) {
                    // encrypted ARHNALKO entries are matched by their name without the .enc extension
                    if (fileNameList.contains(
                            fileInfo.getFileName().toUpperCase().startsWith(ARHNALKO_PREFIX) &&
                            FilenameUtils.getExtension(fileInfo.getFileName()).equalsIgnoreCase("enc") ?
                                FilenameUtils.getBaseName(fileInfo.getFileName()) :
                                fileInfo.getFileName()
                    )) {
                        entryList.add(fileInfo.getFileName());
                    }
                }
                log.trace("resendFiles: entryList '{}'", entryList);
                try {
                    // Only the archive is deleted here; the extracted entries stay in the temp
                    // directory for the transfer step below.
                    Files.delete(uploadedFile.toPath());
                } catch (IOException e) {
                    log.error("Не удалось удалить файл: " + e.getMessage());
                }
            } catch (Exception e) {
                String errMsg = String.format("Ошибка извлечения АФ из файла ТА %s. %s", resource.getHeaders().getContentDisposition().getFilename(), e.getMessage());
                log.error(errMsg);
                continue;
            }

            TransferFileInfo transferFileInfo;
            for (String name: entryList) {
                transferFileInfo = null;
                try {
                    // Each entry is sent on its own as a one-element array, always with true as
                    // the third argument. A failure leaves transferFileInfo null, which is logged
                    // before the next entry is tried.
                    transferFileInfo = transferProcessService.transferFilesForProcessing(
                            strId,
                            new MultipartFile[]{convert(new File(tempFilePath + File.separator + name))},
                            true);
                } catch (Exception e) {
                    String errMsg = String.format("Ошибка размещения файла %s в каталоге передачи пакетов. %s", name, e.getMessage());
                    log.error(errMsg);
                }
                log.info("resendFiles: transferFileInfo '{}'", transferFileInfo);
            }

        }

        try {
            // Removes all extracted files, including entries that were not requested; a failure
            // here is only logged.
            FileUtils.deleteDirectory(new File(tempFilePath.toString()));
        } catch (Exception e) {
            String errMessage = String.format("Ошибка при удалении временного каталога. %s", e.getMessage());
            log.error(errMessage);
        }

    }

    /**
     * Both paths are normalized before comparison, so dot segments collapse. With base /tmp/x, the
     * name a.7z gives /tmp/x/a.7z and is accepted. The name ../a.7z gives /tmp/a.7z and is
     * rejected, and "." normalizes to the base itself and is rejected too. An absolute name
     * replaces the base in resolve and so fails the startsWith check.
     */
    private static File resolveInDir(Path baseDir, String fileName) throws IOException {
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException(String.format("Недопустимое имя файла: %s", fileName));
        }
        return target.toFile();
    }

    /**
     * Wraps a file as a multipart part named "file" with content type text/plain whatever the
     * content. MockMultipartFile reads the stream fully in its constructor, so closing the stream
     * on return keeps the content, and the whole file is held in memory.
     */
    public static MultipartFile convert(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return new MockMultipartFile("file",
                    file.getName(), "text/plain",
                    input);
        }
    }

    /**
     * Fetches one outgoing package by id from the download-packages endpoint, passing the id as
     * the "ids" query parameter and sending the delta token entity. It logs the elapsed time as
     * HH:mm:ss.SSS and returns the response only for status 200 with a body, otherwise null. Under
     * default error handling RestTemplate throws on 4xx and 5xx, so callers wrap this call in try.
     */
    public ResponseEntity<org.springframework.core.io.Resource> downloadTA(Integer id) {
        Instant start = Instant.now();
        URI uri = configService.makeShellUri("/tpkgout-api/download-packages", Map.of("ids", id.toString()));
        HttpEntity<?> request = deltaTokenService.getHttpEntityWithDeltaToken();
        ResponseEntity<org.springframework.core.io.Resource> resource =
                new RestTemplate().exchange(uri, HttpMethod.GET, request, org.springframework.core.io.Resource.class);

        log.trace("downloadTA: filename '{}'", resource.getHeaders().getContentDisposition().getFilename());
        Duration duration = Duration.between(start, Instant.now());
        log.info(String.format("Время выгрузки файла %s: {}", resource.getHeaders().getContentDisposition().getFilename()),
                DurationFormatUtils.formatDuration(duration.toMillis(), TIME_FORMAT, true));

        if (resource.getBody() != null && resource.getStatusCode() == HttpStatus.OK) {
            return resource;
        } else {
            log.error("Ошибка при загрузке файла ТА");
        }

        return null;
    }

    /**
     * Returns the bytes of one requested file. Names without a journal row are silently ignored,
     * every other failure throws FileProcessException, and the finally block removes the temp
     * directory on every exit. Unlike resendFiles, packages are looked up in the incoming-package
     * repository and downloaded through StreamProcessService.
     */
    public byte[] downloadFiles(List<String> fileNameList) throws FileProcessException {
        List<String> tpkgNameList = new ArrayList<>();
        for (String fileName: fileNameList) {
            List<ProcessingJournal> processingJournal = processingJournalRepository.findByFileName(fileName);
            if (!processingJournal.isEmpty()) {
                if (!tpkgNameList.contains(processingJournal.get(0).getTpkgName())) {
                    tpkgNameList.add(processingJournal.get(0).getTpkgName());
                }
            }
        }
        log.info("downloadFiles: tpkgNameList '{}'", tpkgNameList);

        String guid = UUID.randomUUID().toString().replace("-", "");
        String tempDir = configService.getPathDir(FoivDir.TEMP).toString() + File.separator + guid;
        // Keeps the latest match across all archives and is never reset. The result is the file
        // from the last archive that had a match, and once set it also satisfies the per-archive
        // not-found check for every later archive.
        String filePath = null;
        try {
        for (String tpkgName : tpkgNameList) {
            Integer tpkgId = processingTpkgInRepository.findTpkgIdByTpkgName(tpkgName);
            if (tpkgId == null) {
                String msg = String.format("Для файла ТА %s не удалось определить ИД", tpkgName);
                log.error(msg);
                throw new FileProcessException(msg);
            }

            ResponseEntity<org.springframework.core.io.Resource> resource;
            try {
                resource = streamProcessService.downloadTA(tpkgId);
            } catch (Exception e) {
                String msg = String.format("Ошибка при получении файла ТА %s. %s", tpkgName, e.getMessage());
                log.error(msg);
                throw new FileProcessException(msg);
            }
            if (resource == null) {
                String msg = String.format("Не удалось получить файл ТА %s", tpkgName);
                log.error(msg);
                throw new FileProcessException(msg);
            }

            File uploadedFile;
            try {
                // The temp directory is not created beforehand; FileUtils.copyInputStreamToFile
                // creates missing parent directories when it writes.
                uploadedFile = resolveInDir(Paths.get(tempDir), resource.getHeaders().getContentDisposition().getFilename());
                FileUtils.copyInputStreamToFile(resource.getBody().getInputStream(), uploadedFile);
            } catch (IOException | NullPointerException e) {
                String msg = String.format("Ошибка при сохранении файла ТА во временный каталог. %s", e.getMessage());
                log.error(msg);
                throw new FileProcessException(msg);
            }

            try {
                List<FileInfo> fileInfoList = sevenZipArchiveService.extractFiles(uploadedFile, Paths.get(tempDir));
                for (FileInfo fileInfo: fileInfoList) {
                    // Exact name match with no .enc handling, and the break keeps only the first
                    // match within this archive.
                    if (fileNameList.contains(fileInfo.getFileName())) {
                        filePath = fileInfo.getFilePath() + File.separator + fileInfo.getFileName();
                        break;
                    }
                }
            } catch (Exception e) {
                String errMsg = String.format("Ошибка извлечения файлов из ТА. %s", e.getMessage());
                log.error(errMsg);
            }

            if (filePath == null) {
                String errMsg = String.format("Запрошенный файл не найден в %s", tpkgName);
                throw new FileProcessException(errMsg);
            }
            try {
                Files.delete(uploadedFile.toPath());
            } catch (IOException e) {
                log.error("Не удалось удалить файл {}", e.getMessage());
            }
        }

        // Reached with null when no requested name had a journal row, because the loop then never
        // runs.
        if (filePath == null) {
            String errMsg = "Запрошенные файлы не найдены";
            log.error(errMsg);
            throw new FileProcessException(errMsg);
        }

        byte[] result;
        // The file is read completely into memory before the finally block deletes the directory.
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            result = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new FileProcessException(String.format("Ошибка чтения файла %s", filePath));
        }

        return result;
        } finally {
            try {
                FileUtils.deleteDirectory(new File(tempDir));
            } catch (IOException e) {
                log.error("Ошибка при удалении временного каталога. {}", e.getMessage());
            }
        }


    }

}
