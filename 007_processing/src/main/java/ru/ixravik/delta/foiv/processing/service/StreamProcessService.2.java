package ru.ixravik.delta.foiv.processing.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.dto.FileInfo;
import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.repo.FilesIn;
import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOut;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOut;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.SevenZipArchiveService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.OsUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.dto.CheckReq;
import ru.ixravik.delta.foiv.processing.dto.PacketStat;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.EventName;
import ru.ixravik.delta.foiv.processing.enums.FileOutTypes;
import ru.ixravik.delta.foiv.processing.enums.FilePtProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlInProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlOutProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgOutStatus;
import ru.ixravik.delta.foiv.processing.exception.CheckArchiveException;
import ru.ixravik.delta.foiv.processing.exception.CreateArchiveException;
import ru.ixravik.delta.foiv.processing.exception.FatalErrorException;
import ru.ixravik.delta.foiv.processing.exception.FormErrorException;
import ru.ixravik.delta.foiv.processing.exception.ProcessStopException;
import ru.ixravik.delta.foiv.processing.exception.SendErrorException;
import ru.ixravik.delta.foiv.processing.exception.ServiceUnavailableException;
import ru.ixravik.delta.foiv.processing.model.ArchiveParams;
import ru.ixravik.delta.foiv.processing.model.CryptOperEnum;
import ru.ixravik.delta.foiv.processing.model.CryptParams;
import ru.ixravik.delta.foiv.processing.model.CryptoOrder;
import ru.ixravik.delta.foiv.processing.model.DataFileInfo;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.processing.model.TpkgOutApiDto;
import ru.ixravik.delta.foiv.processing.model.TpkgOutFileApiDto;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.enums.ItvSubDir;
import ru.ixravik.delta.foiv.profile.enums.KeyType;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.model.enums.BankSysPar;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;

/**
 * Spring service that moves a stream's outgoing data files from its base directory into outgoing
 * packages. It keeps the processing journal, the FilesOut and FilesIn tables and the monitor in
 * step with each file's status.
 */
@Service
public class StreamProcessService {

    private static final Logger log = LoggerFactory.getLogger(StreamProcessService.class);

    @Autowired
    private ConfigService configService;

    @Autowired
    private LoggerService loggerService;

    @Autowired
    private ProcessingJournalRepository processingJournalRepository;

    @Autowired
    private FilesInRepository filesInRepository;

    @Autowired
    private FilesOutRepository filesOutRepository;

    @Autowired
    private ProcessingTpkgOutRepository processingTpkgOutRepository;

    @Autowired
    private SevenZipArchiveService sevenZipArchiveService;

    @Autowired
    private XmlProcessService xmlProcessService;

    @Autowired
    private UtilityProcessService utilityProcessService;

    @Autowired
    private MultiProfileParService profileParService;

    @Autowired
    private UserAccessService userAccessService;

    /**
     * Injected as a lazy proxy, so the bean is resolved on first use, which here is the splitting
     * of large files.
     */
    @Lazy
    @Autowired
    private TransferProcessService transferProcessService;

    @Value("${delta.batch.sending.use:false}")
    private boolean batchSendingUse;

    /**
     * Minutes; floored at 3 in answerHandler.
     */
    @Value("${delta.batch.sending.interval:5}")
    private int batchSendingInterval;

    /**
     * Megabytes per batched package.
     */
    @Value("${delta.batch.sending.size.limit:300}")
    private int batchSendingSizeLimit;

    @Value("${delta.batch.lk.route.out:Zadacha_261}")
    private String batchLkRouteOut;

    /**
     * Turns on the inner-file count limits of 2000 and 1000.
     */
    @Value("${foiv.message.count.control:true}")
    private boolean messageCountControl;

    /**
     * When on, ARJ must be available, and each signed file is tested with ARJ before it is sent.
     */
    @Value("${foiv.archive.integrity.check:false}")
    private boolean archiveIntegrityCheck;

    /**
     * Hours after creation during which a pending package may still be sent or filled.
     */
    @Value("${foiv.tpkg.resending.interval:48}")
    private int tpkgResendingInterval;

    /**
     * Turns on the registration-number check in inner file names.
     */
    @Value("${foiv.ed.name.control:true}")
    private boolean edNameControl;

    /**
     * Inner file names accepted in ITV_TR archives on systems other than Linux.
     */
    private static List<String> titleNameList;
    /**
     * Streams whose archive content is checked when content signing is on, in addition to ITV_MZ,
     * ITV_NS and ITV_TR.
     */
    private static final List<FoivItv> FOIV_ITV_LIST;
    /**
     * Package state ids that count as already sent.
     */
    private static final List<Integer> PACKAGE_SENT_STATUSES;
    /**
     * Keys of the form "<itvId>_<strId>". A present key forces the next CREATED package of that
     * stream and branch out at once and is removed when used. The list is static, so it is shared
     * across calls.
     */
    private static List<String> resetTimeoutItvBranchList;

    /**
     * Processes the outgoing files of one stream for one branch. In batch mode it first settles
     * packages left from earlier runs. It then scans dirBase and, for each file, checks the name,
     * validates the archive content and optionally signs or encrypts it, and either sends the file
     * directly or adds it to a batched package. isRunning is read between files, setSystemError
     * receives the text of a ServiceUnavailableException, and addNoPacketStat gets the scan time
     * in ms when no file is found. addPacketErrorStat, addPacketStat and addPacketContentStat
     * report each file's outcome. A profile error or a branch id error ends the run after one
     * error action.
     */
    public void answerHandler(FoivItv itvIn, String strId, Supplier<Boolean> isRunning, Consumer<String> setSystemError,
                              Consumer<Long> addPacketErrorStat, BiConsumer<Long, Long> addPacketStat,
                              Consumer<PacketStat> addPacketContentStat, Consumer<Long> addNoPacketStat) {
        log.info("answerHandler started: itvIn '{}' strId '{}'", itvIn, strId);
        String dirBase;
        String routeTaOut;
        List<String> certVbk = new ArrayList<>();
        CommKind commKind;
        try {
            // Profile values are read before anything else. A failure is logged as one error
            // action, and no file or package is touched.
            dirBase = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_OUT, ItvSubDir.DIR_BASE);
            routeTaOut = profileParService.getItvStringPar(strId, itvIn, ItvPar.ROUTETAOUT);
            commKind = profileParService.getItvKindPar(strId, itvIn, ItvPar.KIND);
        } catch (MultiProfileException | MismatchedItvParType e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }

