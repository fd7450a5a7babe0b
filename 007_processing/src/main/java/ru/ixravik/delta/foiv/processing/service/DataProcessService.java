/*
 * Builds read-only reports over the processing journal and over the incoming and outgoing file
 * tables, turning repository rows into ProcessInfo objects. Status ids become names and types
 * through the status enums, and branch ids become string ids through UtilityProcessService. Period
 * queries loop over ITV ids, using every FoivItv when none is given. Each picks a repository
 * method from which of the file name, package name and string id filters are set, then merges the
 * results. Name filters are lowercased and wrapped in % for substring matching. The two
 * linked-file lookups follow semicolon-separated name lists and reuse the in/out period queries
 * over a fixed wide date range.
 */
package ru.ixravik.delta.foiv.processing.service;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.repo.FilesIn;
import ru.ixravik.delta.foiv.common.repo.FilesInRepository;
import ru.ixravik.delta.foiv.common.repo.FilesOut;
import ru.ixravik.delta.foiv.common.repo.FilesOutRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.processing.enums.FileInTypes;
import ru.ixravik.delta.foiv.processing.enums.FileKvitProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileOutTypes;
import ru.ixravik.delta.foiv.processing.enums.FilePtProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileValidateStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlInProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.FileXmlOutProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.model.ProcessInfo;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;

@Service
public class DataProcessService {

    private static final Logger log = LoggerFactory.getLogger(DataProcessService.class);

    @Autowired
    private ProcessingJournalRepository processingJournalRepository;

    @Autowired
    private FilesInRepository filesInRepository;

    @Autowired
    private FilesOutRepository filesOutRepository;

    @Autowired
    private UtilityProcessService utilityProcessService;

    /**
     * Pattern for parsing MIN_DATE and MAX_DATE; it has to match their "yyyy-MM-dd HH:mm" layout
     * or parse throws ParseException.
     */
    private static final String FMT = "yyyy-MM-dd HH:mm";
    /**
     * Output pattern for every processDate this service produces, including seconds, e.g.
     * "2023-05-10 14:03:27".
     */
    private static final String FMT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * MIN_DATE and MAX_DATE act as an "any time" window when the linked-file methods call the
     * period queries, so only name, type and branch filters narrow the result.
     */
    private static final String MIN_DATE = "2022-01-01 00:00";
    private static final String MAX_DATE = "2099-12-31 00:00";

    /**
     * SimpleDateFormat keeps mutable parse state and this bean is a shared singleton, so the
     * methods below clone it before parsing instead of using this instance directly.
     */
    private DateFormat dateFormat = new SimpleDateFormat(FMT); 

    /**
     * Returns the whole journal, newest first, unless both dates are given. If only one date is
     * non-null, both are ignored and the unbounded query runs.
     */
    public List<ProcessInfo> getProcessingJournalFromDb(Date beginDate, Date endDate) {

        List<ProcessingJournal> processingJournalList;

        // Both bounds are required for the ranged query, because the repository method takes the
        // pair.
        if (beginDate != null && endDate != null)
            processingJournalList = processingJournalRepository.findByStatusDateOrderByStatusDateDesc(beginDate, endDate);
        else
            processingJournalList = processingJournalRepository.findByOrderByStatusDateDesc();

        List<ProcessInfo> processInfolList = new ArrayList<>();

        for (ProcessingJournal journal : processingJournalList) {

            // guid and sendTime are always null here. The status name and type both come from
            // ProcessStatus.getById on the stored status id, and the branch id goes through
            // strIdFromIntId for display.
            ProcessInfo processInfo = ProcessInfo.builder()
                .guid(null)
                .itvId(journal.getItvId())
                .fileName(journal.getFileName())
                .status(ProcessStatus.getById(journal.getStatusId()).getName())
                .statusType(ProcessStatus.getById(journal.getStatusId()).getType().toString())
                .message(journal.getStatusDesc())
                .processDate(DateUtil.fromDate(journal.getStatusDate(), FMT2))
                .sendTime(null)
                .tpkgName(journal.getTpkgName())
                .strId(utilityProcessService.strIdFromIntId(journal.getBranchId()))
                .directionId(journal.getDirectionId())
                .processingStatus(journal.getProcessingStatus())
                .errorDesc(journal.getErrorDesc())
                .build();

                processInfolList.add(processInfo);
        }

        return processInfolList;
    }

