package ru.ixravik.delta.foiv.processing.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TransferFormat;
import ru.ixravik.delta.foiv.processing.exception.CreateArchiveException;
import ru.ixravik.delta.foiv.processing.model.ArchiveParams;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.processing.model.ErrorFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferInfo;
import ru.ixravik.delta.foiv.processing.model.TransferParams;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Подготовка АФ TRANSFER и АФ потоков (ARJ-архивы, при превышении предельного размера - многотомные),
 * и размещение АФ в каталоге передачи пакетов потока, откуда их забирает обработчик ответов
 * (StreamProcessService.answerHandler). Archives are built by the ARJ utility in a per-call
 * subdirectory of TEMP, which is removed on every path.
 */
@Service
public class TransferProcessService {

    private static final Logger log = LoggerFactory.getLogger(TransferProcessService.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private XmlProcessService xmlProcessService;

    @Autowired
    private UtilityProcessService utilityProcessService;

    @Autowired
    private MultiProfileParService profileParService;

    @Autowired
    private LoggerService loggerService;

    @Autowired
    private ProcessingJournalRepository processingJournalRepository;

    /**
     * Lazy, because StreamProcessService holds this bean as well.
     */
    @Lazy
    @Autowired
    private StreamProcessService streamProcessService;

    // максимальный допустимый размер файла TRANSFER и входящих в него файлов
    private static final long TRANSFER_SIZE_LIMIT = 50 * 1024 * 1024;

    // предельные размеры тома АФ (как при контроле размера в StreamProcessService.checkFileName)
    private static final long AF_SIZE_LIMIT = 5 * 1024 * 1024;
    private static final long WZ_SIZE_LIMIT = 10 * 1024 * 1024;
    private static final long FILE_SIZE_LIMIT = 101 * 1024 * 1024;

    private static final String TRANSFER_NAME = "TRANSFER";
    private static final String ARJ_EXT = "ARJ";
    private static final String COUNT = "count";
    private static final String NAME = "name";
    private static final String MSG_STRING = "Файл %s";

    /**
     * Проверка структуры наименования файла по шаблону выбранного формата TRANSFER. The format
     * is matched by its display name or its constant name; an unknown format fails every name.
     */
    public boolean checkFileNameStructure(String fileName, TransferParams transferParams) {
        TransferFormat format = getTransferFormat(transferParams.getFormat());
        return format != null && fileName != null && Pattern.matches(format.getRegex(), fileName);
    }

    /**
     * Проверка соответствия имени файла регистрационному номеру и номеру филиала КО. The eight
     * digits after the format prefix are the registration number and the branch number, four
     * digits each (as for VBK and KR_ names in StreamProcessService.checkFileName); they are
     * compared as numbers, so "0012" matches "12".
     */
    public boolean checkFileName(String fileName, TransferParams transferParams) {
        TransferFormat format = getTransferFormat(transferParams.getFormat());
        if (format == null || fileName == null || !StringUtils.isNumeric(transferParams.getBankRegNum())
                || !StringUtils.isNumeric(transferParams.getBankFilNum())) {
            return false;
        }
        // longer prefixes first, so "ZVBK" is not taken for "VBK" nor "KR_" for "KR"
        List<String> prefixList = Arrays.stream(format.getPrefix().split(","))
                .sorted(Comparator.comparingInt(String::length).reversed())
                .collect(Collectors.toList());
        for (String prefix : prefixList) {
            if (fileName.toUpperCase().startsWith(prefix)) {
                Matcher matcher = Pattern.compile("^(\\d{4})(\\d{4})_").matcher(fileName.substring(prefix.length()));
                return matcher.find()
                        && Integer.parseInt(matcher.group(1)) == Integer.parseInt(transferParams.getBankRegNum())
                        && Integer.parseInt(matcher.group(2)) == Integer.parseInt(transferParams.getBankFilNum());
            }
        }
        return false;
    }

    /**
     * Проверка размера файла, входящего в АФ TRANSFER (не более 50 Мб).
     */
    public boolean checkFileSize(long size) {
        return size <= TRANSFER_SIZE_LIMIT;
    }

    /**
     * Формирование АФ TRANSFER: the files and the header "Заголовок.xml" built from the
     * parameters are packed into TRANSFER.ARJ (TRANSFERNNN.ARJ when that name is taken), split into
     * 50 Mb volumes, and placed in the given folder and, when send is set, in dirBase of the
     * stream ITV_TR as well.
     *
     * @return "count" - количество томов, "name" - имя АФ
     */
    public Map<String, Object> createTransferArj(TransferParams transferParams, MultipartFile[] innerFiles, boolean send,
                                                 String dirBase, String strId) throws Exception {
        log.info("createTransferArj: transferParams '{}' send '{}' dirBase '{}' strId '{}'", transferParams, send, dirBase, strId);
        List<String> destDirs = getDestDirs(transferParams.getPath(), send, dirBase);
        File tempDir = createTempDir();
        try {
            File filesDir = new File(tempDir, "files");
            utilityProcessService.refreshMonitor("Подготовка файлов АФ TRANSFER", NoticeTopic.TRANSFER_REFRESH);
            List<String> fileNames = saveFiles(innerFiles, filesDir);

            utilityProcessService.refreshMonitor("Формирование заголовка АФ TRANSFER", NoticeTopic.TRANSFER_REFRESH);
            xmlProcessService.createHeaderXml(TransferInfo.builder()
                    .format(transferParams.getFormat())
                    .path(filesDir.toString())
                    .bankName(transferParams.getBankName())
                    .bankRegNum(transferParams.getBankRegNum())
                    .bankFilNum(transferParams.getBankFilNum())
                    .repDate(toYmd(transferParams.getRepDate()))
                    .fileNames(fileNames)
                    .build());

            String baseName = TRANSFER_NAME;
            for (int nnn = 1; isNameTaken(baseName, destDirs); nnn++) {
                baseName = TRANSFER_NAME + String.format("%03d", nnn);
            }
            utilityProcessService.refreshMonitor(String.format("Архивация АФ %s.%s", baseName, ARJ_EXT), NoticeTopic.TRANSFER_REFRESH);
            List<File> volumes = createArj(filesDir, new File(tempDir, "out"), baseName, TRANSFER_SIZE_LIMIT);

            utilityProcessService.refreshMonitor(String.format("Размещение АФ %s.%s", baseName, ARJ_EXT), NoticeTopic.TRANSFER_REFRESH);
            placeVolumes(volumes, destDirs);
            utilityProcessService.refreshMonitor(String.format("АФ %s.%s сформирован", baseName, ARJ_EXT), NoticeTopic.TRANSFER_REFRESH);
            return resultMap(baseName + "." + ARJ_EXT, volumes.size());
        } catch (Exception e) {
            utilityProcessService.refreshMonitor(String.format("Ошибка формирования АФ TRANSFER. %s", e.getMessage()), NoticeTopic.TRANSFER_REFRESH);
            throw e;
        } finally {
            deleteTempDir(tempDir);
        }
    }

    /**
     * Формирование АФ потока: the files are packed into an ARJ archive whose name follows the
     * stream's outgoing mask, split into volumes at the stream's size limit, and placed in the
     * given folder and, when send is set and dirBase is known, in dirBase. The ordinal NNN is the
     * next one after the journal and the target folders.
     *
     * @return "count" - количество томов, "name" - имя АФ
     */
    public Map<String, Object> createArchive(ArchiveParams archiveParams, MultipartFile[] innerFiles, boolean send,
                                             String dirBase, String strId) throws Exception {
        log.info("createArchive: archiveParams '{}' send '{}' dirBase '{}' strId '{}'", archiveParams, send, dirBase, strId);
        FoivItv itv = utilityProcessService.getFoivItv(archiveParams.getItvId());
        if (itv == null) {
            throw new CreateArchiveException(String.format("Некорректный вид ИТВ %s", archiveParams.getItvId()));
        }
        String prefix = archiveParams.getPrefix() != null ? archiveParams.getPrefix().toUpperCase() : "";
        if (!Arrays.asList(itv.getPrefix().split(",")).contains(prefix)) {
            throw new CreateArchiveException(String.format("Некорректный тип АФ %s для вида ИТВ %s", archiveParams.getPrefix(), itv.getId()));
        }
        List<String> destDirs = getDestDirs(archiveParams.getPath(), send, dirBase);

        String stem = getArchiveStem(itv, prefix, archiveParams, strId);
        int nnn = getNextNumber(stem, strId, destDirs);
        String baseName = stem + String.format("%03d", nnn);
        if (itv == FoivItv.ITV_FZ && prefix.equals("DIFM")) {
            baseName = baseName + "_" + (archiveParams.getMmm() != null ? archiveParams.getMmm() : "000");
        }
        if (!utilityProcessService.isNameMatches(baseName, itv.getMask())) {
            throw new CreateArchiveException(String.format("Некорректная структура наименования АФ %s", baseName));
        }

        File tempDir = createTempDir();
        try {
            File filesDir = new File(tempDir, "files");
            saveFiles(innerFiles, filesDir);
            List<File> volumes = createArj(filesDir, new File(tempDir, "out"), baseName, getVolumeSize(itv, prefix));
            placeVolumes(volumes, destDirs);
            return resultMap(baseName + "." + ARJ_EXT, volumes.size());
        } finally {
            deleteTempDir(tempDir);
        }
    }

    /**
     * Размещение АФ в каталоге передачи пакетов. Each file is assigned to the stream whose outgoing
     * mask and prefixes its name fits, and to the given branch or, without one, to the branch
     * read from its name; it is then written to that stream's dirBase. A file that was sent before
     * is marked in the journal for resending: from the shell (resending is set) or from the error
     * folder (its journal status is ERROR). Rejected files are listed with the reason.
     */
    public TransferFileInfo transferFilesForProcessing(String strId, MultipartFile[] innerFiles, boolean resending) throws Exception {
        List<ErrorFileInfo> rejectedFiles = new ArrayList<>();
        int transferred = 0;
        for (MultipartFile innerFile : innerFiles) {
            String fileName = FilenameUtils.getName(innerFile.getOriginalFilename());
            String msg = String.format(MSG_STRING, fileName);
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ARCHIVE_TRANSFER, msg);
            try {
                FoivItv itv = getFileItv(fileName, strId);
                String fileStrId = strId != null ? strId : getFileStrId(fileName, itv);
                String dirBase = profileParService.getItvAfSubDir(fileStrId, itv, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE);
                if (dirBase == null) {
                    throw new IOException(String.format("Не задан каталог передачи пакетов ИТВ %s филиала %s", itv.getId(), fileStrId));
                }
                File dest = new File(dirBase, fileName);
                if (dest.exists()) {
                    throw new IOException(String.format("Файл %s уже размещен в каталоге передачи пакетов %s", fileName, dirBase));
                }
                FileUtils.forceMkdir(new File(dirBase));
                innerFile.transferTo(dest);
                markResending(fileName, itv, fileStrId, resending);
                transferred++;
                loggerService.logEvent(actionId, String.format("Файл размещен в каталоге передачи пакетов %s", dirBase),
                        getClass().getName(), EventStates.EXECUTED);
                loggerService.logActionEnd(actionId, msg, ActionStates.EXECUTED);
            } catch (Exception e) {
                log.error("transferFilesForProcessing: {} {}", fileName, e.getMessage());
                rejectedFiles.add(new ErrorFileInfo(fileName, e.getMessage()));
                loggerService.logEvent(actionId, e.getMessage(), getClass().getName(), EventStates.ACTION_ERROR);
                loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            }
        }
        String text = rejectedFiles.isEmpty()
                ? String.format("Файлы размещены в каталоге передачи пакетов: %s", transferred)
                : String.format("Размещено файлов: %s, отклонено: %s", transferred, rejectedFiles.size());
        return TransferFileInfo.builder()
                .status(rejectedFiles.isEmpty())
                .text(text)
                .selected(innerFiles.length)
                .transferred(transferred)
                .rejected(rejectedFiles.size())
                .rejectedFiles(rejectedFiles)
                .build();
    }