        Integer intId;
        try {
            // Every journal and package query below needs the integer branch id, so without it the
            // run stops.
            intId = utilityProcessService.getIntId(strId);
        } catch (BankIdCheckException e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка получения целочисленного" +
                            " идентификатора филиала по строковому идентификатору. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }
        // CAB communication always uses batching, whatever delta.batch.sending.use says.
        boolean isBatchSending = commKind.equals(CommKind.CAB) || batchSendingUse;
        log.trace("answerHandler: batchSendingUse '{}' batchSendingInterval '{}' batchSendingSizeLimit '{}'", batchSendingUse, batchSendingInterval, batchSendingSizeLimit);

        // A failure to load the user access list is only logged; packages are then built with an
        // empty usersAccess list.
        List<String> userList = new ArrayList<>();
        try {
            userList = userAccessService.getUserList(intId, itvIn.getId());
        } catch (Exception e) {
            log.error(String.format("Ошибка при получении списка логинов" +
                    " пользователей, имеющих доступ к данным. %s", e.getMessage()));
        }
        List<DataFileInfo> fileList = new ArrayList<>();
        List<DataFileInfo> detectedFiles = new ArrayList<>();

        List<FoivItv> itvList = new ArrayList<>();
        if (itvIn == null) {
            Collections.addAll(itvList, FoivItv.usedValues());
        } else {
            // A stream marked deleted contributes no files, so the run ends at the empty-list
            // check below.
            if (!itvIn.isDeleted())
                itvList.add(itvIn);
        }
        Integer tpkgOutId = null;
        String tpkgFileName = null;
        long totalFileSize = 0;
        // The interval is floored at 3 minutes, and the floored value is written back into the
        // field, so it also holds for later calls.
        batchSendingInterval = Math.max(batchSendingInterval, 3);
        // With no send recorded in the journal, startTimestamp stays batchSendingInterval minutes
        // in the past, so the interval test of the send rule already holds in this run. With the
        // default of 5 minutes the offset is 300,000 ms.
        long startTimestamp = System.currentTimeMillis() - batchSendingInterval * 60000, currentTimestamp;
        Date today = new Date();
        // modifiedDate is now minus tpkgResendingInterval hours (48 by default). Pending packages
        // created before it are expired below, and only CREATED packages created after it may
        // receive ITV_YZ files in the per-file phase.
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.HOUR, -tpkgResendingInterval);
        Date modifiedDate = cal.getTime();
        log.trace("answerHandler: today '{}' modifiedDate '{}'", today, modifiedDate);
        if (isBatchSending) {
            List<ProcessingTpkgOut> tpkgOutList = processingTpkgOutRepository.getTpkgIdList(itvIn.getId(),
                    Arrays.asList(TpkgOutStatus.FORMED.getId(), TpkgOutStatus.CREATED.getId(),
                            TpkgOutStatus.FORM_ERROR.getId(), TpkgOutStatus.SEND_ERROR.getId(),
                            TpkgOutStatus.UNKNOWN.getId()), intId);
            log.trace("answerHandler: tpkgOutList '{}'", tpkgOutList);
            // Loop rule: an iteration that ends with tpkgOutId null means the package counts as
            // sent, and its files are switched to SENT below. An iteration that ends with a
            // non-null id leaves that package open and stops the loop, so at most one open package
            // is carried into the per-file phase, where new files are added to it. Error paths
            // clear the id and continue, so they never reach the SENT update.
            for (ProcessingTpkgOut tpkg : tpkgOutList) {
                tpkgOutId = tpkg.getTpkgId();
                totalFileSize = 0;
                TpkgOutApiDto tpkgOutApiDto;
                try {
                    tpkgOutApiDto = getPackageInfo(tpkgOutId);
                    log.trace("answerHandler: tpkgOutApiDto '{}'", tpkgOutApiDto);
                    tpkgFileName = tpkgOutApiDto.getFileName();
                } catch (Exception e) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                    String errMessage = String.format("Ошибка при получении информации о" +
                                    " ранее созданном файле ТА ИД=%s. %s",
                            tpkgOutId, e.getMessage());
                    log.error("answerHandler: '{}'", errMessage);
                    String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                    Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                    loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                    tpkgOutId = null;
                    continue;
                }
                List<String> fileNameList = new ArrayList<>();
                for (TpkgOutFileApiDto info : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
                    // For ITV_TQ, package entries named ARHNALKO*.enc are reduced to their base
                    // name, so "ARHNALKO_1.arj.enc" becomes "ARHNALKO_1.arj". This matches the
                    // journal names, which are built the same way for journalFileName.
                    if (itvIn == FoivItv.ITV_TQ && info.getFileName().toUpperCase().startsWith("ARHNALKO"))
                        fileNameList.add(FilenameUtils.getExtension(info.getFileName()).equalsIgnoreCase("enc") ?
                                FilenameUtils.getBaseName(info.getFileName()) : info.getFileName());
                    else
                        fileNameList.add(info.getFileName());
                }
                log.trace("answerHandler: fileNameList '{}'", fileNameList);
                // The service already reports the package in a sent state, so only the local
                // status is updated here; the code below marks its files as sent.
                if (PACKAGE_SENT_STATUSES.contains(tpkgOutApiDto.getStateId())) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.SENT.getId());
                    tpkgOutId = null;
                } else if (tpkg.getStatus() != TpkgOutStatus.UNKNOWN.getId()) {
                    if (tpkg.getCreateDate().after(modifiedDate)) {
                        try {
                            // Only a CREATED package loads its accumulated file size; for any
                            // other status totalFileSize stays 0. The value feeds the size limit
                            // check in the per-file phase.
                            if (tpkg.getStatus() == TpkgOutStatus.CREATED.getId()) {
                                totalFileSize = processingJournalRepository.getTotalFileSizeByFileName(intId, fileNameList);
                            }
                            // The interval is measured from the latest SENT journal date for this
                            // stream, branch and OUT direction, not from the start of this run.
                            // startTimestamp is not reset per package, so a later package in the
                            // loop uses the value set by an earlier one.
                            Date lastSendDate = processingJournalRepository.getMaxStatusDateByDirectionIdAndStatusId(
                                    itvIn.getId(),intId, Direction.OUT.getId(), ProcessStatus.SENT.getId());
                            if (lastSendDate != null)
                                startTimestamp = lastSendDate.getTime();
                        } catch (Exception e) {
                            processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                            String errMessage = String.format("Проверка выполнения условий для отправки ранее" +
                                            " сформированного файла ТА ИД=%s. %s",
                                    tpkgOutId, e.getMessage());
                            log.error("answerHandler: '{}'", errMessage);
                            String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                            loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                            tpkgOutId = null;
                            continue;
                        }
                        currentTimestamp = System.currentTimeMillis();
                        log.trace("answerHandler: tpkgFileName '{}' totalFileSize '{}' interval '{}'", tpkgFileName, totalFileSize, currentTimestamp - startTimestamp);
                        try {
                            log.trace("answerHandler: batchSendingInterval '{}'", batchSendingInterval);
                            String key = String.join("_", itvIn.getId(), strId);
                            // Send rule for a package inside the resending window. FORMED,
                            // FORM_ERROR and SEND_ERROR packages are sent at once. A CREATED
                            // package is sent only when batchSendingInterval minutes have passed
                            // since startTimestamp, or when its "<itvId>_<strId>" key is in
                            // resetTimeoutItvBranchList. For example, with an interval of 5 and a
                            // last send 4 minutes ago, a CREATED package stays open and receives
                            // more files. A null package name never sends.
                            if (tpkgFileName != null &&
                                    (tpkg.getStatus() == TpkgOutStatus.FORMED.getId() ||
                                            tpkg.getStatus() == TpkgOutStatus.FORM_ERROR.getId() ||
                                            tpkg.getStatus() == TpkgOutStatus.SEND_ERROR.getId() ||
                                            currentTimestamp - startTimestamp >= batchSendingInterval * 60000 ||
                                            resetTimeoutItvBranchList.contains(key))) {
                                // Removing the key consumes the reset request, so it forces only
                                // one send.
                                if (resetTimeoutItvBranchList.contains(key))
                                    resetTimeoutItvBranchList.remove(key);
                                Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, tpkgFileName);
                                // The resend flag is true only for a package whose earlier send
                                // failed.
                                String tpkgOutApiDtoInfo = packTpkgOutAndSend(tpkgOutId, null, null, null, routeTaOut,
                                        tpkg.getStatus() == TpkgOutStatus.SEND_ERROR.getId(), commKind, isRunning);
                                log.trace("answerHandler: tpkgOutApiDtoInfo '{}'", tpkgOutApiDtoInfo);
                                processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.SENT.getId());
                                tpkgOutId = null;
                                loggerService.logActionEnd(actionId, tpkgFileName, ActionStates.EXECUTED);
                            }
                        } catch (Exception e) {
                            int status = TpkgOutStatus.ERROR.getId();
                            // The instanceof checks run in this order and the first match decides
                            // the status; any other exception leaves ERROR.
                            if (e instanceof FatalErrorException)
                                status = TpkgOutStatus.FATAL_ERROR.getId();
                            else if (e instanceof SendErrorException)
                                status = TpkgOutStatus.SEND_ERROR.getId();
                            else if (e instanceof FormErrorException)
                                status = TpkgOutStatus.FORM_ERROR.getId();
                            else if (e instanceof ProcessStopException) {
                                // ProcessStopException marks the package UNKNOWN and only logs a
                                // warning. The journal and monitor are left alone, and the UNKNOWN
                                // status keeps the package in the list read at the start of the
                                // next run.
                                status = TpkgOutStatus.UNKNOWN.getId();
                                log.warn(e.getMessage());
                            }
                            processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, status);
                            tpkgOutId = null;
                            // For every status except UNKNOWN, the journal rows for the package
                            // name and the monitor entry of every file in the package are set to
                            // ERROR.
                            if (status != TpkgOutStatus.UNKNOWN.getId()) {
                                Date statusDate = new Date();
                                LocalDateTime localDateTime = LocalDateTime.now();
                                processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                                        ProcessStatus.ERROR.getId(), statusDate,
                                        "Ошибка при попытке отправки файла ТА", tpkgFileName);
                                for (String fileName : fileNameList) {
                                    ProcessInfo processInfo = ProcessInfo.builder()
                                            .itvId(itvIn.getId())
                                            .fileName(fileName)
                                            .tpkgName(tpkgFileName)
                                            .status(ProcessStatus.ERROR.getName())
                                            .statusType(ProcessStatus.ERROR.getType().toString())
                                            .message("Ошибка при попытке отправки файла ТА")
                                            .strId(strId)
                                            .directionId(Direction.OUT.getId())
                                            .build();
                                    utilityProcessService.refreshMonitor(processInfo, localDateTime);
                                }
                                String errMessage = String.format("Ошибка при попытке отправки" +
                                                " файла ТА %s. %s",
                                        tpkgFileName, e.getMessage());
                                log.error(errMessage);
                                String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                                Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                                loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.ACTION_ERROR);
                                loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
                            }
                            continue;
                        }
                    } else {
                        // A package created more than tpkgResendingInterval hours ago is not sent
                        // any more. It is marked ERROR, its journal rows are set to ERROR, and
                        // only a warning is logged.
                        processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.ERROR.getId());
                        tpkgOutId = null;
                        Date statusDate = new Date();
                        processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                                ProcessStatus.ERROR.getId(), statusDate,
                                "Ошибка при попытке отправки файла ТА", tpkgFileName);
                        String errMessage = String.format("Истек период времени для отправки файла ТА %s",
                                tpkgFileName);
                        log.warn(errMessage);
                        String msg = tpkgFileName != null ? tpkgFileName : String.format("Поток %s", itvIn.getId());
                        Long actionId = loggerService.logActionBegin(PluginActions.FOIV_TA_SEND, msg);
                        loggerService.logEvent(actionId, errMessage, getClass().getName(), EventStates.WARNING);
                        loggerService.logActionEnd(actionId, msg, ActionStates.WARNING);
                        continue;
                    }
                }
                // Reaching this point with a null id means the package was either reported sent by
                // getPackageInfo or sent just now. The journal rows for the package name, the
                // FilesOut rows and the monitor are therefore all switched to SENT with one shared
                // timestamp.
                if (tpkgOutId == null) {
                    Date statusDate = new Date();
                    LocalDateTime localDateTime = LocalDateTime.now();
                    processingJournalRepository.updateStatusByTpkgNameAndIntId(intId,
                            ProcessStatus.SENT.getId(), statusDate,
                            ProcessStatus.SENT.getDesc(), tpkgFileName);
                    for (String fileName : fileNameList) {
                        filesOutRepository.updateStatusByPkgName(fileName,
                                FileXmlOutProcessStatus.SENT.getId(), statusDate);
                        ProcessInfo processInfo = ProcessInfo.builder()
                                .itvId(itvIn.getId())
                                .fileName(fileName)
                                .tpkgName(tpkgFileName)
                                .status(ProcessStatus.SENT.getName())
                                .statusType(ProcessStatus.SENT.getType().toString())
                                .message(ProcessStatus.SENT.getDesc())
                                .strId(strId)
                                .directionId(Direction.OUT.getId())
                                .build();
                        utilityProcessService.refreshMonitor(processInfo, localDateTime);
                    }
                } else
                    break;
            }
        }

        Instant start = Instant.now();
        for (FoivItv itv : itvList) {
            fileList.addAll(utilityProcessService.getDataFileList(itv, dirBase));
        }
        log.trace("answerHandler: fileList.size '{}' fileList '{}'", fileList.size(), fileList);
        // With no files, the only effect of the run is the scan time reported through
        // addNoPacketStat.
        if (fileList.isEmpty()) {
            Duration duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
            long waitTime = duration.toMillis();
            addNoPacketStat.accept(waitTime);
            return;
        }

        String regNom, depNom;
        boolean signUsed, signContUsed;
        SystemTu sysTu;
        String signFoiv, signTu;
        List<String> certList, certFnsList, certFssList, certFtsList, certSaFoivList, certSaTuList;
        String certString, certFns, certFss, certFts;
        String dirOut, dirError, bik;
        try {
            // The numbers are left-padded with zeros to four characters, so 12 becomes "0012";
            // longer values are kept whole. They go into the package name and the archive
            // parameters.
            regNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.REGNOM).toString(), 4, '0');
            depNom = StringUtils.leftPad(profileParService.getBankIntPar(strId, BankPar.DEPNOM).toString(), 4, '0');
            signUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNUSED);
            signContUsed = profileParService.getItvBooleanPar(strId, itvIn, ItvPar.SIGNCONTUSED);
            sysTu = profileParService.getBankSysSystemTuPar(strId, BankSysPar.SYSTU);
            signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIV);
            signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTU);
            // For ITV_SA, the SA-specific keys replace the general ones only when they are not
            // empty.
            if (itvIn == FoivItv.ITV_SA) {
                if (!profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIVSA).isEmpty())
                    signFoiv = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNFOIVSA);
                if (!profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTUSA).isEmpty())
                    signTu = profileParService.getBankSysStringPar(strId, BankSysPar.SIGNTUSA);
            }
            // certList is the ";"-split form used in crypto parameters; certString is the raw
            // value passed to direct encryption.
            certList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTLIST, ";", true);
            certString = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTLIST);
            // certVbk is filled only for PSD with ITV_YZ and stays an empty list otherwise.
            if (sysTu.equals(SystemTu.PSD) && itvIn == FoivItv.ITV_YZ)
                certVbk = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTVBK, ";", true);
            dirOut = profileParService.getCommItvPar(strId, itvIn, ItvDir.DIR_OUT);
            dirError = profileParService.getItvAfSubDir(strId, itvIn, ItvDir.DIR_OUT, ItvSubDir.DIR_ERROR);
            bik = profileParService.getBankStringPar(strId, BankPar.BIK);
            certFns = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFNS);
            certFss = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFSS);
            certFnsList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFNS, ";", true);
            certFssList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFSS, ";", true);
            certFts = profileParService.getItvStringPar(strId, itvIn, ItvPar.CERTFTS);
            certFtsList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTFTS, ";", true);
            certSaFoivList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTSAFOIV, ";", true);
            certSaTuList = profileParService.getItvListStringPar(strId, itvIn, ItvPar.CERTSATU, ";", true);
        } catch (MultiProfileException | MismatchedItvParType e) {
            log.error(e.getMessage());
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, String.format("Ошибка при получении значений параметров из профиля. %s",
                    e.getMessage()), getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
            return;
        }
        log.trace("answerHandler: itvIn '{}' strId '{}' SIGNUSED '{}' SIGNCONTUSED '{}' SIGNTU '{}' SIGNFOIV '{}'", itvIn, strId, signUsed, signContUsed, signTu, signFoiv);
        // ARJ is needed only for content signing or the integrity check. When either is on and ARJ
        // is not set up, no file is touched and a single error action is logged for the stream.
        if (!(signContUsed || archiveIntegrityCheck) || OsUtil.isArjSet()) {
            boolean isSystemError = false;
            // Holds the names of volumes produced by splitting in this run. A name in this set is
            // never split again, even when it is still over 5 MB, so a large volume cannot be
            // split endlessly; such a volume only gets a warning below.
            Set<String> splitVolumeNameSet = new HashSet<>();
            // An index loop is used on purpose. Split volumes are appended to fileList while it is
            // being walked, and an index loop reaches them later in the same run, where a for-each
            // would throw ConcurrentModificationException.
            for (int i = 0; i < fileList.size(); i++) {
                var dataFileInfo = fileList.get(i);
                // файл большого размера разбивается на тома, которые затем добавляются в обработку
                if (!splitVolumeNameSet.contains(dataFileInfo.getFileName()) && dataFileInfo.isSelected() &&
                        dataFileInfo.getItv() == FoivItv.ITV_FZ &&
                        (dataFileInfo.getFileName().toUpperCase().startsWith("DIFM") ||
                                (dataFileInfo.getFileName().toUpperCase().startsWith("REQFM") && sysTu.equals(SystemTu.PSD))) &&
                        dataFileInfo.getFileLen() > 5 * 1024 * 1024) {
                    // Snapshot of the names known before splitting. It is used below to tell new
                    // volumes apart from files that were already listed.
                    Set<String> knownFileNames = fileList.stream()
                            .map(DataFileInfo::getFileName)
                            .collect(Collectors.toSet());
                    // The large file is moved into a fresh temp subdirectory so that it is gone
                    // from dirBase when the directory is scanned again. If the move fails, the
                    // file is skipped for this run and stays where it was, with no journal entry.
                    File tempDir = new File(configService.getPathDir(FoivDir.TEMP).toString() + File.separator +
                            UUID.randomUUID().toString().replace("-", ""));
                    File tempArchiveFile = new File(tempDir, dataFileInfo.getFileName());
                    try {
                        tempDir.mkdirs();
                        FileUtils.moveFile(new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName()), tempArchiveFile);
                    } catch (Exception e) {
                        String errMsg = String.format("Не удалось переместить файл %s во временный каталог. %s",
                                dataFileInfo.getFileName(), e.getMessage());
                        log.error(errMsg);
                        continue;
                    }
                    try {
                        // The name without its extension is split on "_": parts[0] is the prefix,
                        // parts[2] is a yyyyMMdd date reformatted to yyyy-MM-dd, and parts[4] is
                        // an optional field. A name with fewer than three parts throws here, and
                        // the file goes to dirError.
                        String[] parts = FilenameUtils.removeExtension(dataFileInfo.getFileName()).split("_");
                        log.trace("answerHandler: parts '{}'", parts);
                        ArchiveParams archiveParams = ArchiveParams.builder()
                                .itvId(itvIn.getId())
                                .prefix(parts[0])
                                .path(configService.getPathDir(FoivDir.TEMP).toString())
                                .repDate(DateUtil.fromDate(DateUtil.toDate(parts[2], "yyyyMMdd"), "yyyy-MM-dd"))
                                .bankRegNum(regNom)
                                .bankFilNum(depNom)
                                .mmm(parts.length > 4 ? parts[4] : null)
                                .build();
                        // The rescan below picks up whatever volumes this call leaves in dirBase.
                        Map<String, Object> resultMap = transferProcessService.createArchive(
                                archiveParams,
                                new MultipartFile[]{utilityProcessService.convert(tempArchiveFile)},
                                true, dirBase, strId);
                        log.trace("answerHandler: resultMap '{}'", resultMap);
                    } catch (Exception e) {
                        String errMsg = String.format("Ошибка обработки файла большого размера %s. %s",
                                dataFileInfo.getFileName(), e.getMessage());
                        log.error(errMsg);
                        try {
                            utilityProcessService.moveFile(tempArchiveFile.toString(),
                                    dirError + File.separator + dataFileInfo.getFileName(), errMsg);
                        } catch (Exception ex) {
                            log.error(String.format("Не удалось переместить файл %s в каталог ошибочных файлов %s. %s",
                                    dataFileInfo.getFileName(), dirError, ex.getMessage()));
                        }
                    } finally {
                        // The temp subdirectory is deleted on every path, after a failed file has
                        // been moved out of it.
                        try {
                            FileUtils.deleteDirectory(tempDir);
                        } catch (IOException e) {
                            log.error("Не удалось удалить файл: " + e.getMessage());
                        }
                    }
                    // A file counts as new only when no listed entry has the same path, name and
                    // length. Every new file is appended to fileList and processed later in this
                    // loop, but only names absent from the snapshot are treated as volumes.
                    List<DataFileInfo> updatedFileList = new ArrayList<>();
                    for (FoivItv itv : itvList) {
                        updatedFileList.addAll(utilityProcessService.getDataFileList(itv, dirBase));
                    }
                    for (DataFileInfo newFileInfo : updatedFileList) {
                        boolean found = fileList.stream().anyMatch(f ->
                                f.getFilePath().equals(newFileInfo.getFilePath()) &&
                                        f.getFileName().equals(newFileInfo.getFileName()) &&
                                        f.getFileLen() == newFileInfo.getFileLen());
                        if (!found) {
                            fileList.add(newFileInfo);
                            if (!knownFileNames.contains(newFileInfo.getFileName())) {
                                splitVolumeNameSet.add(newFileInfo.getFileName());
                                if (newFileInfo.getFileLen() > 5 * 1024 * 1024)
                                    log.warn("Сформированный том {} превышает {} Мб и будет отправлен без повторного разбиения",
                                            newFileInfo.getFileName(), 5L);
                            }
                            log.trace("answerHandler: добавлен в обработку сформированный том '{}'", newFileInfo.getFileName());
                        }
                    }
                    // The original large file is not processed further; its volumes are.
                    continue;
                }
                // start times each phase and is reset between phases, while start0 spans the whole
                // file and feeds the statistics callbacks.
                start = Instant.now();
                Instant start0 = Instant.now();
                // Per-file copies of the profile flags, so overrides for resending, multi-volume
                // archives or ITV_YZ do not carry over to the next file.
                boolean signUsedActual = signUsed;
                boolean signContUsedActual = signContUsed;
                String msg = String.format("Поток %s\n%s", dataFileInfo.getItv().getId(), dataFileInfo.getFileName());
                // Each file opens its own action, and every path through the loop closes it with
                // logActionEnd, either as an error or as executed.
                dataFileInfo.setActionId(loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg));
                // guid is used when TRANSFER and ZAYAVKA files are renamed, and as the package
                // file guid for ITV_TR and resent files.
                String guid = UUID.randomUUID().toString().replace("-", "");
                List<String> outFileProcessList = new ArrayList<>();
                int packFileCnt = 0;
                long packFileSize = 0;

                File folder = new File(configService.getPathDir(FoivDir.TEMP).toString());
                if (!folder.exists()) {
                    if (!folder.mkdir()) {
                        log.error(String.format("Не удалось создать каталог %s", folder.toString()));
                    }
                }
                // The journal is keyed without ".enc" for ITV_TQ ARHNALKO files, the same
                // reduction as in the package scan.
                String journalFileName = itvIn == FoivItv.ITV_TQ &&
                        dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO") &&
                        FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("enc")
                        ? FilenameUtils.getBaseName(dataFileInfo.getFileName()) : dataFileInfo.getFileName();
                List<ProcessingJournal> processingJournal;
                // For ITV_TQ ARHNALKO files the lookup uses the reduced name with a trailing "%",
                // so journal rows whose names start with it also match.
                if (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO"))
                    processingJournal = processingJournalRepository.findByFileNameAndIntIdTQ(
                            journalFileName + "%", intId);
                else
                    processingJournal = processingJournalRepository.findByFileNameAndIntId(
                            dataFileInfo.getFileName(), intId);
                // Only the status of the first row returned is considered.
                String resendingStatusId = processingJournal.isEmpty() ? null : processingJournal.get(0).getStatusId();
                if (ProcessStatus.RESENDING.getId().equals(resendingStatusId) || ProcessStatus.RESENDING_ERRCAT.getId().equals(resendingStatusId)) {
                    dataFileInfo.setResending(true);
                    log.trace("answerHandler: повторная отправка файла '{}' из {}",
                            dataFileInfo.getFileName(),
                            ProcessStatus.RESENDING_ERRCAT.getId().equals(resendingStatusId) ? "каталога ошибочных файлов" : "оболочки");
                    // при повторной отправке не формируется оболочка и не выполняется подпись СКЗИ
                    if (ProcessStatus.RESENDING.getId().equals(resendingStatusId)) {
                        signUsedActual = false;
                        signContUsedActual = false;
                    }
                }
                // In batch mode a PASSED file already sits in a package waiting to be sent, so it
                // also counts as a duplicate.
                List<String> statusIdList = isBatchSending ? Arrays.asList(ProcessStatus.SENT.getId(),
                        ProcessStatus.PASSED.getId()) : Arrays.asList(ProcessStatus.SENT.getId());
                ProcessInfo processInfo = null;
                boolean processInfoFlag = true;
                // Duplicate name: the file is rejected and an ERROR journal row is written under a
                // new name, "<part before first dot>-N.<rest>", where N is the number of OUT
                // journal rows starting with that part. For example, "AB1.arj" with two such rows
                // becomes "AB1-2.arj". processInfoFlag is cleared so that the ERROR update at the
                // end of the loop does not overwrite the row of the name that was already used.
                if (!processingJournal.isEmpty() &&
                        statusIdList.contains(processingJournal.get(0).getStatusId())) {
                    dataFileInfo.setSelected(false);
                    dataFileInfo.setComment("Нарушена уникальность имени АФ");
                    processingJournal = processingJournalRepository.findByFileNameAndDirectionId(
                            StringUtils.substringBefore(dataFileInfo.getFileName(), ".") + "%",
                            Direction.OUT.getId());
                    StringBuilder newFileName = new StringBuilder();
                    newFileName.append(StringUtils.substringBefore(dataFileInfo.getFileName(), "."))
                            .append("-").append(processingJournal.size()).append(".")
                            .append(StringUtils.substringAfter(dataFileInfo.getFileName(), "."));
                    processingJournalRepository.save(new ProcessingJournal(newFileName.toString(),
                            dataFileInfo.getFileType(), dataFileInfo.getFileLen(), dataFileInfo.getFileDate(),
                            dataFileInfo.getItvId(), Direction.OUT.getId(), ProcessStatus.ERROR.getId(), new Date(),
                            dataFileInfo.getComment(), null, intId,
                            null, null));
                    processInfo = ProcessInfo.builder()
                            .guid(guid)
                            .itvId(itvIn.getId())
                            .fileName(newFileName.toString())
                            .status(ProcessStatus.ERROR.getName())
                            .statusType(ProcessStatus.ERROR.getType().toString())
                            .message(dataFileInfo.getComment())
                            .strId(strId)
                            .directionId(Direction.OUT.getId())
                            .build();
                    utilityProcessService.refreshMonitor(processInfo);
                    processInfoFlag = false;
                } else {
                    if (!utilityProcessService.isNameMatches(dataFileInfo.getFileName(), dataFileInfo.getItv().getMask())) {
                        dataFileInfo.setSelected(false);
                        log.trace("answerHandler: Некорректная структура наименования АФ #1 mask '{}' fileName '{}'",
                                dataFileInfo.getItv().getMask(), dataFileInfo.getFileName().split("\\.")[0]);
                        dataFileInfo.setComment(dataFileInfo.getItv() == FoivItv.ITV_TR ?
                                String.format("Некорректное имя файла %s. Имя файла должно быть TRANSFER.ARJ или" +
                                        " TRANSFERNNN.ARJ", dataFileInfo.getFileName()) :
                                "Некорректная структура наименования АФ");
                    } else {
                        // ITV_TR TRANSFER* and ZAYAVKA* files get "_<guid>" inserted before the
                        // extension, so "TRANSFER.ARJ" becomes "TRANSFER_<guid>.ARJ", and the
                        // journal row uses the new name. Non-ZAYAVKA files are also copied to the
                        // temp directory. On an I/O error the file is rejected, but the journal
                        // row is still written.
                        if ((dataFileInfo.getItv() == FoivItv.ITV_TR &&
                                dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) ||
                                dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA")) {
                            try {
                                File file = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                                StringBuilder fileName = new StringBuilder();
                                fileName.append(FilenameUtils.removeExtension(dataFileInfo.getFileName()))
                                        .append("_").append(guid).append(".")
                                        .append(FilenameUtils.getExtension(dataFileInfo.getFileName()));
                                File dest = new File(dataFileInfo.getFilePath(), fileName.toString());
                                FileUtils.moveFile(file, dest);
                                dataFileInfo.setFileName(fileName.toString());
                                journalFileName = dataFileInfo.getFileName();
                                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA"))
                                    FileUtils.copyFile(dest, new File(configService.getPathDir(FoivDir.TEMP).toString(), fileName.toString()));
                            } catch (IOException e) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(e.getMessage());
                            }
                        }
                        // The file type stored in the journal is the first three characters of the
                        // upper-case extension.
                        processingJournalRepository.save(new ProcessingJournal(journalFileName,
                                FileUtil.getFileExtUpper(journalFileName).substring(0, 3),
                                dataFileInfo.getFileLen(), dataFileInfo.getFileDate(),
                                dataFileInfo.getItvId(), Direction.OUT.getId(), ProcessStatus.NEW.getId(),
                                new Date(), ProcessStatus.NEW.getDesc(), null, intId,
                                null, null));
                        processInfo = ProcessInfo.builder()
                                .guid(guid)
                                .itvId(itvIn.getId())
                                .fileName(journalFileName)
                                .status(ProcessStatus.NEW.getName())
                                .statusType(ProcessStatus.NEW.getType().toString())
                                .message(ProcessStatus.NEW.getDesc())
                                .strId(strId)
                                .actionId(dataFileInfo.getActionId())
                                .directionId(Direction.OUT.getId())
                                .build();
                        utilityProcessService.refreshMonitor(processInfo);
                        loggerService.logEvent(dataFileInfo.getActionId(),
                                EventName.FILE_ACCEPTED.getName(), getClass().getName(), EventStates.EXECUTED);
                    }
                }
                if (dataFileInfo.isSelected()) {
                    // A non-null result is the rejection reason; on success the journal and
                    // monitor move to CONTROLED.
                    String result = checkFileName(dataFileInfo, Direction.OUT, new CheckReq(regNom, depNom, sysTu, bik));
                    if (result != null) {
                        dataFileInfo.setSelected(false);
                        dataFileInfo.setComment(result);
                    } else {
                        processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName, intId,
                                ProcessStatus.CONTROLED.getId(), new Date(), ProcessStatus.CONTROLED.getDesc());
                        processInfo.setStatus(ProcessStatus.CONTROLED.getName());
                        processInfo.setStatusType(ProcessStatus.CONTROLED.getType().toString());
                        processInfo.setMessage(ProcessStatus.CONTROLED.getDesc());
                        utilityProcessService.refreshMonitor(processInfo);
                        loggerService.logEvent(dataFileInfo.getActionId(),
                                EventName.FILENAME_CHECKED.getName(), getClass().getName(), EventStates.EXECUTED);
                    }
                }

                List<CryptoOrder> cryptoOrders = new ArrayList<>();
                Path innerFilePath = Paths.get(configService.getPathDir(FoivDir.TEMP).toString() +
                        File.separator + FilenameUtils.removeExtension(dataFileInfo.getFileName()));
                File innerFolder = new File(innerFilePath.toString());
                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA")) {
                    if (!innerFolder.exists() && (signUsedActual || signContUsedActual)) {
                        if (!innerFolder.mkdir()) {
                            log.error(String.format("Не удалось создать каталог %s", innerFolder.toString()));
                        }
                    }
                }
                File dataFile = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                // The content of a multi-volume archive is not processed, so content signing is
                // switched off for it.
                if (dataFileInfo.isSelected() && itvIn == FoivItv.ITV_FZ && signContUsedActual &&
                        belongsToMultiVolumeArchive(dataFileInfo, fileList)) {
                    signContUsedActual = false;
                    log.warn("Обнаружен многотомный архив '{}'. Содержимое многотомных архивов не обрабатывается!", dataFileInfo.getFileName());
                }
                // For ITV_YZ, only UKVBK* archives have their content processed.
                if (itvIn == FoivItv.ITV_YZ && !dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                    signContUsedActual = false;
                // Both lists come from comma-separated stream properties. Empty entries are
                // removed only from the PT list, so an empty PrefixPt gives an empty list rather
                // than a list holding "".
                List<String> prefixXmlList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixXml().split(",")));
                List<String> prefixPtList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixPt().split(",")));
                prefixPtList.removeAll(Arrays.asList(""));
                log.trace("answerHandler: prefixXmlList '{}' prefixPtList '{}' signContUsed '{}'", prefixXmlList, prefixPtList, signContUsedActual);
                // createSendUse is never changed in this method. Inner-file signing and encryption
                // are therefore queued as crypto orders attached to the package file, except for
                // TRANSFER archives, which are processed in place.
                boolean createSendUse = true;
                // && binds tighter than || here. Content is examined for ITV_MZ, ITV_NS, ITV_TR
                // and FOIV_ITV_LIST streams when content signing is on, and for ITV_XZ when file
                // signing is on. ZAYAVKA files and already rejected files are never examined.
                if (!dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA") && dataFileInfo.isSelected() &&
                        ((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_TR ||
                                FOIV_ITV_LIST.contains(itvIn)) && signContUsedActual ||
                                (itvIn == FoivItv.ITV_XZ && signUsedActual))) {
                    Instant start2 = Instant.now();
                    List<FileInfo> fileInfoList = new ArrayList<>();
                    if (dataFileInfo.isSelected()) {
                        try {
                            // A listing error leaves the list empty, so the "cannot open" comment
                            // below replaces the exception text.
                            fileInfoList = sevenZipArchiveService.getArchFileList(dataFile);
                            log.trace("answerHandler: fileInfoList.size '{}' fileInfoList '{}'", fileInfoList.size(), fileInfoList);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment("Ошибка обработки ЭС. " + e.getMessage());
                        }
                        if (fileInfoList.isEmpty()) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Ошибка обработки ЭС. " +
                                    "Не удалось открыть архив %s", dataFileInfo.getFileName()));
                        }
                        // Message count limits: more than 2000 inner files is rejected for ITV_PZ,
                        // ITV_TZ and ITV_2Z AN/BN/EN files, and more than 1000 for ITV_2Z Z files.
                        // Exactly 2000 or 1000 still passes.
                        if (messageCountControl) {
                            String errMessage = null;
                            if (((itvIn == FoivItv.ITV_2Z && utilityProcessService.startsWith(dataFileInfo.getFileName(), Arrays.asList("AN", "BN", "EN"))) ||
                                    (itvIn == FoivItv.ITV_PZ) || (itvIn == FoivItv.ITV_TZ)) &&
                                    fileInfoList.size() > 2000) {
                                errMessage = String.format("Превышено максимальное количество ЭС в АФ %s штук", 2000);
                            } else if (itvIn == FoivItv.ITV_2Z &&
                                    utilityProcessService.startsWith(dataFileInfo.getFileName(), Arrays.asList("Z")) &&
                                    fileInfoList.size() > 1000) {
                                errMessage = String.format("Превышено максимальное количество ЭС в АФ %s штук", 1000);
                            }
                            if (errMessage != null) {
                                log.error(errMessage);
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(errMessage);
                            }
                        }
                    }
                    if (dataFileInfo.isSelected()) {
                        List<String> allPrefixList;
                        if (itvIn == FoivItv.ITV_TR) {
                            allPrefixList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefix().split(",")));
                        } else {
                            allPrefixList = new ArrayList<>(prefixXmlList);
                            if (!prefixPtList.isEmpty() && !prefixPtList.get(0).isEmpty())
                                allPrefixList.addAll(prefixPtList);
                        }
                        // ON_ files are allowed in ITV_TZ, ITV_PZ and ITV_TQ archives in addition
                        // to the stream prefixes.
                        if (itvIn == FoivItv.ITV_TZ || itvIn == FoivItv.ITV_PZ || itvIn == FoivItv.ITV_TQ)
                            allPrefixList.add("ON_");
                        // Every inner file must start with an allowed prefix, compared against the
                        // upper-cased name. For ITV_TR, .xml files are also accepted on Linux,
                        // names in titleNameList on other systems, and .KFB files on both. The
                        // first failing name rejects the whole archive.
                        for (FileInfo innerFileInfo : fileInfoList) {
                            boolean ok = false;
                            for (String prefix : allPrefixList) {
                                if (innerFileInfo.getFileName().toUpperCase().startsWith(prefix) ||
                                        (itvIn == FoivItv.ITV_TR && ((configService.isOsLinux()
                                                && FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml"))
                                                || (!configService.isOsLinux()
                                                && titleNameList.contains(innerFileInfo.getFileName()))
                                                || FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("KFB")))) {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Некорректное имя файла %s в составе архивного файла %s", innerFileInfo.getFileName(), dataFileInfo.getFileName()));
                                log.error(dataFileInfo.getComment());
                                break;
                            }
                            // For ITV_FZ, ITV_TZ, ITV_XZ and ITV_YZ, an inner name that starts
                            // with the GU pattern must carry "0000" as its second "_" field, as in
                            // "AB12345678_0000_GU01_1_1_0001_0002". lookingAt tests only the start
                            // of the name, and names that do not match the pattern are not checked
                            // at all.
                            if (edNameControl) {
                                String fileMaskGU = "^[A-Za-z]{2,5}\\d{8}_\\d{4}_[GUgu]{2}\\d{2}_\\d{1}_\\d{1}_\\d{4}_\\d{4}";
                                if (itvIn == FoivItv.ITV_FZ || itvIn == FoivItv.ITV_TZ || itvIn == FoivItv.ITV_XZ ||
                                        itvIn == FoivItv.ITV_YZ) {
                                    String[] parts = innerFileInfo.getFileName().split("_");
                                    Pattern pattern = Pattern.compile(fileMaskGU);
                                    Matcher matcher = pattern.matcher(innerFileInfo.getFileName());
                                    if (matcher.lookingAt()) {
                                        if (parts.length > 1) {
                                            if (!parts[1].equals("0000")) {
                                                dataFileInfo.setSelected(false);
                                                dataFileInfo.setComment(String.format("Некорректный" +
                                                        " регистрационный номер %s в наименовании ЭД %s", parts[1], innerFileInfo.getFileName()));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For ITV_MZ and ITV_NS, an inner name already recorded in FilesOut as
                    // ACCEPTED_FOIV rejects the archive.
                    if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS)) {
                        for (FileInfo innerFileInfo : fileInfoList) {
                            List<FilesOut> outFileList = filesOutRepository.findByFileNameAndByStatusId(
                                    innerFileInfo.getFileName(), FileXmlOutProcessStatus.ACCEPTED_FOIV.getId());
                            if (!outFileList.isEmpty()) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Архивный файл содержит ЭД, имя которого" +
                                        " совпадает с именем ранее отправленного и принятого ФОИВ ЭД %s", innerFileInfo.getFileName()));
                                break;
                            }
                        }
                    }
                    // For ITV_TQ and ITV_PZ, names are compared in lower case. Each xml file not
                    // starting with a PT prefix needs a signature named "<base>.sign",
                    // "<name>.sign", "<base>.sig" or "<name>.sig". Each signature needs
                    // "<base>.xml" or a file named exactly its base. A signature with a PT prefix,
                    // or a file with any other extension, is rejected.
                    if (dataFileInfo.isSelected() && (itvIn == FoivItv.ITV_TQ || itvIn == FoivItv.ITV_PZ)) {
                        List<String> innerFileNameList = new ArrayList<>();
                        for (FileInfo innerFileInfo : fileInfoList) {
                            innerFileNameList.add(innerFileInfo.getFileName().toLowerCase());
                        }
                        boolean ok = true;
                        String errMsg = "";
                        for (String innerFileName : innerFileNameList) {
                            if (FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("xml")) {
                                if (utilityProcessService.startsWith(innerFileName, prefixPtList))
                                    continue;
                                if (!innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".sign") &&
                                        !innerFileNameList.contains(innerFileName + ".sign") &&
                                        !innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".sig") &&
                                        !innerFileNameList.contains(innerFileName + ".sig")) {
                                    ok = false;
                                    errMsg = String.format("Для файла %s не найден соответствующий sign-файл", innerFileName);
                                }
                            } else if (FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("sign") ||
                                    FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("sig")) {
                                if (utilityProcessService.startsWith(innerFileName, prefixPtList)) {
                                    ok = false;
                                    errMsg = String.format("Некорректный файл %s", innerFileName);
                                } else {
                                    if (!innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName) + ".xml") &&
                                            !innerFileNameList.contains(FilenameUtils.getBaseName(innerFileName))) {
                                        ok = false;
                                        errMsg = String.format("Для файла %s не найден соответствующий xml-файл", innerFileName);
                                    }
                                }
                            } else {
                                ok = false;
                                errMsg = String.format("Некорректный файл %s", innerFileName);
                            }
                            // An on_ xml file is accepted only when the archive also holds at
                            // least one xml file not starting with on_.
                            if (ok && innerFileName.startsWith("on_") &&
                                    FilenameUtils.getExtension(innerFileName).equalsIgnoreCase("xml")) {
                                ok = false;
                                errMsg = String.format("Для файла МЧД %s не найден основной xml-файл", innerFileName);
                                for (String innerFileName2 : innerFileNameList) {
                                    if (!innerFileName2.startsWith("on_") &&
                                            FilenameUtils.getExtension(innerFileName2).equalsIgnoreCase("xml")) {
                                        ok = true;
                                        break;
                                    }
                                }
                            }
                            if (!ok) {
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment(String.format("Некорректное содержимое АФ. %s", errMsg));
                                log.error(dataFileInfo.getComment());
                                break;
                            }
                        }
                    }

                    // A TRANSFER archive must contain at least one xml file.
                    if (dataFileInfo.isSelected() && itvIn == FoivItv.ITV_TR && dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                        boolean ok = false;
                        String errMsg = "В составе АФ не найден файл Заголовок.xml";
                        for (FileInfo innerFileInfo : fileInfoList) {
                            if (FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) {
                                ok = true;
                                break;
                            }
                        }
                        if (!ok) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Некорректное содержимое АФ. %s", errMsg));
                            log.error(dataFileInfo.getComment());
                        }
                    }

                    if (dataFileInfo.isSelected()) {
                        // Key types for inner files come from the stream and the system. KEYFOIV
                        // selects signFoiv and KEYTU selects signTu; any other type gives an empty
                        // key name, and the step is skipped.
                        KeyType innerSignKeyType = itvIn.getContentSignKey(sysTu, ItvDir.DIR_OUT);
                        KeyType innerEncryptKeyType = itvIn.getContentEncryptKey(sysTu, ItvDir.DIR_OUT);
                        int innerFileCount = 0;
                        // For these streams the archive is extracted, and fileInfoList is replaced
                        // by the list of what was extracted.
                        if (((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_YZ) &&
                                signContUsedActual) || (itvIn == FoivItv.ITV_XZ && signUsedActual)) {
                            log.trace("answerHandler: Распаковка АФ КО {} во временный каталог РФОИВ...", dataFileInfo.getFileName());
                            try {
                                fileInfoList = sevenZipArchiveService.extractFiles(dataFile, innerFilePath);
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment("Ошибка распаковки АФ. " + e.getMessage());
                                break;
                            }
                        }

                        List<FilesOut> filesOutList = new ArrayList<>();
                        List<FilesIn> filesInList = new ArrayList<>();
                        // packFileCnt and packFileSize count every inner file, including skipped
                        // ones, for addPacketContentStat.
                        for (FileInfo innerFileInfo : fileInfoList) {
                            innerFileCount++;
                            packFileCnt++;
                            packFileSize += innerFileInfo.getFileLen();
                            // ITV_TR xml files are neither unpacked nor registered.
                            if (itvIn != FoivItv.ITV_TR || !FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) {
                                // TRANSFER archives are unpacked one inner file at a time.
                                if (dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                    try {
                                        sevenZipArchiveService.unpackFile(dataFile, innerFilePath, innerFileInfo.getFileName());
                                    } catch (Exception e) {
                                        log.error(e.getMessage());
                                        dataFileInfo.setSelected(false);
                                        dataFileInfo.setComment("Ошибка извлечения ЭС из АФ. " + e.getMessage());
                                        break;
                                    }
                                }
                                if (((itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_YZ) &&
                                        signContUsedActual) || (itvIn == FoivItv.ITV_XZ && signUsedActual)) {
                                    // The registration prefix is 2 characters for ITV_XZ, 5 for
                                    // ITV_YZ and 3 otherwise, for example "PB1" for "PB1_X.xml".
                                    String prefix;
                                    if (itvIn == FoivItv.ITV_XZ)
                                        prefix = innerFileInfo.getFileName().substring(0, 2).toUpperCase();
                                    else if (itvIn == FoivItv.ITV_YZ)
                                        prefix = innerFileInfo.getFileName().substring(0, 5).toUpperCase();
                                    else
                                        prefix = innerFileInfo.getFileName().substring(0, 3).toUpperCase();
                                    log.trace("answerHandler: prefix '{}' signContUsed '{}'", prefix, signContUsedActual);
                                    if (prefixXmlList.contains(prefix) || prefixPtList.contains(prefix)) {
                                        String newInnerFileName = null;
                                        // A .vrb file is registered under its .xml name, so
                                        // "A1.vrb" is registered as "A1.xml".
                                        if (FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("vrb"))
                                            newInnerFileName = innerFileInfo.getFileName().replace(
                                                    FilenameUtils.getExtension(innerFileInfo.getFileName()), "xml");
                                        // The FilesOut type is ED when the prefix is in the XML
                                        // list, and PT otherwise.
                                        filesOutRepository.save(new FilesOut(
                                                newInnerFileName != null ? newInnerFileName : innerFileInfo.getFileName(),
                                                dataFileInfo.getFileName(), innerFileInfo.getFileLen(),
                                                innerFileInfo.getFileDate(), prefixXmlList.contains(prefix) ? FileOutTypes.ED.getId() :
                                                FileOutTypes.PT.getId(), itvIn.getId(), new Date(),
                                                FileXmlOutProcessStatus.REGISTERED.getId(), null, null, null, intId));
                                        outFileProcessList.add(newInnerFileName != null ? newInnerFileName : innerFileInfo.getFileName());
                                        if (prefixPtList.contains(prefix)) {
                                            if (signContUsedActual) {
                                                // The incoming file name is derived from a PT name
                                                // by dropping everything up to the first "_" and the
                                                // extension, and for PB2 also the last "_" field.
                                                // For example, "PB2_ABC1_7.xml" gives "ABC1". Only
                                                // names whose first three characters are in the
                                                // incoming XML prefix list are looked up.
                                                String inFileName = StringUtils.substringAfter(innerFileInfo.getFileName(), "_");
                                                String inFileNameWithoutExt = FilenameUtils.removeExtension(inFileName);
                                                if (prefix.equalsIgnoreCase("PB2"))
                                                    inFileNameWithoutExt = StringUtils.substringBeforeLast(inFileNameWithoutExt, "_");
                                                List<String> prefixXmlInList = new ArrayList<>(Arrays.asList(dataFileInfo.getItv().getPrefixXmlIn().split(",")));
                                                String inFilePrefix = inFileNameWithoutExt.substring(0, 3).toUpperCase();
                                                if (prefixXmlInList.contains(inFilePrefix)) {
                                                    log.trace("answerHandler: inFileNameWithoutExt '{}' inFilePrefix '{}'", inFileNameWithoutExt, inFilePrefix);
                                                    List<FilesIn> inFileList = filesInRepository.getFileInfoByFileName(inFileNameWithoutExt + ".xml");
                                                    if (!inFileList.isEmpty()) {
                                                        Map<String, String> checkMap;
                                                        try {
                                                            checkMap = xmlProcessService.parseXml(new File(innerFilePath.toString(),
                                                                    innerFileInfo.getFileName()), itvIn);
                                                        } catch (Exception e) {
                                                            log.error(e.getMessage());
                                                            dataFileInfo.setSelected(false);
                                                            dataFileInfo.setComment("Ошибка разбора XML. " + e.getMessage());
                                                            break;
                                                        }
                                                        String checkCode = checkMap.get("checkCode");
                                                        String checkMessage = checkMap.get("checkMessage");
                                                        String outFileName = newInnerFileName != null ? newInnerFileName :
                                                                innerFileInfo.getFileName();
                                                        for (FilesIn inFileInfo : inFileList) {
                                                            log.trace("answerHandler: inFileInfo '{}'", inFileInfo);
                                                            // The out file name is appended to the ";"-separated
                                                            // list of the incoming row unless that list already
                                                            // contains it, compared without case. Only the last
                                                            // 250 characters are kept.
                                                            String outFileNameList;
                                                            if (inFileInfo.getOutFileName() == null)
                                                                outFileNameList = outFileName;
                                                            else if (inFileInfo.getOutFileName() != null &&
                                                                    !inFileInfo.getOutFileName().toLowerCase().contains(outFileName.toLowerCase())) {
                                                                outFileNameList = inFileInfo.getOutFileName() + ";" + outFileName;
                                                            } else
                                                                outFileNameList = inFileInfo.getOutFileName();
                                                            FilesIn filesIn = FilesIn.builder()
                                                                    .fileName(inFileInfo.getFileName())
                                                                    .statusId(checkCode.equals("01") ? FileXmlInProcessStatus.ACCEPTED_KO.getId() :
                                                                            FileXmlInProcessStatus.NOT_ACCEPTED_KO.getId())
                                                                    .statusDate(new Date())
                                                                    .outFileName(StringUtils.right(outFileNameList, 250))
                                                                    .build();
                                                            // Updates are collected here and written after the
                                                            // inner loop.
                                                            filesInList.add(filesIn);
                                                        }
                                                        FilesOut filesOut = FilesOut.builder()
                                                                .fileName(outFileName)
                                                                .statusId(FilePtProcessStatus.MANIPULATED.getId())
                                                                .statusDate(new Date())
                                                                .checkCode(checkCode)
                                                                .checkMessage(checkMessage)
                                                                .build();
                                                        filesOutList.add(filesOut);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (signContUsedActual) {
                                // There is no crypto step for ITV_TR xml files, ITV_TQ NALKO*
                                // files or ITV_TZ .sig* files.
                                if (!(itvIn == FoivItv.ITV_TR && FilenameUtils.getExtension(innerFileInfo.getFileName()).equalsIgnoreCase("xml")) &&
                                        !(itvIn == FoivItv.ITV_TQ && innerFileInfo.getFileName().toUpperCase().startsWith("NALKO")) &&
                                        !(itvIn == FoivItv.ITV_TZ && FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("sig"))) {
                                    // An ITV_TZ pdf or tif file over 5 MB (5,242,880 bytes)
                                    // rejects the archive.
                                    if (itvIn == FoivItv.ITV_TZ && (FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("pdf") ||
                                            FilenameUtils.getExtension(innerFileInfo.getFileName()).toLowerCase().startsWith("tif")) &&
                                            innerFileInfo.getFileLen() > 5 * 1024 * 1024) {
                                        String errMessage = String.format("Размер файла %s превышает %s Мб", innerFileInfo.getFileName(), 5L);
                                        log.error(errMessage);
                                        dataFileInfo.setSelected(false);
                                        dataFileInfo.setComment(errMessage);
                                        break;
                                    }
                                    // Signing and encryption are skipped for ITV_YZ content
                                    // outside UKVBK* archives, for ITV_PZ files whose first "_"
                                    // field is not a PT prefix, and for ON_ files.
                                    if (!(itvIn == FoivItv.ITV_YZ && !dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK")) &&
                                            !(itvIn == FoivItv.ITV_PZ && !prefixPtList.contains(innerFileInfo.getFileName().toUpperCase().split("\\_")[0])) &&
                                            !innerFileInfo.getFileName().toUpperCase().startsWith("ON_")) {
                                        File innerFile = new File(innerFilePath.toString(), innerFileInfo.getFileName());
                                        try {
                                            // ITV_NS BFN* files are not signed, but they can still
                                            // be encrypted below.
                                            if (itvIn != FoivItv.ITV_NS || !innerFileInfo.getFileName().toUpperCase().startsWith("BFN")) {
                                                String keyName = innerSignKeyType == KeyType.KEYFOIV ? signFoiv
                                                        : innerSignKeyType == KeyType.KEYTU ? signTu : "";
                                                if (!keyName.isEmpty()) {
                                                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                                        CryptParams cryptParams = new CryptParams("signatura", keyName,
                                                                null, null, false);
                                                        cryptoOrders.add(new CryptoOrder(cryptParams, innerFileInfo.getFileName(),
                                                                CryptOperEnum.SIG_ATT));
                                                    } else {
                                                        byte[] signFile = signFile(innerFile.toString(), keyName);
                                                        try (FileOutputStream fos = new FileOutputStream(innerFile.toString())) {
                                                            fos.write(signFile);
                                                        }
                                                    }
                                                }
                                            }
                                            // Encryption is skipped for PB* and BZ* files in
                                            // ITV_MZ AFN* archives, for all ITV_MZ AFD* archives,
                                            // for ITV_NS PT* files and for the whole ITV_SZ
                                            // stream.
                                            if (!(itvIn == FoivItv.ITV_MZ && dataFileInfo.getFileName().toUpperCase().startsWith("AFN") && (innerFileInfo.getFileName().toUpperCase().startsWith("PB") ||
                                                    innerFileInfo.getFileName().toUpperCase().startsWith("BZ"))) && !(itvIn == FoivItv.ITV_MZ && dataFileInfo.getFileName().toUpperCase().startsWith("AFD")) &&
                                                    !(itvIn == FoivItv.ITV_NS && innerFileInfo.getFileName().toUpperCase().startsWith("PT")) && itvIn != FoivItv.ITV_SZ) {
                                                String recipientsCertificates = certString;
                                                List<String> recipientsCertificatesList = new ArrayList<>();
                                                // ITV_2Z SBC* files go to certFns and certFss
                                                // together, and other ITV_2Z files to certFns, each
                                                // only when the stream has those certificates.
                                                if (itvIn == FoivItv.ITV_2Z) {
                                                    if (innerFileInfo.getFileName().toUpperCase().startsWith("SBC")) {
                                                        if (itvIn.hasFnsCert() && itvIn.hasFssCert()) {
                                                            recipientsCertificates = certFns + ";" + certFss;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                            recipientsCertificatesList.addAll(certFssList);
                                                        }
                                                    } else {
                                                        if (itvIn.hasFnsCert()) {
                                                            recipientsCertificates = certFns;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                        }
                                                    }
                                                }
                                                // ITV_TZ PSEI* and DCEI* archives go to certFts;
                                                // other ITV_TZ archives go to certFns.
                                                if (itvIn == FoivItv.ITV_TZ) {
                                                    if (dataFileInfo.getFileName().toUpperCase().startsWith("PSEI") || dataFileInfo.getFileName().toUpperCase().startsWith("DCEI")) {
                                                        if (itvIn.hasFtsCert()) {
                                                            recipientsCertificates = certFts;
                                                            recipientsCertificatesList.addAll(certFtsList);
                                                        }
                                                    } else {
                                                        if (itvIn.hasFnsCert()) {
                                                            recipientsCertificates = certFns;
                                                            recipientsCertificatesList.addAll(certFnsList);
                                                        }
                                                    }
                                                }
                                                String keyName = innerEncryptKeyType == KeyType.KEYFOIV ? signFoiv
                                                        : innerEncryptKeyType == KeyType.KEYTU ? signTu : "";
                                                if (!keyName.isEmpty()) {
                                                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                                                        // Recipients fall back to certList when no
                                                        // stream-specific list was chosen. For ITV_MZ and
                                                        // ITV_NS the encrypted output takes the .vrb
                                                        // extension.
                                                        CryptParams cryptParams = new CryptParams("signatura", keyName,
                                                                !recipientsCertificatesList.isEmpty() ? recipientsCertificatesList : certList,
                                                                (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) ?
                                                                        innerFileInfo.getFileName().replace(FilenameUtils.getExtension(innerFileInfo.getFileName()), "vrb") : null,
                                                                true);
                                                        cryptoOrders.add(new CryptoOrder(cryptParams, innerFileInfo.getFileName(), CryptOperEnum.ENCRYPT));
                                                    } else {
                                                        byte[] encryptFile = encryptFile(innerFile.toString(), keyName, recipientsCertificates,
                                                                true);
                                                        String innerFileName;
                                                        if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS) {
                                                            try {
                                                                Files.delete(innerFile.toPath());
                                                            } catch (IOException e) {
                                                                log.error("Не удалось удалить файл: " + e.getMessage());
                                                            }
                                                            innerFileName = innerFile.toString().replace(
                                                                    FilenameUtils.getExtension(innerFile.toString()), "vrb");
                                                        } else if (itvIn == FoivItv.ITV_XZ || itvIn == FoivItv.ITV_YZ) {
                                                            try {
                                                                Files.delete(innerFile.toPath());
                                                            } catch (IOException e) {
                                                                log.error("Не удалось удалить файл: " + e.getMessage());
                                                            }
                                                            innerFileName = innerFile.toString();
                                                        } else {
                                                            innerFileName = innerFile.toString();
                                                        }
                                                        try (FileOutputStream fos = new FileOutputStream(innerFileName)) {
                                                            fos.write(encryptFile);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            log.error(e.getMessage());
                                            dataFileInfo.setSelected(false);
                                            dataFileInfo.setComment(e.getMessage());
                                            // A ServiceUnavailableException is treated as a system
                                            // error. The file stays in dirBase instead of going to
                                            // dirError, and the loop stops after this file.
                                            if (e instanceof ServiceUnavailableException) {
                                                log.trace("Установка признака-текста системной ошибки");
                                                setSystemError.accept(e.getMessage());
                                                isSystemError = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Files queued as crypto orders get no WORKING monitor update.
                                if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER"))
                                    continue;
                                processInfo.setStatus(ProcessStatus.WORKING.getName());
                                processInfo.setStatusType(ProcessStatus.WORKING.getType().toString());
                                processInfo.setMessage(String.format(ProcessStatus.WORKING.getDesc(), innerFileCount, fileInfoList.size()));
                                utilityProcessService.refreshMonitor(processInfo);
                            }
                        }
                        // These updates are applied once after the inner loop, including updates
                        // gathered before a later inner file rejected the archive.
                        for (FilesIn fileIn : filesInList)
                            filesInRepository.updateStatusAndInFileNameByFileName(fileIn.getFileName(),
                                    fileIn.getStatusId(), fileIn.getStatusDate(), fileIn.getOutFileName());
                        for (FilesOut fileOut : filesOutList)
                            filesOutRepository.updateStatusAndCheckCodeAndCheckMessageByFileName(fileOut.getFileName(),
                                    fileOut.getStatusId(), fileOut.getStatusDate(), fileOut.getCheckCode(), fileOut.getCheckMessage());
                    }
                    Duration duration = utilityProcessService.checkNegative(Duration.between(start2, Instant.now()));
                    log.info(String.format("Время обработки ЭС из АФ %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));

                    // On the crypto-order path the extracted copies are no longer needed, and the
                    // archive itself goes into the package unchanged.
                    if (createSendUse && !dataFileInfo.getFileName().toUpperCase().startsWith("TRANSFER")) {
                        try {
                            FileUtils.deleteDirectory(innerFolder);
                        } catch (IOException e) {
                            log.error(e.getMessage());
                        }
                    } else {
                        if (dataFileInfo.isSelected()) {
                            start2 = Instant.now();
                            // For these streams the original archive is deleted before
                            // re-archiving, because its content now lives in innerFilePath.
                            if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_XZ ||
                                    itvIn == FoivItv.ITV_YZ) {
                                try {
                                    Files.delete(dataFile.toPath());
                                } catch (IOException e) {
                                    log.error("Не удалось удалить файл: " + e.getMessage());
                                }
                            }
                            try {
                                File dataFileTmp = new File(configService.getPathDir(FoivDir.TEMP).toString(), dataFileInfo.getFileName());
                                OsUtil.ProcessResult result;
                                // The ARJ "m" command moves the processed inner files into a new
                                // archive in the temp directory, which then replaces the file in
                                // dirBase.
                                if (configService.isOsLinux())
                                    result = OsUtil.runArj(new String[]{"m", "-2d", "-e", "-ha",
                                            "-i", "-y", dataFileTmp.toString(), innerFilePath.toString()});
                                else
                                    result = OsUtil.runArj(new String[]{"m", "-e", "-ha",
                                            "-i", "-y", dataFileTmp.toString(), innerFilePath.toString()});
                                // A non-zero exit code becomes a CreateArchiveException, caught
                                // below, which rejects the file.
                                if (result.getExitCode() != 0) {
                                    log.error(String.format("result.exitCode %s result.runError %s result.conOutput %s",
                                            result.getExitCode(), result.getRunError(),
                                            result.getConOutput().stream()
                                                    .collect(Collectors.joining(", "))));
                                    throw new CreateArchiveException(result.getRunError() != null ?
                                            result.getRunError() : String.format("Код ошибки %s", result.getExitCode()));
                                }
                                File dest = new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName());
                                try {
                                    Files.delete(dest.toPath());
                                } catch (IOException e) {
                                    log.error("Не удалось удалить файл: " + e.getMessage());
                                }
                                try {
                                    Files.move(Paths.get(dataFileTmp.toString()), Paths.get(dest.toString()),
                                            StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e) {
                                    // AccessDeniedException extends FileSystemException, so it has
                                    // to be checked first.
                                    if (e instanceof AccessDeniedException) {
                                        log.error(String.format("Ошибка при перемещении файла %s. Недостаточно прав для операции. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    } else if (e instanceof FileSystemException) {
                                        log.error(String.format("Ошибка при перемещении файла %s. Ошибка на уровне файловой системы. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    } else {
                                        log.error(String.format("Ошибка при перемещении файла %s. %s",
                                                dataFileTmp.toString(), e.getMessage()));
                                    }
                                    dataFileInfo.setSelected(false);
                                    dataFileInfo.setComment("Ошибка при перемещении файла: " + e.getMessage());
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                dataFileInfo.setSelected(false);
                                dataFileInfo.setComment("Ошибка обработки ЭС. " + e.getMessage());
                            }
                            // File.delete removes only an empty directory; anything left behind is
                            // removed by the cleanup at the end of the loop.
                            if (!innerFolder.delete())
                                log.warn(String.format("Не удалось удалить каталог %s", innerFolder.toString()));
                            duration = utilityProcessService.checkNegative(Duration.between(start2, Instant.now()));
                            log.info(String.format("Время архивирования ЭС из АФ %s: {}", dataFileInfo.getFileName()),
                                    DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                        }
                        if (dataFileInfo.isSelected()) {
                            processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName,intId,
                                    ProcessStatus.MANIPULATED.getId(), new Date(), ProcessStatus.MANIPULATED.getDesc());
                            processInfo.setStatus(ProcessStatus.MANIPULATED.getName());
                            processInfo.setStatusType(ProcessStatus.MANIPULATED.getType().toString());
                            processInfo.setMessage(ProcessStatus.MANIPULATED.getDesc());
                            utilityProcessService.refreshMonitor(processInfo);
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.MESSAGES_MANIPULATED.getName(),
                                    getClass().getName(), EventStates.EXECUTED);
                        }
                    }
                }
                // For batched ITV_YZ files, an open CREATED package inside the resending window is
                // searched for again, and UKVBK* files are never put in the same package as other
                // files. A package whose content differs in this way is dropped as a candidate.
                // When the list is empty, the id carried over from earlier stays.
                if (dataFileInfo.isSelected() && isBatchSending && itvIn == FoivItv.ITV_YZ) {
                    List<ProcessingTpkgOut> tpkgOutList = processingTpkgOutRepository.getTpkgIdListForPeriod(itvIn.getId(),
                            Arrays.asList(TpkgOutStatus.CREATED.getId()), intId, modifiedDate);
                    log.trace("answerHandler: tpkgOutList '{}'", tpkgOutList);
                    for (ProcessingTpkgOut tpkg : tpkgOutList) {
                        tpkgOutId = tpkg.getTpkgId();
                        List<String> fileNameList = new ArrayList<>();
                        try {
                            TpkgOutApiDto tpkgOutApiDto = getPackageInfo(tpkgOutId);
                            tpkgFileName = tpkgOutApiDto.getFileName();
                            for (TpkgOutFileApiDto info : tpkgOutApiDto.getTpkgOutFileApiDtoList()) {
                                if (itvIn == FoivItv.ITV_TQ && info.getFileName().toUpperCase().startsWith("ARHNALKO"))
                                    fileNameList.add(FilenameUtils.getExtension(info.getFileName()).equalsIgnoreCase("enc") ?
                                            FilenameUtils.getBaseName(info.getFileName()) : info.getFileName());
                                else
                                    fileNameList.add(info.getFileName());
                            }
                            log.trace("answerHandler: fileNameList '{}'", fileNameList);
                            totalFileSize = processingJournalRepository.getTotalFileSizeByFileName(intId, fileNameList);
                        } catch (Exception e) {
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(String.format("Ошибка при получении информации о ранее" +
                                    " созданном файле ТА ИД=%s. %s", tpkgOutId, e.getMessage()));
                        }
                        for (String fileName : fileNameList) {
                            if ((dataFileInfo.getFileName().startsWith("UKVBK") && !fileName.startsWith("UKVBK")) ||
                                    (!dataFileInfo.getFileName().startsWith("UKVBK") && fileName.startsWith("UKVBK"))) {
                                tpkgOutId = null;
                                totalFileSize = 0;
                                break;
                            }
                        }
                        if (tpkgOutId != null)
                            break;
                    }
                }
                // Size limit: if the open package plus this file would exceed
                // batchSendingSizeLimit MB, the package is marked FORMED, so the next run sends it
                // at once, and a new package is started. With the default of 300 the limit is
                // 314,572,800 bytes; an open package of 300,000,000 bytes plus a 20,000,000-byte
                // file goes into a new package.
                if (tpkgOutId != null && (totalFileSize + dataFileInfo.getFileLen()) > batchSendingSizeLimit * 1024L * 1024) {
                    processingTpkgOutRepository.updateTpkgStatus(tpkgOutId, TpkgOutStatus.FORMED.getId());
                    tpkgOutId = null;
                    totalFileSize = 0;
                }
                File zipFile = null;
                if (dataFileInfo.isSelected()) {
                    // A new package is named "FOIV" + the upper-case stream id + "_1A_" + regNom +
                    // depNom + "_" + a 32-character hex UUID + ".zip", for example
                    // "FOIVXX_1A_00120003_<uuid>.zip". When a file is added to an open package,
                    // tpkgFileName keeps that package's name.
                    if (tpkgOutId == null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("FOIV")
                                .append(dataFileInfo.getItv().getId().toUpperCase())
                                .append("_")
                                .append("1").append("A")
                                .append("_")
                                .append(regNom).append(depNom)
                                .append("_")
                                .append(UUID.randomUUID().toString().replace("-", ""))
                                .append(".zip");
                        tpkgFileName = stringBuilder.toString();
                    }

                    processInfo.setTpkgName(tpkgFileName);
                    if (!createSendUse) {
                        try {
                            zipFile = new File(configService.getPathDir(FoivDir.TEMP).toString(), tpkgFileName);
                            OutputStream outputStream = new FileOutputStream(zipFile.toString());
                            IOUtils.copy(utilityProcessService.makeEnvelope(dataFileInfo), outputStream);
                            outputStream.close();
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.ENVELOPE_CREATED.getName() + " в ТА " + tpkgFileName,
                                    getClass().getName(), EventStates.EXECUTED);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                            dataFileInfo.setSelected(false);
                            dataFileInfo.setComment(e.getMessage());
                        }
                    }
                }
                if (dataFileInfo.isSelected()) {
                    // For ITV_YZ, UKVBK* files use the FOIV key and all other files the TU key.
                    KeyType signKeyType = itvIn.getSignKey(sysTu, ItvDir.DIR_OUT);
                    if (itvIn == FoivItv.ITV_YZ) {
                        if (dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                            signKeyType = KeyType.KEYFOIV;
                        else
                            signKeyType = KeyType.KEYTU;
                    }
                    StringBuilder newEncryptedName = new StringBuilder();
                    // ITV_TQ ARHNALKO*.arj files are encrypted to "<name>.arj.enc", the name that
                    // the package scan and the journal reduce back.
                    if (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHNALKO") &&
                            FilenameUtils.getExtension(dataFileInfo.getFileName()).equalsIgnoreCase("arj"))
                        newEncryptedName.append(FilenameUtils.removeExtension(dataFileInfo.getFileName())).append(".").
                                append(FilenameUtils.getExtension(dataFileInfo.getFileName())).append(".enc");
                    List<String> recipientsCertificates = certList != null ? certList : new ArrayList<>();
                    // Under PSD, ITV_YZ files other than UKVBK* go to certVbk.
                    if (sysTu.equals(SystemTu.PSD) && itvIn == FoivItv.ITV_YZ) {
                        if (!dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK"))
                            recipientsCertificates = certVbk;
                    }
                    // ITV_SA SA2* files use the FOIV key with certSaFoivList; other ITV_SA files
                    // use the TU key with certSaTuList.
                    if (itvIn == FoivItv.ITV_SA) {
                        if (dataFileInfo.getFileName().toUpperCase().startsWith("SA2")) {
                            signKeyType = KeyType.KEYFOIV;
                            recipientsCertificates = certSaFoivList;
                        } else {
                            signKeyType = KeyType.KEYTU;
                            recipientsCertificates = certSaTuList;
                        }
                    }
                    String keyName = signKeyType == KeyType.KEYFOIV ? signFoiv
                            : signKeyType == KeyType.KEYTU ? signTu : "";
                    TpkgOutFileApiDto tpkgOutFileApiDto = TpkgOutFileApiDto.builder()
                            .dateCreate(dataFileInfo.getFileDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime())
                            .dateReport(LocalDate.now())
                            .formCode(dataFileInfo.getItv().getId().toUpperCase())
                            .guid(itvIn != FoivItv.ITV_TR && !dataFileInfo.isResending() ? dataFileInfo.getFileName() : guid)
                            .filn(depNom)
                            .regn(regNom)
                            .fileName(dataFileInfo.getFileName())
                            .repType("1")
                            .cryptParams(new CryptParams("signatura", keyName,
                                    recipientsCertificates, newEncryptedName != null ?
                                    newEncryptedName.toString() : null, true))
                            .stateId(1)
                            .build();
                    // Encryption is off for ITV_FZ REQFM*, ITV_TQ ARHUKDT* and ITV_YZ UKVBK*
                    // files, whatever the stream setting.
                    boolean encryptOut = itvIn.isEncryptOut(sysTu);
                    if ((itvIn == FoivItv.ITV_FZ && dataFileInfo.getFileName().toUpperCase().startsWith("REQFM")) ||
                            (itvIn == FoivItv.ITV_TQ && dataFileInfo.getFileName().toUpperCase().startsWith("ARHUKDT")) ||
                            (itvIn == FoivItv.ITV_YZ && dataFileInfo.getFileName().toUpperCase().startsWith("UKVBK")))
                        encryptOut = false;
                    // stateId stays 1 when file signing is off or when neither signing nor
                    // encryption applies. Otherwise it is chosen from the encrypt and sign flags,
                    // with ITV_TR, ITV_CK and ITV_YZ taking their own value when both apply.
                    if (signUsedActual) {
                        if (encryptOut && itvIn.isSignOut(sysTu))
                            if (itvIn == FoivItv.ITV_TR || itvIn == FoivItv.ITV_CK || itvIn == FoivItv.ITV_YZ)
                                tpkgOutFileApiDto.setStateId(16);
                            else
                                tpkgOutFileApiDto.setStateId(19);
                        else if (encryptOut)
                            tpkgOutFileApiDto.setStateId(17);
                        else if (itvIn.isSignOut(sysTu))
                            tpkgOutFileApiDto.setStateId(18);
                    }
                    if (createSendUse) {
                        tpkgOutFileApiDto.setCryptoOrders(cryptoOrders);
                    }
                    // The dispatch method is 1 for DIR, 3 for CAB and 2 otherwise. Batching sets
                    // typeId 4 and stateId 0; a direct send uses typeId 3 and stateId 1. CAB
                    // packages go to batchLkRouteOut with a subject naming the branch and stream.
                    TpkgOutApiDto tpkgOutApiDto = TpkgOutApiDto.builder()
                            .dispatchMethodId(commKind.equals(CommKind.DIR) ? 1 : commKind.equals(CommKind.CAB) ? 3 : 2)
                            .typeId(isBatchSending ? 4 : 3)
                            .stateId(isBatchSending ? 0 : 1)
                            .taskId(3)
                            .pluginId(configService.getPluginId())
                            .pluginVer(configService.getPluginVersion())
                            .pcRoute(commKind.equals(CommKind.CAB) ? batchLkRouteOut : dirOut)
                            .msgSubject(commKind.equals(CommKind.CAB) ? String.format("Филиал %s, ИТВ %s", strId, itvIn.getId()) : null)
                            .formCode(dataFileInfo.getItv().getId().toUpperCase())
                            .dateReport(LocalDate.now())
                            .tpkgOutFileApiDtoList(Arrays.asList(tpkgOutFileApiDto))
                            .usersAccess(userList)
                            .fileName(processInfo.getTpkgName())
                            .build();
                    Duration duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
                    log.info(String.format("Время обработки файла %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                    start = Instant.now();
                    try {
                        String dataFilePath = dataFileInfo.getFilePath() + File.separator + dataFileInfo.getFileName();
                        // The integrity test runs only when archiveIntegrityCheck and file signing
                        // are both on, and never for ZAYAVKA files. Any failure, including the
                        // CheckArchiveException thrown just above, is rewrapped with a prefix and
                        // rejects the file through the outer catch.
                        if (archiveIntegrityCheck && (signUsedActual &&
                                !dataFileInfo.getFileName().toUpperCase().startsWith("ZAYAVKA"))) {
                            try {
                                OsUtil.ProcessResult result = OsUtil.runArj(new String[]{"t", dataFilePath});
                                if (result.getExitCode() != 0) {
                                    log.error(String.format("result.exitCode %s result.runError %s result.conOutput %s",
                                            result.getExitCode(), result.getRunError(),
                                            result.getConOutput().stream()
                                                    .collect(Collectors.joining(", "))));
                                    throw new CheckArchiveException(result.getRunError() != null ?
                                            result.getRunError() :
                                            String.format("Код ошибки %s", result.getExitCode()));
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage());
                                throw new CheckArchiveException("Ошибка проверки целостности архива. " + e.getMessage());
                            }
                        }
                        // In batch mode the first file creates the package and records it as
                        // CREATED, and later files are added to it. totalFileSize grows by the
                        // length on disk, which after re-archiving can differ from the listed
                        // length used in the size check.
                        if (isBatchSending) {
                            if (tpkgOutId == null) {
                                tpkgOutId = createTpkgOut(tpkgOutApiDto, dataFilePath, routeTaOut);
                                processingTpkgOutRepository.save(new ProcessingTpkgOut(
                                        tpkgOutId, itvIn.getId(), intId, new Date(), TpkgOutStatus.CREATED.getId(),
                                        tpkgOutApiDto.getFileName()));
                            } else {
                                addInnerFile(tpkgOutId, Arrays.asList(tpkgOutFileApiDto), dataFilePath);
                            }
                            totalFileSize += new File(dataFilePath).length();
                        } else {
                            // A direct send must return a numeric package id; a non-numeric reply
                            // throws and rejects the file. The package is recorded as SENT at
                            // once.
                            Integer tpkgId;
                            if (createSendUse)
                                tpkgId = Integer.parseInt(passEnvelopeToShell2(tpkgOutApiDto, dataFilePath, routeTaOut));
                            else
                                tpkgId = Integer.parseInt(passEnvelopeToShell(zipFile.toString(), tpkgOutApiDto, dataFilePath));
                            if (tpkgId != null)
                                processingTpkgOutRepository.save(new ProcessingTpkgOut(
                                        tpkgId, itvIn.getId(), intId, new Date(), TpkgOutStatus.SENT.getId(),
                                        tpkgOutApiDto.getFileName()));
                        }
                        // A batched file gets PASSED, meaning it sits in a package. The package
                        // scan of a later run sets SENT by package name once that package has gone
                        // out.
                        ProcessStatus processStatus = isBatchSending ? ProcessStatus.PASSED : ProcessStatus.SENT;
                        processingJournalRepository.updateStatusAndTpkgNameByFileNameAndIntId(journalFileName,
                                intId, processStatus.getId(), new Date(), processStatus.getDesc(),
                                processInfo.getTpkgName());
                        processInfo.setStatus(processStatus.getName());
                        processInfo.setStatusType(processStatus.getType().toString());
                        processInfo.setMessage(processStatus.getDesc());
                        utilityProcessService.refreshMonitor(processInfo);

                        // Only these streams register inner files in FilesOut, so only they have
                        // statuses to update here.
                        if (itvIn == FoivItv.ITV_MZ || itvIn == FoivItv.ITV_NS || itvIn == FoivItv.ITV_XZ ||
                                itvIn == FoivItv.ITV_YZ) {
                            FileXmlOutProcessStatus fileXmlOutProcessStatus = FileXmlOutProcessStatus.SENT;
                            if (isBatchSending)
                                fileXmlOutProcessStatus = FileXmlOutProcessStatus.PASSED;
                            Date statusDate = new Date();
                            for (String outFileName : outFileProcessList)
                                filesOutRepository.updateStatusByFileName(outFileName, fileXmlOutProcessStatus.getId(), statusDate);
                        }
                        if (isBatchSending) {
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    String.format(EventName.FILE_ADDED.getName(), tpkgFileName),
                                    getClass().getName(), EventStates.EXECUTED);
                        } else {
                            loggerService.logEvent(dataFileInfo.getActionId(),
                                    EventName.ANSWER_SENT.getName(), getClass().getName(), EventStates.EXECUTED);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                        dataFileInfo.setSelected(false);
                        dataFileInfo.setComment(e.getMessage());
                        if (e instanceof ServiceUnavailableException) {
                            log.trace("Установка признака-текста системной ошибки");
                            setSystemError.accept(e.getMessage());
                            isSystemError = true;
                        }
                    }

                    if (zipFile != null) {
                        try {
                            Files.delete(zipFile.toPath());
                        } catch (IOException e) {
                            log.error("Не удалось удалить файл: " + e.getMessage());
                        }
                    }

                    duration = utilityProcessService.checkNegative(Duration.between(start, Instant.now()));
                    log.info(String.format("Время отправки/добавления файла %s: {}", dataFileInfo.getFileName()),
                            DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                }
                // Statistics: a rejected file reports time only, a file with content processing
                // reports time, size, inner count and inner size, and any other file reports size
                // and time.
                long packTime = utilityProcessService.checkNegative(Duration.between(start0, Instant.now())).toMillis();
                if (!dataFileInfo.isSelected()) {
                    addPacketErrorStat.accept(packTime);
                } else {
                    long packSize = dataFileInfo.getFileLen();
                    if (signContUsedActual) {
                        addPacketContentStat.accept(new PacketStat(packTime, packSize, packFileCnt, packFileSize));
                    } else {
                        addPacketStat.accept(packSize, packTime);
                    }
                }

                // A rejected file goes to dirError unless a system error occurred, in which case
                // it stays for the next run. The journal and monitor are set to ERROR with the
                // comment cut to 500 characters, except for a duplicate name, whose error row was
                // already written.
                if (!dataFileInfo.isSelected()) {
                    if (!isSystemError)
                        utilityProcessService.moveFile(dataFileInfo, dirError);
                    if (processInfoFlag) {
                        processingJournalRepository.updateStatusByFileNameAndIntId(journalFileName, intId,
                                ProcessStatus.ERROR.getId(), new Date(), utilityProcessService.truncate(dataFileInfo.getComment(), 500));
                        processInfo.setStatus(ProcessStatus.ERROR.getName());
                        processInfo.setStatusType(ProcessStatus.ERROR.getType().toString());
                        processInfo.setMessage(dataFileInfo.getComment());
                        utilityProcessService.refreshMonitor(processInfo);
                    }
                    loggerService.logEvent(dataFileInfo.getActionId(),
                            dataFileInfo.getComment(), getClass().getName(), EventStates.ACTION_ERROR);
                    loggerService.logActionEnd(dataFileInfo.getActionId(), msg, ActionStates.ACTION_ERROR);
                } else {
                    // A processed file is removed from dirBase so that the next scan does not pick
                    // it up again.
                    try {
                        Files.delete(new File(dataFileInfo.getFilePath(), dataFileInfo.getFileName()).toPath());
                    } catch (IOException e) {
                        log.error("Не удалось удалить файл: " + e.getMessage());
                    }
                    loggerService.logActionEnd(dataFileInfo.getActionId(), msg, ActionStates.EXECUTED);
                }
                if (innerFolder != null && innerFolder.exists()) {
                    try {
                        FileUtils.deleteDirectory(innerFolder);
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
                detectedFiles.add(dataFileInfo);
                Duration duration = utilityProcessService.checkNegative(Duration.between(start0, Instant.now()));
                log.info(String.format("Общее время обработки и отправки файла %s: {}", dataFileInfo.getFileName()),
                        DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS", true));
                // isRunning and the system error flag are checked only between files, so the
                // current file is always finished.
                if (!isRunning.get() || isSystemError) {
                    break;
                }
            }
            // The count includes rejected files.
            if (!detectedFiles.isEmpty()) {
                log.info("Поток: {}. Обработано файлов: {}", itvIn, detectedFiles.size());
            }
        } else {
            log.error("Запуск архиватора ARJ невозможен");
            String msg = String.format("Поток %s", itvIn.getId());
            Long actionId = loggerService.logActionBegin(PluginActions.FOIV_ANSWER_PROCESS, msg);
            loggerService.logEvent(actionId, "Запуск архиватора ARJ невозможен",
                    getClass().getName(), EventStates.ACTION_ERROR);
            loggerService.logActionEnd(actionId, msg, ActionStates.ACTION_ERROR);
        }
    }

}