    /**
     * Lists status names for a filter. null returns ProcessStatus names, "in", "out" and "xsd"
     * (case-insensitive) return the matching file status enums, and any other text returns an
     * empty list.
     */
    public List<String> getProcessStatuses(String name) {

        List<String> nameList = new ArrayList<>();

        if (name == null) {
            Arrays.asList(ProcessStatus.values()).forEach(entry -> {
                // Every ProcessStatus entry whose id is "F" is left out of the null-filter list;
                // all other entries are added in declaration order.
                if (!entry.getId().equals("F"))
                    nameList.add(entry.getName());
            });
        } else if (name.equalsIgnoreCase("in")) {
            Arrays.asList(FileXmlInProcessStatus.values()).forEach(entry -> nameList.add(entry.getName()));
        } else if (name.equalsIgnoreCase("out")) {
            Arrays.asList(FileXmlOutProcessStatus.values()).forEach(entry -> nameList.add(entry.getName()));
        } else if (name.equalsIgnoreCase("xsd")) {
            Arrays.asList(FileValidateStatus.values()).forEach(entry -> nameList.add(entry.getName()));
        }

        return nameList;
    }

    /**
     * Collects journal rows for a period with optional ITV, name and branch filters, maps them
     * like getProcessingJournalFromDb, and lets BankIdCheckException from string id conversion
     * reach the caller.
     */
    public List<ProcessInfo> getInfoForPeriod (Date beginDate, Date endDate, List<String> itvIdList,
        String fileName, String tpkgName,
        String strId, int directionId) throws BankIdCheckException {

        log.trace("getInfoForPeriod: fileName '{}' tpkgName '{}' strId '{}'", fileName, tpkgName, strId);

        List<ProcessingJournal> totalFileInfoList = new ArrayList<>();

        // A null or empty list is replaced by a new list rather than filled in place, so the
        // caller's list is never modified.
        if (itvIdList == null || itvIdList.isEmpty()) { // если ИТВ не указан, берем все

            itvIdList = new ArrayList<>();
            for (FoivItv itv: FoivItv.values())
            itvIdList.add(itv.getId());
        }

        // One repository query runs per ITV id and the results are appended in ITV order, so the
        // final list is grouped by ITV and not globally sorted.
        for (String itvId : itvIdList) {

            List<ProcessingJournal> fileInfoList;

            // With neither name set, only the period, ITV, direction and optional branch filter
            // apply.
            if (fileName == null && tpkgName == null) {

                if (strId == null)
                    fileInfoList = processingJournalRepository.findInfoForPeriod(beginDate, endDate, itvId, directionId);
                else 
                    fileInfoList = processingJournalRepository.findInfoForPeriod(beginDate, endDate, itvId,
                        BankIdUtil.intIdFromStrId(strId), directionId);
            } else {

                // When both names are given, fileName wins and tpkgName is ignored. For example,
                // fileName "AbC.XML" becomes the pattern "%abc.xml%".
                if (strId == null)
                    fileInfoList = processingJournalRepository.findInfoForPeriodAndByFileName(beginDate, endDate, itvId, 
                            "%" + (fileName != null ? fileName.toLowerCase() : tpkgName.toLowerCase()) + "%", directionId);
                else
                    fileInfoList = processingJournalRepository.findInfoForPeriodAndByFileName(beginDate, endDate, itvId,
                            BankIdUtil.intIdFromStrId(strId), "%" + (fileName != null ? fileName.toLowerCase() : tpkgName.toLowerCase()) + "%", directionId);
            }

            // The log prints each ITV's row count and the rows themselves, but only at trace
            // level.
            log.trace("getInfoForPeriod: itvId '{}' fileInfoList.size() '{}' fileInfoList '{}'", itvId, fileInfoList.size(), fileInfoList);

            totalFileInfoList.addAll(fileInfoList);
        }

        log.trace("getInfoForPeriod: totalFileInfoList.size() '{}' totalFileInfoList '{}'", totalFileInfoList.size(), totalFileInfoList);

        List<ProcessInfo> processInfolList = new ArrayList<>();

        // Same row-to-ProcessInfo mapping as getProcessingJournalFromDb, so changes to the output
        // shape need to be made in both places.
        for (ProcessingJournal journal : totalFileInfoList) {

            ProcessInfo processInfo = ProcessInfo.builder()
                .guid(null)
                .itvId(journal.getItvId())
                .fileName(journal.getFileName())
                .status(ProcessStatus.getById(journal.getStatusId()).getName())
                .statusType(ProcessStatus.getById(journal.getStatusId()).getType().toString())
                .message(journal.getStatusDesc())
                .processDate(DateUtil.fromDate(journal.getStatusDate(), FMT2))
                .sendTime(null)
                .tpkgName(journal.getTpkgName())
                .strId(utilityProcessService.strIdFromIntId(journal.getBranchId()))
                .directionId(journal.getDirectionId())
                .processingStatus(journal.getProcessingStatus())
                .errorDesc(journal.getErrorDesc())
                .build();

                processInfolList.add(processInfo);
        }

        return processInfolList;
    }