    private TransferFormat getTransferFormat(String format) {
        for (TransferFormat transferFormat : TransferFormat.values()) {
            if (transferFormat.getName().equalsIgnoreCase(format) || transferFormat.name().equalsIgnoreCase(format)) {
                return transferFormat;
            }
        }
        return null;
    }

    /**
     * "yyyy-MM-dd" is turned into "yyyyMMdd", the form the header expects; other text is kept.
     */
    private String toYmd(String date) {
        return date != null && date.contains("-") ? DateUtil.fromDate(DateUtil.toDate(date), "yyyyMMdd") : date;
    }

    private List<String> getDestDirs(String path, boolean send, String dirBase) throws IOException {
        List<String> destDirs = new ArrayList<>();
        if (path == null || !new File(path).isDirectory()) {
            throw new IOException(String.format("Не найден каталог размещения АФ %s", path));
        }
        destDirs.add(path);
        if (send && dirBase != null && !new File(dirBase).getCanonicalPath().equals(new File(path).getCanonicalPath())) {
            destDirs.add(dirBase);
        }
        return destDirs;
    }

    private File createTempDir() throws IOException {
        File tempDir = new File(configService.getPathDir(FoivDir.TEMP).toString(), UUID.randomUUID().toString().replace("-", ""));
        FileUtils.forceMkdir(tempDir);
        return tempDir;
    }

