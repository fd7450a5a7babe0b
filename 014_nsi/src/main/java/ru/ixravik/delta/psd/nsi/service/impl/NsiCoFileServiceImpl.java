/*
 * Fetches new classifier descriptions, downloads each classifier's file and moves it into the
 * streaming-load input directory, recording the result of every attempt. doLoad drives a run: it
 * picks a start time (a one-off configured value parsed by init, else the stored LASTGET mark),
 * asks NsiCoRequestService for new descriptions, trims them with filterOldVersion, then processes
 * them one by one. For each item it writes a request-file record through NsiCoEntityService, a
 * progress percentage through NotificationService and an event through LoggerService. The volatile
 * loadBreak flag is shared between doLoad and loadBreak(), so another caller can stop a run
 * between items.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.FileUtil;
import ru.ixravik.delta.psd.nsi.dto.CoClsBase;
import ru.ixravik.delta.psd.nsi.dto.CoClsDesc;
import ru.ixravik.delta.psd.nsi.dto.CoClsFile;
import ru.ixravik.delta.psd.nsi.dto.NsiCoLoadResult;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoCls;
import ru.ixravik.delta.psd.nsi.entity.DeltaNsiCoRequestFile;
import ru.ixravik.delta.psd.nsi.enums.NsiCoFileStatus;
import ru.ixravik.delta.psd.nsi.enums.NsiCoStatus;
import ru.ixravik.delta.psd.nsi.exception.NsiCoException;
import ru.ixravik.delta.psd.nsi.service.NsiCoEntityService;
import ru.ixravik.delta.psd.nsi.service.NsiCoFileService;
import ru.ixravik.delta.psd.nsi.service.NsiCoRequestService;
import ru.ixravik.delta.psd.nsi.util.NsiCoUtil;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@Service
public class NsiCoFileServiceImpl implements NsiCoFileService {
    private static final Logger log = LoggerFactory.getLogger(NsiCoFileServiceImpl.class);


    /**
     * GETERR is the result message when descriptions cannot be fetched; INPERR is used when the
     * target file already sits in the input directory.
     */
    static final String GETERR = "Ошибка получения описаний классификаторов или состояния: %s";
    static final String INPERR = "Файл (архив) НСИ '%s' классификатора %s/%s уже существует во входном каталоге потоковой загрузки";


    /**
     * Status codes written into each request-file record; every F increments errcnt and turns the
     * whole action into WARNING.
     */
    static final String CLSGETOK = "S";
    static final String CLSGETAFAIL = "F";

    /**
     * Classifiers named here skip the keep-latest-only filtering: every new version is delivered,
     * oldest first.
     */
    final Set<String> appendCls = Set.of("CURCOURS", "METCOURS", "CUR_SELD");

    //Начальная дата выгрузки классификаторов
    @Value("${nsi.co.load.clslasttime:#{null}}")
    private String clslasttimeraw;
    /**
     * When set, replaces the stored LASTGET mark for the next doLoad only; doLoad clears it right
     * after reading it.
     */
    private LocalDateTime clslasttime = null;

    /**
     * volatile so that a loadBreak() call from another thread is seen by the running loop.
     */
    private volatile boolean loadBreak = false;

    @PostConstruct
    void init() {
        // A missing or blank property leaves clslasttime null, and so does a value that fails to
        // parse, which is only logged as a warning.
        if (clslasttimeraw != null && !clslasttimeraw.trim().isEmpty()) {
            log.info("NsiCoFileService init clslasttimeraw: {}", clslasttimeraw);
            try {
                clslasttime = DateUtil.toLocalDateTime(clslasttimeraw.trim(), "yyyy-MM-dd HH:mm:ss");
                log.info("NsiCoFileService init clslasttime: {}", DateUtil.fromLocalDateTime(clslasttime, null));
            } catch (DateTimeParseException exp) {
                log.warn("NsiCoFileService init clslasttime: тnot used");
            }
        }
    }


    private final NsiCoRequestService nsiCoRequestService;
    private final NsiCoEntityService nsiCoEntityService;
    private final NotificationService notificationService;
    private final ConfigService configService;

    private final LoggerService loggerService;

    public NsiCoFileServiceImpl(NsiCoRequestService nsiCoRequestService, NsiCoEntityService nsiCoEntityService,
                                NotificationService notificationService, ConfigService configService,
                                LoggerService loggerService) {
        this.nsiCoRequestService = nsiCoRequestService;
        this.nsiCoEntityService = nsiCoEntityService;
        this.notificationService = notificationService;
        this.configService = configService;
        this.loggerService = loggerService;
    }


    /**
     * Never throws: any Throwable is caught and returned as the message, with the counts reached
     * so far. Returns (0, 0, GETERR text) when descriptions cannot be fetched and (0, 0, null)
     * when there is nothing new.
     */
    @Override
    public NsiCoLoadResult doLoad(LocalDateTime reqTs) {
        String LOADEDNSI = "Доcтавлен файл (архив) НСИ '%s' классификатора %s/%s";
        String LOADEDNSIEMPTY = "Новых файлов НСИ для доставки нет";
        String LOADEDNSIALLOK = "Доcтавлено новых файлов (архивов) НСИ: %d";
        String LOADEDNSIWARN = "Доcтавлено новых файлов (архивов) НСИ: %d. Ошибок получения или доставки: %d";
        String SAVENSIERR = "Ошибка при сохранении описания доcтавленного файла (архива) НСИ '%s' классификатора %s/%s";
        String eventSource = "Сервис NsiCoFileService";
        EventStates EVENTOK = EventStates.EXECUTED;
        EventStates EVENTERROR = EventStates.ACTION_ERROR;
        ActionStates ACTIONOK = ActionStates.EXECUTED;
        ActionStates ACTIONERROR = ActionStates.ACTION_ERROR;

        loadBreak = false;
        Collection<CoClsDesc> newList = new ArrayList<>();
        long id = 0;
        // Once logOk is false, no further logEvent or logActionEnd calls are made for this run.
        boolean logOk = true;
        ActionStates actionState = ACTIONOK;
        int cnt = 0;
        int errcnt = 0;


        try {
            try {
                id = loggerService.logActionBegin(PluginActions.PSD_NSI_FROM_CO);
            } catch (LogActionBeginException e) {
                log.error("No Logger Service: {}", e.getMessage());
                logOk = false;
            }

            try {
                // The new LASTGET mark is taken before the request and stored only after fetching
                // and filtering succeed; on NsiCoException the mark stays unchanged, so the same
                // range is requested again next run.
                LocalDateTime lastGet = clslasttime != null ? clslasttime :
                        nsiCoEntityService.getNsiCoStatusDatetime(NsiCoStatus.LASTGET);
                if (clslasttime != null) {
                    log.trace("doLoad used clslasttime: {}", DateUtil.fromLocalDateTime(clslasttime, null));
                    clslasttime = null;
                }
                LocalDateTime ts = LocalDateTime.now();
                newList = filterOldVersion(nsiCoRequestService.getNewClsDesc(lastGet));
                log.debug("doLoad getNewClsDesc: {}/{}", newList.size(), DateUtil.fromLocalDateTime(lastGet, null));
                nsiCoEntityService.setNsiCoStatusDatetime(NsiCoStatus.LASTGET, ts); //отметим timestamp последней загрузки
            } catch (NsiCoException e) {
                if (logOk)
                    loggerService.logActionEnd(id, e.getMessage(), ACTIONERROR);
                log.error("doLoad get cls error: {}", e.getMessage());
                return new NsiCoLoadResult(0, 0, String.format(GETERR, e.getMessage()));
            }

            // An empty list still ends the logged action, as EXECUTED with LOADEDNSIEMPTY.
            if (newList.isEmpty()) {
                if (logOk)
                    loggerService.logActionEnd(id, LOADEDNSIEMPTY, actionState);
                return new NsiCoLoadResult(0, 0, null); //нет новых классификаторов
            }
            log.info("doLoad new count: {}", newList.size());

            for (CoClsDesc coClsDesc : newList) {
                // Checked before each item, so cnt counts only items actually started. Each run
                // clears the flag when it starts.
                if (loadBreak) {
                    log.info("doLoad break on {}", cnt);
                    break;
                }

                EventStates eventState = EVENTOK;
                String eventMsg = null;
                cnt++;

                // The description is stored before the file is fetched, so it is kept even if the
                // fetch fails.
                nsiCoEntityService.updateNsiCoCls(coClsDesc);
                String clsName = coClsDesc.getName();
                String clsVersion = coClsDesc.getVersion();
                // These defaults stay in the saved record when getClsFile throws.
                String clsFileName = "<неизвестно>";
                long clsFileSize = -1;
                String sts = CLSGETOK;
                String errmsg = null;
                CoClsFile clsFile = null;

                try { //обработка архива
                    clsFile = nsiCoRequestService.getClsFile(clsName, clsVersion);
                    log.debug("doLoad clsFile: {}/{}", clsFile.getName(),
                            clsFile.getFile() != null ? clsFile.getFile().getAbsolutePath() : "no file");

                    clsFileName = clsFile.getName();
                    clsFileSize = clsFile.getSize();

                    // Only LOADED files are moved. Any other status becomes an F record carrying
                    // the file's own message, while eventState stays EVENTOK, so the event gets
                    // the LOADEDNSI text.
                    if (clsFile.getStatus() == NsiCoFileStatus.LOADED) {
                        assert clsFile.getFile() != null;

                        //переносим файл во входной каталог потоковой загрузки
                        Path targetFilename = Paths.get(configService.getPathNsi(ConfigService.NsiDir.INPUT),
                                clsFileName);

                        if (targetFilename.toFile().exists()) {
                            //ошибка - файл уже есть во входном каталоге
                            //файл в каталоге ошибок: <ts>-<version без ".">-<имя файла>
                            clsFile.setStatus(NsiCoFileStatus.WARN);

                            Path destPath = Paths.get(configService.getPathNsi(ConfigService.NsiDir.MISTAKE),
                                    getTs(reqTs) + getVersion(clsVersion) + clsFileName);
                            Files.move(clsFile.getFile().toPath(), destPath);

                            errmsg = String.format(INPERR, clsFileName, clsName, clsVersion);
                            sts = CLSGETAFAIL;
                            eventState = EventStates.WARNING;
                            eventMsg = errmsg;
                        } else {
                            // LASTFILE names the file being moved and is reset to "" after the
                            // loop.
                            nsiCoEntityService.setNsiCoStatusString(NsiCoStatus.LASTFILE, clsFileName);
                            Files.move(clsFile.getFile().toPath(), targetFilename);
                            clsFile.setStatus(NsiCoFileStatus.MOVED);
                        }
                    } else {
                        errmsg = clsFile.getMsg();
                        sts = CLSGETAFAIL;
                    }
                } catch (NsiCoException e) {
                    log.error("doLoad get file error: {}", e.getMessage());
                    errmsg = e.getMessage();
                    sts = CLSGETAFAIL;
                    eventState = EVENTERROR;
                    eventMsg = e.getMessage();
                } catch (IOException e) { //ошибка перемещения файла
                    log.warn("doLoad move file '{}' error: {}", clsFileName, e.getMessage());
                    errmsg = e.getMessage();
                    sts = CLSGETAFAIL;
                    eventState = EVENTERROR;
                    eventMsg = e.getMessage();

                    if (clsFile.getFile() != null && clsFile.getFile().exists()) {
                        FileUtil.delete(clsFile.getFile()); //удаляем, если файл был загружен
                    }
                }

                // Errors from getClsFile, a failed move, an existing target file and a non-LOADED
                // status all count here; a failure to save the record does not.
                if (CLSGETAFAIL.equals(sts)) {
                    actionState = ActionStates.WARNING;
                    errcnt++;
                }

                //результат (попытки) получения файла
                try {
                    // A failure to save the record only downgrades this event to WARNING with
                    // SAVENSIERR; the item is still counted by sts alone.
                    nsiCoEntityService.addNsiCoRequestFile(reqTs, new DeltaNsiCoRequestFile(reqTs,
                            clsName, clsVersion, clsFileName, clsFileSize, sts, errmsg));
                } catch (NsiCoException e) {
                    log.error("doLoad add RequestFile error: {}", e.getMessage());
                    eventState = EventStates.WARNING;
                    eventMsg = String.format(SAVENSIERR, clsFileName, clsName, clsVersion);
                }

                log.trace("NsiCo doLoad load: {}/{}", clsName, clsVersion);

                // cnt is multiplied before the division, so the integer percentage is right: item
                // 1 of 3 gives 100/3 = 33, item 3 of 3 gives 100.
                notificationService.sendMessage(NoticeTopic.NSI_CO_PERCENT, String.valueOf((cnt * 100 / newList.size())));
                if (eventState == EVENTOK) {
                    eventMsg = String.format(LOADEDNSI, clsFileName, clsName, clsVersion);
                }

                // The && short-circuit stops all later logEvent calls once one has returned false.
                logOk = logOk && loggerService.logEvent(id, eventMsg, eventSource, eventState);
            }

            nsiCoEntityService.setNsiCoStatusString(NsiCoStatus.LASTFILE, "");

            String actionMsg = "";
            // The loop only ever sets EXECUTED or WARNING. After a break, cnt holds only the items
            // started, e.g. 4 started with 1 failure gives "3 delivered, 1 error".
            switch (actionState) {
                case EXECUTED -> actionMsg = String.format(LOADEDNSIALLOK, cnt);
                case WARNING -> actionMsg = String.format(LOADEDNSIWARN, (cnt - errcnt), errcnt);
            }

            if (logOk)
                loggerService.logActionEnd(id, actionMsg, actionState);

        } catch (Throwable t) { //unpredictable error
            log.error("NsiCo doLoad throwable: {}", t.getMessage(), t);
            return new NsiCoLoadResult(cnt, errcnt, t.getMessage());
        }

        return new NsiCoLoadResult(cnt, errcnt, null);
    }

    /**
     * Delegates to the entity service; these stored classifiers are the kind of list isLoaded and
     * isNew compare against.
     */
    @Override
    public List<DeltaNsiCoCls> getNsiCoCls() {

        return nsiCoEntityService.listNsiCoCls();
    }

    /**
     * Takes effect before the next item; an item already being processed runs to completion.
     * doLoad resets the flag at its start.
     */
    @Override
    public void loadBreak() {
        loadBreak = true;
    }

    /**
     * Prefix for file names in the MISTAKE directory: reqTs as yyyyMMddHHmmss followed by "-".
     */
    private String getTs(LocalDateTime reqTs) {
        return DateUtil.fromLocalDateTime(reqTs, "yyyyMMddHHmmss") + "-";
    }

    /**
     * Drops every dot, so "1.2.3" becomes "123-".
     */
    private String getVersion(String ver) {
        return ver.replace(".", "") + "-";
    }

    /**
     * True only for an exact match of both name and version in the stored list.
     */
    private boolean isLoaded(CoClsDesc clsDesc, List<DeltaNsiCoCls> nsiCoCls) {
        return nsiCoCls.stream().anyMatch(c -> c.getNameCls().equals(clsDesc.getName())
                && c.getVerCls().equals(clsDesc.getVersion()));
    }

    /**
     * True when a stored entry with the same name compares lower than the offered version under
     * NsiCoUtil.compareVerionIgnore, or when no stored entry has that name at all.
     */
    private boolean isNew(CoClsDesc clsDesc, List<DeltaNsiCoCls> nsiCoCls) {
        return //новая версия
                nsiCoCls.stream().anyMatch(c -> c.getNameCls().equals(clsDesc.getName())
                        && NsiCoUtil.compareVerionIgnore(c.getVerCls(), clsDesc.getVersion()) < 0) ||
                        //или нет такого классификатора
                        nsiCoCls.stream().noneMatch(c -> c.getNameCls().equals(clsDesc.getName()) );
    }

    /**
     * Versions are parsed as dd.MM.yyyy dates. Names in appendCls keep every version, sorted
     * ascending, and come first. Other names are grouped and only the latest date per name
     * survives: two versions of one name leave one, while three CURCOURS versions all stay.
     * Optional::get cannot fail because every group holds at least one item. The order of the
     * grouped part follows the map returned by groupingBy.
     */
    private List<CoClsDesc> filterOldVersion(List<CoClsDesc> newClsDesc) {
        //list CURCOURS, METCOURS, CUR_SELD
        List<CoClsDesc> newCls = newClsDesc.stream()
                .filter(c -> appendCls.contains(c.getName()))
                .sorted(Comparator.comparing(cls -> DateUtil.toDate(cls.getVersion(), "dd.MM.yyyy")))
                .collect(Collectors.toList());

        //remove old version
        newCls.addAll(newClsDesc.stream()
                .filter(c-> !appendCls.contains(c.getName()))
                .collect(
                        Collectors.groupingBy(
                                CoClsBase::getName,
                                Collectors.collectingAndThen(
                                        Collectors.maxBy(Comparator.comparing(cls -> DateUtil.toDate(cls.getVersion(), "dd.MM.yyyy"))),
                                        Optional::get
                                )))
                .values());

        return newCls;
    }
}