    /**
     * Counts journal rows with the same ITV defaulting and the same filter branches as
     * getInfoForPeriod, summing one count query per ITV id. Example: two ITVs returning 3 and 5
     * give 8.
     */
    public Long getCountForPeriod(Date beginDate, Date endDate, List<String> itvIdList,
            String fileName, String tpkgName,
            String strId, int directionId)
            throws BankIdCheckException, MultiProfileException, MismatchedItvParType {

        // The count starts at zero, so an ITV list that yields no queries still returns 0 rather
        // than null.
        Long totalFileCount = 0l;

        if (itvIdList == null || itvIdList.isEmpty()) { // если ИТВ не указан, берем все

            itvIdList = new ArrayList<>();
            for (FoivItv itv : FoivItv.values())
                itvIdList.add(itv.getId());
        }

        for (String itvId : itvIdList) {

            Long fileCount;

            if (fileName == null && tpkgName == null) {

                if (strId == null)
                    fileCount = processingJournalRepository.getCountForPeriod(beginDate, endDate, itvId, directionId);
                else
                    fileCount = processingJournalRepository.getCountForPeriod(beginDate, endDate, itvId,
                            BankIdUtil.intIdFromStrId(strId), directionId);
            } else {

                if (strId == null)
                    fileCount = processingJournalRepository.getCountForPeriodAndByFileName(beginDate, endDate, itvId,
                            "%" + (fileName != null ? fileName.toLowerCase() : tpkgName.toLowerCase()) + "%",
                            directionId);
                else
                    fileCount = processingJournalRepository.getCountForPeriodAndByFileName(beginDate, endDate, itvId,
                            BankIdUtil.intIdFromStrId(strId),
                            "%" + (fileName != null ? fileName.toLowerCase() : tpkgName.toLowerCase()) + "%",
                            directionId);
            }

            // Each repository count is unboxed and added to the boxed total.
            totalFileCount += fileCount;
        }

        return totalFileCount;
    }  

    /**
     * Looks up raw journal entities by a substring of the file name or, only if that is null, the
     * package name. When both are null it returns an empty list without touching the repository.
     */
    public List<ProcessingJournal> getInfoByName(String fileName, String tpkgName) {

        List<ProcessingJournal> fileInfoList = new ArrayList<>();

        if (fileName != null) { // ждем только имя входного файла или имя пакета

            fileInfoList = processingJournalRepository.findInfoByFileName("%" + fileName.toLowerCase() + "%");
        } else if (tpkgName != null) {

            fileInfoList = processingJournalRepository.findInfoByTpkgName("%" + tpkgName.toLowerCase() + "%");
        }

        return fileInfoList;
    }