    private void deleteTempDir(File tempDir) {
        try {
            FileUtils.deleteDirectory(tempDir);
        } catch (IOException e) {
            log.error("Ошибка при удалении временного каталога. {}", e.getMessage());
        }
    }

    /**
     * Only the file name part of each upload is used, so nothing is written outside dir.
     */
    private List<String> saveFiles(MultipartFile[] innerFiles, File dir) throws IOException {
        FileUtils.forceMkdir(dir);
        List<String> fileNames = new ArrayList<>();
        for (MultipartFile innerFile : innerFiles) {
            String fileName = FilenameUtils.getName(innerFile.getOriginalFilename());
            if (fileName == null || fileName.isEmpty()) {
                throw new IOException("Не задано имя файла");
            }
            innerFile.transferTo(new File(dir, fileName).getAbsoluteFile());
            fileNames.add(fileName);
        }
        return fileNames;
    }

    /**
     * Archives every file of filesDir into outDir/baseName.ARJ with volumes of at most volumeSize
     * bytes (baseName.A01, baseName.A02, ...). Returns the volumes, the .ARJ one first.
     */
    private List<File> createArj(File filesDir, File outDir, String baseName, long volumeSize) throws Exception {
        FileUtils.forceMkdir(outDir);
        File arjFile = new File(outDir, baseName + "." + ARJ_EXT);
        List<String> args = new ArrayList<>(Arrays.asList("a", "-e", "-i", "-y", "-v" + volumeSize));
        if (configService.isOsLinux()) {
            args.add(1, "-2d");
        }
        args.add(arjFile.toString());
        args.add(filesDir.toString());
        OsUtil.ProcessResult result = OsUtil.runArj(args.toArray(new String[0]));
        if (result.getExitCode() != 0) {
            log.error(String.format("result.exitCode %s result.runError %s result.conOutput %s",
                    result.getExitCode(), result.getRunError(),
                    result.getConOutput() != null ? String.join(", ", result.getConOutput()) : null));
            throw new CreateArchiveException(result.getRunError() != null ?
                    result.getRunError() : String.format("Код ошибки %s", result.getExitCode()));
        }
        File[] files = outDir.listFiles(f -> FilenameUtils.getBaseName(f.getName()).equals(baseName));
        if (files == null || files.length == 0) {
            throw new CreateArchiveException(String.format("Не сформирован АФ %s", arjFile.getName()));
        }
        List<File> volumes = new ArrayList<>(Arrays.asList(files));
        volumes.sort(Comparator.comparing((File f) -> !FilenameUtils.getExtension(f.getName()).equalsIgnoreCase(ARJ_EXT))
                .thenComparing(File::getName));
        return volumes;
    }

