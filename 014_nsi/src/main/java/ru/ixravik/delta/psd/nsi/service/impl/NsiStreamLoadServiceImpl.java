/*
 * Polls the NSI input directory on a schedule and loads the reference files it finds into the
 * database, one file per loop step. Each source file is then moved to the archive or mistake
 * directory. handlerStreamLoad runs a small state machine: LOADWAIT scans the directory and builds
 * nsiLoadInfoList, and LOADFILE repeatedly takes the next selected entry via getNextToLoad, loads
 * it, records its stream status and calls checkAndMove. The startedLoad flag is set by
 * startStreamLoad and cleared by the stop methods; it is checked before every step, so a stop
 * takes effect between files.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.nsi.dto.NsiDataFile;
import ru.ixravik.delta.psd.nsi.dto.NsiDbfFile;
import ru.ixravik.delta.psd.nsi.dto.NsiStreamInfo;
import ru.ixravik.delta.psd.nsi.service.NsiFileService;
import ru.ixravik.delta.psd.nsi.service.NsiLoadService;
import ru.ixravik.delta.psd.nsi.service.NsiService;
import ru.ixravik.delta.psd.nsi.service.NsiStreamLoadService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@Service
public class NsiStreamLoadServiceImpl implements NsiStreamLoadService {
    private static final Logger log = LoggerFactory.getLogger(NsiStreamLoadServiceImpl.class);
    private final NsiService nsiService;
    private final NsiFileService nsiFileService;
    private final NsiLoadService nsiLoadService;
    private final ConfigService configService;
    private final NotificationService notificationService;

    /**
     * Read from configuration; when true the stream is started automatically during
     * initialisation, otherwise it waits for an explicit startStreamLoad call.
     */
    @Value("${nsi.stream.start:false}")
    private boolean startNsiStream;
    /**
     * Volatile because the scheduler thread writes it while other callers poll it through
     * isRunningStreamLoad and stopAndWaitStreamLoad; it holds LOADRUN while a pass is active and
     * the resume state afterwards.
     */
    private volatile LoadState loadState = LoadState.LOADWAIT;
    /**
     * Ids that LOADFILE skips; checkAndMove adds source names here when a move fails, and the set
     * is emptied whenever a directory scan finds nothing loadable.
     */
    private final Set<String> errIds = new HashSet<>();
    private boolean startedLoad = false;

    public NsiStreamLoadServiceImpl(NsiService nsiService, NsiFileService nsiFileService, NsiLoadService nsiLoadService, ConfigService configService, NotificationService notificationService) {
        this.nsiService = nsiService;
        this.nsiFileService = nsiFileService;
        this.nsiLoadService = nsiLoadService;
        this.configService = configService;
        this.notificationService = notificationService;
    }

    @PostConstruct
    public void initService() {
        // Directories are created even when auto-start is off, so a later manual start finds them
        // ready; startStreamLoad repeats the check anyway.
        createDirs();
        if (startNsiStream) {
            String res = startStreamLoad();
            if (res != null) {
                log.error("Stream nsi start error: {}", res);
            } else {
                log.info("Stream nsi started");
            }
        }
    }

    @Override
    public boolean isStartedStreamLoad() {
        return startedLoad;
    }

    @Override
    public boolean isRunningStreamLoad() {
        return loadState == LoadState.LOADRUN;
    }

    @Override
    public String startStreamLoad() {
        // A start is refused, with a user-facing message, if any of the three NSI directories
        // cannot be created; null means success.
        if (!createDirs()) {
            return "Каталоги не созданы. Запуск невозможен";
        }
        startedLoad = true;
        return null;
    }

    @Override
    public void stopStreamLoad() {
        startedLoad = false;
    }

    @Override
    public String stopAndWaitStreamLoad() {
        if (!startedLoad) {
            return loadState.toString();
        }
        // Clearing the flag only asks the scheduler pass to stop before its next step; the file
        // being loaded at that moment finishes first.
        startedLoad = false;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Waits about one second plus up to 120 further one-second polls for the pass to leave
        // LOADRUN, then reports whatever state it has reached, even if it is still running.
        int maxwait = 120;
        while ((loadState == LoadState.LOADRUN) && maxwait-- > 0) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        return loadState.toString();
    }

    @Override
    public List<NsiStreamInfo> getStreamInfo() {
        return nsiService.getStreamInfo(null);
    }

    @Override
    public List<NsiStreamInfo> getStreamInfo(String id) {
        return nsiService.getStreamInfo(id);
    }

    @Override
    public String getStreamInfoJson(String id) {
        // Only the first matching record is rendered; an id with no records yields null rather
        // than an empty string.
        List<NsiStreamInfo> res = getStreamInfo(id);
        if (res.isEmpty()) {
            return null;
        }
        return res.get(0).toString();
    }

    /**
     * Work queue for the current pass, rebuilt on each LOADWAIT scan that finds loadable files;
     * entries still marked selected are the ones not yet processed.
     */
    List<NsiLoadInfo> nsiLoadInfoList;

    /**
     * First run one minute after startup, then one minute after each pass finishes, so passes
     * never overlap.
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 60000)
    public void handlerStreamLoad() {
        LoadState curState = null;
        String nsiPath = nsiFileService.getPathNsi(ConfigService.NsiDir.INPUT).getAbsolutePath();
        String currId = "";
        try {
            // The pass resumes from the previous state: if it was stopped during LOADFILE, the
            // finally block saved LOADFILE, and the next pass continues the same queue instead of
            // rescanning.
            curState = loadState;
            if (isStartedStreamLoad()) {
                log.debug("Stream nsi input dir: {}", nsiPath);
            }
            do {
                if (!isStartedStreamLoad()) {
                    // Returning here still runs the finally block, which stores the current state
                    // so a later restart can resume.
                    return;
                }
                loadState = LoadState.LOADRUN;
                switch (curState) {
                    case LOADWAIT -> {
                        try {
                            // все файлы в каталоге
                            List<NsiDataFile> nsiDataFileList = nsiFileService.getListNsi(ConfigService.NsiDir.INPUT);
                            // обработка имен, проверка архивов
                            List<NsiDbfFile> listToLoad = nsiService.getListNsiToLoad(nsiDataFileList, true);
                            // Only entries that passed the name checks count; if none can load,
                            // the state stays LOADWAIT and the do-while ends the pass.
                            long load = listToLoad.stream().filter(NsiDbfFile::isCanload).count();
                            if (!nsiDataFileList.isEmpty()) {
                                // Only computed when the directory is not empty, so an idle
                                // directory produces no info log line every minute.
                                int dels = deleteEmptyArchives(nsiDataFileList, listToLoad);
                                log.info("Stream nsi load: all:{}, del:{}, nsi:{}, load:{}, path:{}",
                                        nsiDataFileList.size(), dels, listToLoad.size(), load, nsiPath);
                            }
                            if (load > 0) {
                                try {
                                    // Failures in the two cleanup calls are logged but do not
                                    // prevent the queue from being built and loading from
                                    // starting.
                                    nsiService.deleteNewStatusStream();
                                } catch (Exception e) {
                                    log.error("Stream nsi load delete new error", e);
                                }
                                nsiLoadInfoList = listToLoad.stream()
                                        .map(dbfFile -> new NsiLoadInfo(dbfFile))
                                        .collect(Collectors.toList());
                                curState = LoadState.LOADFILE;
                                try {
                                    nsiService.deleteOldStream();
                                } catch (Exception e) {
                                    log.error("Stream nsi load delete old error", e);
                                }
                            } else {
                                errIds.clear();
                            }
                        } catch (Exception e) {
                            log.error("Stream nsi load LOADWAIT error", e);
                        }
                    }
                    case LOADFILE -> {
                        // getNextToLoad has already filtered out unloadable, missing or unreadable
                        // files, moving them aside; null means the queue is exhausted and the pass
                        // ends.
                        NsiLoadInfo nsiLoadInfo = getNextToLoad(errIds);
                        if (nsiLoadInfo == null) {
                            curState = LoadState.LOADWAIT;
                            // In an arrow switch, break leaves only the switch; the do-while then
                            // ends because curState is now LOADWAIT.
                            break;
                        }
                        currId = nsiLoadInfo.getId();
                        if (errIds.contains(currId)) {
                            log.warn("Stream nsi load skip ignored '{}'", currId);
                            // The entry is already deselected by getNextToLoad, so breaking here
                            // just moves on to the next queued file.
                            break;
                        }
                        try {
                            log.trace("Stream nsi load file: {}", nsiLoadInfo.toString());
                            // проверить длины имен
                            if (nsiLoadInfo.nsiDbfFile.isCanload()) {
                                if (nsiLoadInfo.nsiDbfFile.isTocreate()) {
                                    nsiService.createVirtNsiDesc(nsiLoadInfo.nsiDbfFile);
                                }
                                // The NEW status is recorded before loading, so the stream record
                                // exists even if the load below throws.
                                nsiService.addOrUpdateStream(nsiLoadInfo.nsiDbfFile, StreamStatus.NEW, null, notificationService);
                                long delay = getTestLoadDelay();
                                if (delay > 0) {
                                    Thread.sleep(delay);
                                }
                                NsiDbfFile nsiDbfFile = nsiLoadInfo.nsiDbfFile;
                                // If the description table cannot be created, the loader is
                                // skipped and the unchanged file object decides the outcome
                                // through its own isLoaded flag.
                                if (nsiLoadService.createNsiDescTable(nsiLoadInfo.nsiDbfFile)) {
                                    // загрузка в бд
                                    nsiDbfFile = nsiLoadService.loadNsi(nsiLoadInfo.nsiDbfFile, ConfigService.NsiDir.INPUT);
                                }
                                if (nsiDbfFile.isLoaded()) {
                                    // A successful load is recorded as WARNING when the loader
                                    // flagged a warning, otherwise as LOADED, carrying the
                                    // loader's reason text either way.
                                    nsiService.addOrUpdateStream(nsiLoadInfo.nsiDbfFile,
                                            nsiDbfFile.isWarn() ? StreamStatus.WARNING : StreamStatus.LOADED,
                                            nsiDbfFile.getReason(), notificationService);
                                    checkAndMove(nsiLoadInfo, false, errIds);
                                } else {
                                    nsiService.addOrUpdateStream(nsiLoadInfo.nsiDbfFile, StreamStatus.ERROR,
                                            nsiDbfFile.getReason(), notificationService);
                                    checkAndMove(nsiLoadInfo, true, errIds);
                                }
                            } else {
                                checkAndMove(nsiLoadInfo, true, errIds);
                            }
                        } catch (Exception e) {
                            // The move happens before the ERROR status is written, so the source
                            // is relocated even if recording the status fails.
                            checkAndMove(nsiLoadInfo, true, errIds);
                            nsiService.addOrUpdateStream(nsiLoadInfo.nsiDbfFile, StreamStatus.ERROR,
                                    e.getMessage(), notificationService);
                        }
                    }
                    // A pass that starts while the state still reads LOADRUN does no work and
                    // resets to LOADWAIT.
                    case LOADRUN -> curState = LoadState.LOADWAIT;
                }
            } while (curState != LoadState.LOADWAIT);
        } catch (Exception e) {
            log.error("Stream nsi error", e);
            // Any unexpected failure drops the queue position, so the next pass starts with a
            // fresh directory scan.
            curState = LoadState.LOADWAIT;
        } finally {
            loadState = curState;
        }
    }

    /**
     * Repeats until it finds an entry that passes every check or the queue runs out; rejected
     * entries are moved aside and get an ERROR status where applicable.
     */
    private NsiLoadInfo getNextToLoad(Set<String> ignored) {
        while (true) {
            NsiLoadInfo nextToLoad = nsiLoadInfoList.stream()
                    .filter(nsi -> nsi.nsiDbfFile.isSelected())
                    .findFirst()
                    .orElse(null);
            if (nextToLoad == null) {
                return null;
            }
            // Deselecting first guarantees each entry is returned or rejected at most once, even
            // when checkAndMove or a status update fails afterwards.
            nextToLoad.nsiDbfFile.setSelected(false);

            if (nextToLoad.isArch) {
                // An archive is moved only after its last member; for example, with three members
                // from one archive, canMove is false for the first two picks and true for the
                // third, once none from that source remains selected.
                nextToLoad.canMove = nsiLoadInfoList.stream()
                        .filter(nsi -> nsi.nsiDbfFile.getSource().equals(nextToLoad.nsiDbfFile.getSource()))
                        .noneMatch(nsi -> nsi.nsiDbfFile.isSelected());
            } else {
                nextToLoad.canMove = true;
            }
            // длина имени даных
            if (!nextToLoad.nsiDbfFile.isCanload()) {
                checkAndMove(nextToLoad, true, ignored);
                log.error("Stream nsi long file name {}", nextToLoad.nsiDbfFile.getDbfName());
                continue;
            }
            // проверка существования файла
            if (!nsiFileService.checkFile(nextToLoad.nsiDbfFile, ConfigService.NsiDir.INPUT)) {
                checkAndMove(nextToLoad, true, ignored);
                if (nextToLoad.nsiDbfFile.isTocreate()) {
                    nsiService.createVirtNsiDesc(nextToLoad.nsiDbfFile);
                }
                nsiService.addOrUpdateStream(nextToLoad.nsiDbfFile, StreamStatus.ERROR,
                        String.format("Файл НСИ %s/%s не существует",
                                nextToLoad.nsiDbfFile.getDbfName(), nextToLoad.nsiDbfFile.getSource()),
                        notificationService);
                log.error("Stream nsi source file not exists {}", nextToLoad.nsiDbfFile.getSource());
                continue;
            }
            try {
                // Runs last because it reads the file, which has just been confirmed to exist.
                nsiFileService.checkAndUpdateNsiInfo(nextToLoad.nsiDbfFile, ConfigService.NsiDir.INPUT);
            } catch (Exception e) {
                checkAndMove(nextToLoad, true, ignored);
                if (nextToLoad.nsiDbfFile.isTocreate()) {
                    nsiService.createVirtNsiDesc(nextToLoad.nsiDbfFile);
                }
                nsiService.addOrUpdateStream(nextToLoad.nsiDbfFile, StreamStatus.ERROR,
                        String.format("Ошибка проверки файла НСИ %s/%s",
                                nextToLoad.nsiDbfFile.getDbfName(), nextToLoad.nsiDbfFile.getSource()),
                        notificationService);
                log.error("Stream nsi error check file {}/{}",
                        nextToLoad.nsiDbfFile.getDbfName(), nextToLoad.nsiDbfFile.getSource());
                continue;
            }
            return nextToLoad;
        }
    }

    /**
     * For plain files, a successful load sends the source to the archive directory and a failure
     * sends it to the mistake directory. A failed move puts the name into ignored.
     */
    private void checkAndMove(NsiLoadInfo nsiLoadInfo, boolean isError, Set<String> ignored) {
        String srcName = nsiLoadInfo.nsiDbfFile.getSource();
        if (!nsiLoadInfo.isArch) {
            if (nsiLoadInfo.canMove) {
                if (isError) {
                    if (!nsiFileService.moveNsiSourceToMistake(srcName)) {
                        log.error("Stream nsi can't move to mistake: {}", srcName);
                        ignored.add(srcName);
                    }
                } else {
                    if (!nsiFileService.moveNsiSourceToArchive(srcName)) {
                        log.error("Stream nsi can't move to arch: {}", srcName);
                        ignored.add(srcName);
                    }
                }
            }
        } else {
            if (isError) {
                // A failed archive member is extracted on its own into the mistake directory,
                // while the archive itself stays in place until its last member is processed.
                if (!nsiFileService.unpackFile(nsiLoadInfo.nsiDbfFile, ConfigService.NsiDir.INPUT, ConfigService.NsiDir.MISTAKE)) {
                    log.error("Stream nsi can't move to mistake '{}' from archive: {}",
                            nsiLoadInfo.nsiDbfFile.getDbfName(), srcName);
                }
            }
            if (nsiLoadInfo.canMove) {
                // The whole archive goes to the archive directory if at least one of its members
                // loaded, and to the mistake directory only when none did.
                if (isLoadedFromArchive(nsiLoadInfo)) {
                    if (!nsiFileService.moveNsiSourceToArchive(srcName)) {
                        log.error("Stream nsi can't move to arch: {}", srcName);
                        ignored.add(srcName);
                    }
                } else {
                    if (!nsiFileService.moveNsiSourceToMistake(srcName)) {
                        log.error("Stream nsi can't move to mistake: {}", srcName);
                        ignored.add(srcName);
                    }
                }
            }
        }
    }

    private boolean isLoadedFromArchive(NsiLoadInfo nsiLoadInfo) {
        if (!nsiLoadInfo.canMove || !nsiLoadInfo.isArch) {
            return false;
        }
        // Scans every queue entry from the same archive source, processed or not; for example,
        // members loaded, failed and failed still give true.
        return nsiLoadInfoList.stream()
                .filter(nsi -> nsi.nsiDbfFile.getSource().equals(nsiLoadInfo.nsiDbfFile.getSource()))
                .anyMatch(nsi -> nsi.nsiDbfFile.isLoaded());
    }


    /**
     * Archives in the input directory that contributed no entry to listToLoad are moved to the
     * mistake directory. The count includes archives whose move failed, so it reports how many
     * were found empty.
     */
    private int deleteEmptyArchives(List<NsiDataFile> nsiDataFileList, List<NsiDbfFile> listToLoad) {
        int res = 0;
        Set<String> nsiArchives = new HashSet<>();
        listToLoad.forEach(nsi -> {
            if (nsiFileService.isArchive(nsi)) {
                nsiArchives.add(nsi.getSource());
            }
        });
        log.trace("Stream nsi archives: {}", nsiArchives);
        for (NsiDataFile nsiDataFile : nsiDataFileList) {
            if (nsiFileService.isArchive(nsiDataFile)) {
                if (!nsiArchives.contains(nsiDataFile.getDataFilename())) {
                    res++;
                    if (!nsiFileService.moveNsiSourceToMistake(nsiDataFile.getDataFilename())) {
                        log.error("Stream nsi move empty archive: cant move {}", nsiDataFile.getDataFilename());
                    } else {
                        log.trace("Stream nsi move empty archive: {}", nsiDataFile.getDataFilename());
                    }
                }
            }
        }
        return res;
    }

    /**
     * Inner class so the constructor can use nsiFileService; constructing an entry marks its file
     * selected, which is how it joins the queue.
     */
    class NsiLoadInfo {
        final NsiDbfFile nsiDbfFile;
        final boolean isArch;
        boolean canMove;

        NsiLoadInfo(NsiDbfFile nsiDbfFile) {
            this.nsiDbfFile = nsiDbfFile;
            this.isArch = nsiFileService.isArchive(nsiDbfFile);
            nsiDbfFile.setSelected(true);
            // Set properly by getNextToLoad when the entry is picked; until then no move is
            // allowed.
            this.canMove = false;
        }

        public String getId() {
            return nsiDbfFile.getId();
        }

        @Override
        public String toString() {
            return String.format("file:%s source:%s arch:%s move:%s",
                    nsiDbfFile.getDbfName(), nsiDbfFile.getSource(), isArch ? "Y" : "N", canMove ? "Y" : "N");
        }
    }

    private long getTestLoadDelay() {
        // The configured value is in seconds; "5" gives 5000 ms, while a missing value, text or a
        // non-positive number gives no delay, since parseLong(null) also throws
        // NumberFormatException.
        String delay = configService.getAppDeltaKoConfigValue("nsi.stream.delay");
        try {
            long sec = Long.parseLong(delay);
            return sec > 0 ? sec * 1000 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean createDirs() {
        // AtomicBoolean serves as a mutable holder that the lambda may update; one failed
        // directory makes the whole result false.
        AtomicBoolean res = new AtomicBoolean(true);
        Set.of(ConfigService.NsiDir.ARCHIVE, ConfigService.NsiDir.INPUT, ConfigService.NsiDir.MISTAKE).forEach(dir -> {
            File dirfile = Paths.get(configService.getPathNsi(dir)).toFile();
            if (!dirfile.isDirectory()) {
                // A plain file occupying the directory path is removed first so that mkdir can
                // succeed; a failed delete is only logged, and the mkdir failure then reports it.
                if (dirfile.exists()) {
                    if (!dirfile.delete()) {
                        log.warn("Stream nsi can't delete file '{}'", dirfile.getAbsolutePath());
                    }
                }
                // mkdir creates only the last path element, so a missing parent directory makes
                // this fail and the start is refused.
                if (!dirfile.mkdir()) {
                    res.set(false);
                    log.warn("Stream nsi can't create dir '{}'", dirfile.getAbsolutePath());
                } else {
                    log.trace("Stream nsi created dir '{}'", dirfile.getAbsolutePath());
                }
            }
        });
        return res.get();
    }
}