    /**
     * Reports outgoing files for a period. fileName and strId pick one of four repository queries,
     * and fileType decides how the status and check message are resolved for each row.
     */
    public List<ProcessInfo> getOutFilesInfoForPeriod (Date beginDate, Date endDate, String fileName, FileOutTypes fileType, String strId)
                                                                                                    throws BankIdCheckException {

        List<FilesOut> fileInfoList;

        if (fileName != null) {

            if (strId == null)
                fileInfoList = filesOutRepository.findInfoForPeriodAndByFileName(beginDate, endDate,
                        "%" + fileName.toLowerCase() + "%");
            else
                fileInfoList = filesOutRepository.findInfoForPeriodAndByFileNameAndStrId(beginDate, endDate,
                        "%" + fileName.toLowerCase() + "%", BankIdUtil.intIdFromStrId(strId));
        } else {

            if (strId == null)
                fileInfoList = filesOutRepository.findInfoForPeriod(beginDate, endDate);
            else
                fileInfoList = filesOutRepository.findInfoForPeriod(beginDate, endDate, BankIdUtil.intIdFromStrId(strId));
        }

        List<ProcessInfo> processInfolList = new ArrayList<>();

        for (FilesOut journal : fileInfoList) {

            String checkCode = null;    // код результата проверки пакета
            String checkMessage = null; // сообщение о результате проверки пакета

            // For ED rows with linked incoming files, inFileName holds names joined by ";". Only
            // the last name is used to fetch a check message from the incoming table. For
            // "a.xml;b.xml" the lookup uses "b.xml".
            if (fileType.equals(FileOutTypes.ED) && journal.getInFileName() != null) {

                // получаем ответ на вложенный файл
                List<String> nameList = new ArrayList<>(Arrays.asList(journal.getInFileName().split(";")));

                // The guard matters because ";".split(";") yields an empty array, and without it
                // get(size-1) would throw.
                if (!nameList.isEmpty()) {
                    
                    List<String> messageList = filesInRepository.getCheckMessageByFileName(nameList.get(nameList.size()-1));

                    // When several messages match, only the first returned by the repository is
                    // used.
                    if (!messageList.isEmpty())
                        checkMessage = messageList.get(0);
                }
            } else if (fileType.equals(FileOutTypes.PT)) {
                checkMessage = journal.getCheckMessage();
                checkCode = journal.getCheckCode();
            }

            // Non-ED rows always get the fixed FilePtProcessStatus.MANIPULATED name and type,
            // whatever status id is stored. attachment is true whenever inFileName is non-null,
            // even if it is empty.
            ProcessInfo processInfo = ProcessInfo.builder()
                .guid(null)
                .itvId(journal.getItvId())
                .fileName(journal.getFileName())
                .status(fileType.equals(FileOutTypes.ED) ? FileXmlOutProcessStatus.getById(journal.getStatusId()).getName() : FilePtProcessStatus.MANIPULATED.getName())
                .statusType(fileType.equals(FileOutTypes.ED) ? FileXmlOutProcessStatus.getById(journal.getStatusId()).getType().toString() : FilePtProcessStatus.MANIPULATED.getType().toString())
                .message(checkMessage)
                .processDate(DateUtil.fromDate(journal.getStatusDate(), FMT2))
                .sendTime(null)
                .tpkgName(journal.getPkgName())
                .checkCode(checkCode)
                .attachment(journal.getInFileName() != null ? true : false)
                .strId(utilityProcessService.strIdFromIntId(journal.getBranchId()))
                .build();
                
                processInfolList.add(processInfo);
        }

        return processInfolList;
    }