    private void placeVolumes(List<File> volumes, List<String> destDirs) throws IOException {
        for (String destDir : destDirs) {
            FileUtils.forceMkdir(new File(destDir));
            for (File volume : volumes) {
                FileUtils.copyFile(volume, new File(destDir, volume.getName()));
            }
        }
    }

    private Map<String, Object> resultMap(String name, int count) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(COUNT, count);
        resultMap.put(NAME, name);
        return resultMap;
    }

    /**
     * A name is taken when any folder already holds a file or volume with that base name.
     */
    private boolean isNameTaken(String baseName, List<String> dirs) {
        for (String dir : dirs) {
            String[] names = new File(dir).list();
            if (names != null && Arrays.stream(names).anyMatch(n -> n.split("\\.")[0].equalsIgnoreCase(baseName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Имя АФ без порядкового номера, by the name layout that StreamProcessService.checkFileName
     * parses for the stream: registration and branch numbers (four digits each), or the
     * registration number alone (ITV_PZ), or the BIK (ITV_FZ, ITV_GZ), then the reporting date and
     * "_". ITV_YZ and ITV_TQ ARHUKDT carry a six-digit date, ITV_XZ the period code after the
     * prefix.
     */
    private String getArchiveStem(FoivItv itv, String prefix, ArchiveParams archiveParams, String strId) throws Exception {
        String regNum = StringUtils.leftPad(archiveParams.getBankRegNum(), 4, '0');
        String filNum = StringUtils.leftPad(archiveParams.getBankFilNum(), 4, '0');
        Date repDate = DateUtil.toDate(archiveParams.getRepDate());
        String date8 = DateUtil.fromDate(repDate, "yyyyMMdd");
        String date6 = DateUtil.fromDate(repDate, "yyMMdd");
        switch (itv) {
            case ITV_PZ:
                return String.join("_", prefix, regNum, date8, "");
            case ITV_FZ:
            case ITV_GZ:
                return String.join("_", prefix, profileParService.getBankStringPar(strId, BankPar.BIK), date8, "");
            case ITV_XZ:
                return String.join("_", prefix + StringUtils.leftPad(archiveParams.getRepPeriodCode(), 6, '0'),
                        regNum, filNum, date8, "");
            case ITV_YZ:
                return String.join("_", prefix, regNum, filNum, date6, "");
            case ITV_TQ:
                return String.join("_", prefix, regNum, filNum, prefix.equals("ARHUKDT") ? date6 : date8, "");
            case ITV_SZ:
            case ITV_TZ:
            case ITV_WZ:
                return String.join("_", prefix, regNum, filNum, date8, "");
            default:
                throw new CreateArchiveException(String.format("Формирование АФ для вида ИТВ %s не предусмотрено", itv.getId()));
        }
    }

    /**
     * Next ordinal after the highest one the journal holds for the stem in this branch, skipping
     * numbers whose archive already lies in a target folder.
     */
    private int getNextNumber(String stem, String strId, List<String> destDirs) throws Exception {
        int nnn = 1;
        String maxName = processingJournalRepository.findByFileNameTemplateAndIntIdAndDirectionId(
                stem + "%", BankIdUtil.intIdFromStrId(strId), Direction.OUT.getId());
        if (maxName != null) {
            Matcher matcher = Pattern.compile("^(\\d{3})").matcher(maxName.substring(Math.min(stem.length(), maxName.length())));
            if (matcher.find()) {
                nnn = Integer.parseInt(matcher.group(1)) + 1;
            }
        }
        while (nnn <= 999 && isStemNumberTaken(stem + String.format("%03d", nnn), destDirs)) {
            nnn++;
        }
        if (nnn > 999) {
            throw new CreateArchiveException(String.format("Исчерпаны порядковые номера АФ %sNNN", stem));
        }
        return nnn;
    }

    private boolean isStemNumberTaken(String name, List<String> dirs) {
        for (String dir : dirs) {
            String[] names = new File(dir).list();
            if (names != null && Arrays.stream(names).anyMatch(n -> n.toUpperCase().startsWith(name.toUpperCase()))) {
                return true;
            }
        }
        return false;
    }

    private long getVolumeSize(FoivItv itv, String prefix) {
        if (itv == FoivItv.ITV_YZ || itv == FoivItv.ITV_XZ || itv == FoivItv.ITV_TQ || itv == FoivItv.ITV_PZ ||
                itv == FoivItv.ITV_FZ || (itv == FoivItv.ITV_TZ && (prefix.equals("DCEI") || prefix.equals("DCKR")))) {
            return AF_SIZE_LIMIT;
        } else if (itv == FoivItv.ITV_WZ) {
            return WZ_SIZE_LIMIT;
        }
        return FILE_SIZE_LIMIT;
    }

    /**
     * The stream whose outgoing mask and prefixes the name fits; with a branch given, only a stream
     * used in that branch counts.
     */
    private FoivItv getFileItv(String fileName, String strId) throws Exception {
        for (FoivItv itv : FoivItv.usedValues()) {
            if (!itv.getPrefix().isEmpty()
                    && utilityProcessService.startsWith(fileName, Arrays.asList(itv.getPrefix().split(",")))
                    && utilityProcessService.isNameMatches(fileName, itv.getMask())
                    && (strId == null || profileParService.isItvUsed(strId, itv))) {
                return itv;
            }
        }
        throw new IOException(String.format("Не удалось определить вид ИТВ для файла %s", fileName));
    }

    /**
     * Branch read from the registration and branch numbers in the file name.
     */
    private String getFileStrId(String fileName, FoivItv itv) throws Exception {
        String info;
        try {
            info = streamProcessService.parseFileName(DataFileInfo.builder()
                    .itv(itv)
                    .itvId(itv.getId())
                    .fileName(fileName)
                    .fileType(FilenameUtils.getExtension(fileName).toUpperCase())
                    .build(), Direction.OUT);
        } catch (RuntimeException e) {
            info = null;
        }
        String[] nums = info != null ? info.split(",") : new String[0];
        if (nums.length != 2 || !StringUtils.isNumeric(nums[0]) || !StringUtils.isNumeric(nums[1])) {
            throw new IOException(String.format("Не удалось определить филиал по имени файла %s", fileName));
        }
        return BankIdUtil.strIdFromNums(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]));
    }

    /**
     * A file that has a journal row is put up for resending: RESENDING when it comes from the shell
     * (then it is sent without a new envelope and signature), RESENDING_ERRCAT when the row is in
     * ERROR, i.e. the file was taken from the error folder. ITV_TQ ARHNALKO*.enc rows are kept
     * without ".enc", as in the answer handler.
     */
    private void markResending(String fileName, FoivItv itv, String strId, boolean resending) throws Exception {
        String journalFileName = itv == FoivItv.ITV_TQ && fileName.toUpperCase().startsWith("ARHNALKO")
                && FilenameUtils.getExtension(fileName).equalsIgnoreCase("enc") ? FilenameUtils.getBaseName(fileName) : fileName;
        Integer intId = BankIdUtil.intIdFromStrId(strId);
        List<ProcessingJournal> processingJournal = processingJournalRepository.findByFileNameAndIntId(journalFileName, intId);
        if (processingJournal.isEmpty()) {
            return;
        }
        ProcessStatus status = null;
        if (resending) {
            status = ProcessStatus.RESENDING;
        } else if (ProcessStatus.ERROR.getId().equals(processingJournal.get(0).getStatusId())) {
            status = ProcessStatus.RESENDING_ERRCAT;
        }
        if (status != null) {
            processingJournalRepository.updateStatusByFileNameAndIntId(processingJournal.get(0).getFileName(), intId,
                    status.getId(), new Date(), status.getDesc());
        }
    }
}