    /**
     * Reports incoming files of one type for a period. The type id is always part of the
     * repository filter, and fileName and strId select among four queries as in the outgoing
     * version.
     */
    public List<ProcessInfo> getInFilesInfoForPeriod (Date beginDate, Date endDate, String fileName, FileInTypes fileType, String strId) 
                                                                                throws BankIdCheckException {

        List<FilesIn> fileInfoList;

        if (fileName != null) {

            if (strId == null)
                fileInfoList = filesInRepository.findInfoForPeriodAndByFileName(beginDate, endDate,
                        "%" + fileName.toLowerCase() + "%", fileType.getId());
            else
                fileInfoList = filesInRepository.findInfoForPeriodAndByFileName(beginDate, endDate,
                        "%" + fileName.toLowerCase() + "%", fileType.getId(), BankIdUtil.intIdFromStrId(strId));
        } else {

            if (strId == null)
                fileInfoList = filesInRepository.findInfoForPeriod(beginDate, endDate, fileType.getId());
            else
                fileInfoList = filesInRepository.findInfoForPeriod(beginDate, endDate, fileType.getId(),
                        BankIdUtil.intIdFromStrId(strId));
        }

        List<ProcessInfo> processInfolList = new ArrayList<>();

        for (FilesIn journal : fileInfoList) {

            String checkCode = null;    // код результата проверки пакета
            String checkMessage = null; // сообщение о результате проверки пакета

            // For ED rows with linked outgoing files, the last ";"-separated name is used to fetch
            // the check message from the outgoing table, with the same empty-split guard as the
            // outgoing method.
            if (fileType.equals(FileInTypes.ED) && journal.getOutFileName() != null) {

                // получаем результат проверки ответного пакета
                List<String> nameList = new ArrayList<>(Arrays.asList(journal.getOutFileName().split(";")));

                if (!nameList.isEmpty()) {
                    
                    List<String> messageList = filesOutRepository.getCheckMessageByFileName(nameList.get(nameList.size()-1));

                    if (!messageList.isEmpty())
                        checkMessage = messageList.get(0);
                }
            } else if (fileType.equals(FileInTypes.KVIT)) { // квитанция о приёме пакета. В ней есть данные проверки
                checkMessage = journal.getCheckMessage();
                checkCode = journal.getCheckCode();
            }

            // The row's own checkMessage, when present, overrides the looked-up one. ED statuses
            // resolve through FileXmlInProcessStatus, and every other type resolves through
            // FileKvitProcessStatus.
            ProcessInfo processInfo = ProcessInfo.builder()
                .guid(null)
                .itvId(journal.getItvId())
                .fileName(journal.getFileName())
                .status(fileType.equals(FileInTypes.ED) ? FileXmlInProcessStatus.getById(journal.getStatusId()).getName() : FileKvitProcessStatus.getById(journal.getStatusId()).getName())
                .statusType(fileType.equals(FileInTypes.ED) ? FileXmlInProcessStatus.getById(journal.getStatusId()).getType().toString() : FileKvitProcessStatus.getById(journal.getStatusId()).getType().toString())
                .message(journal.getCheckMessage() != null ? journal.getCheckMessage() : checkMessage)
                .processDate(DateUtil.fromDate(journal.getStatusDate(), FMT2))
                .sendTime(null)
                .tpkgName(journal.getPkgName())
                .checkCode(checkCode)
                .attachment(journal.getOutFileName() != null ? true : false)
                .strId(utilityProcessService.strIdFromIntId(journal.getBranchId()))
                .build();
                
                processInfolList.add(processInfo);
        }

        return processInfolList;
    }

    /**
     * Finds the receipts for an outgoing file. It reads the linked incoming names stored for the
     * given file name, lowercased but not wrapped in %, then queries each name as a KVIT incoming
     * file over the full date window.
     */
    public List<ProcessInfo> getReceiptForOutFile (String fileName, String strId)
                                throws ParseException, BankIdCheckException {

        List<String> fileList = filesOutRepository.getInFileNameByFileName(fileName.toLowerCase());

        log.trace("getReceiptForOutFile: fileList '{}'", fileList);

        List<ProcessInfo> processInfolList = new ArrayList<>();

        for (String inFileName : fileList) {

            // Rows with no linked names are skipped. Each name is matched as a substring, so one
            // name can return several receipts and overlapping names can repeat rows.
            if (inFileName != null) {

                List<String> nameList = new ArrayList<>(Arrays.asList(inFileName.split(";")));

                // The shared formatter is cloned for this call so concurrent requests do not
                // corrupt each other's parse state.
                DateFormat fmt = (DateFormat) dateFormat.clone();
                for (String name : nameList)
                    processInfolList.addAll(getInFilesInfoForPeriod(fmt.parse(MIN_DATE), fmt.parse(MAX_DATE), name, FileInTypes.KVIT, strId));
            }
        }

        return processInfolList;
    }

    /**
     * Mirror of getReceiptForOutFile in the other direction. It reads the outgoing names linked to
     * an incoming file and collects the matching PT outgoing records over the full date window,
     * filtered by the optional string id.
     */
    public List<ProcessInfo> getConfirmationForInFile (String fileName, String strId)
                                throws ParseException, BankIdCheckException {

        List<String> fileList = filesInRepository.getOutFileNameByFileName(fileName.toLowerCase());

        log.trace("getConfirmationForInFile: fileList '{}'", fileList);

        List<ProcessInfo> processInfolList = new ArrayList<>();

        for (String outFileName : fileList) {

            if (outFileName != null) {

                List<String> nameList = new ArrayList<>(Arrays.asList(outFileName.split(";")));

                // The formatter is cloned per call for the same reason as in getReceiptForOutFile.
                DateFormat fmt = (DateFormat) dateFormat.clone();
                for (String name : nameList)
                    processInfolList.addAll(getOutFilesInfoForPeriod(fmt.parse(MIN_DATE), fmt.parse(MAX_DATE), name, FileOutTypes.PT, strId));
            }
        }

        return processInfolList;
    }
}
