/*
 * Runs the processing processes and their shared worker through ProcessManagerService, and keeps
 * branch profiles consistent with the processing that uses them. startProcessing launches
 * processes and, after a 5 second delay, a SetupThread starts bank processing and the worker, with
 * an optional resume. numProc is the count this service expects to be running, and callbacks from
 * the process manager lower it. checkStartStop polls the real active count, publishes PRC_ACTIVE
 * whenever that count changes and publishes WORKER_STOPPED once a stop completes. The profile save
 * and delete methods lock one branch, suspend its processing, change profile and config data, then
 * restart or unlock. Shared counters and flags are guarded by stopReasonLock, and lifecycle calls
 * are serialized on lock.
 */
package ru.ixravik.delta.foiv.app.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.process.base.model.StateWorker;
import ru.ixravik.delta.foiv.process.base.model.StopReason;
import ru.ixravik.delta.foiv.process.base.service.ProcessManagerService;
import ru.ixravik.delta.foiv.process.base.task.ProcessBase;
import ru.ixravik.delta.foiv.process.base.task.ProcessExample;
import ru.ixravik.delta.foiv.process.base.task.ProcessHandler;
import ru.ixravik.delta.foiv.processing.service.StreamProcessService;
import ru.ixravik.delta.foiv.profile.dto.BankActiveItvDto;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;

/**
 * Spring singleton; the handlers it registers in setup are invoked by the process manager and
 * token service on their own threads, which is why shared state is guarded by monitors.
 */
@Service
public class ProcessControlServiceImpl implements ProcessControlService {
    private static final Logger log = LoggerFactory.getLogger(ProcessControlServiceImpl.class);
    /**
     * Monitor that serializes the lifecycle operations: start, stop, resize and token abort. It is
     * only ever used in synchronized blocks, so an empty array serves as the monitor object.
     */
    private final Object lock = new Object[] {};

    private static final String EVENT_SRC = "Управление обработкой";
    /**
     * Format strings take the requested ITV ids joined with commas; CONFIG_SAVED takes the branch
     * string id first and then the sorted, comma-joined enabled list.
     */
    private static final String ENABLE_FOIV = "Разрешение обработки ИТВ: %s";
    private static final String DISABLE_FOIV = "Запрет обработки ИТВ: %s";
    private static final String CONFIG_NOT_SAVED = "Конфигурация обработки не сохранена";
    private static final String CONFIG_SAVED = "Конфигурация обработки для филиала '%s' сохранена, разрешенные ИТВ: %s";

    private final ConfigService configService;
    private final ProcessManagerService processManagerService;
    private final ProcessConfigService processConfigService;
    private final MultiProfileService multiProfileService;
    private final MultiProfileParService multiProfileParService;
    private final StreamProcessService streamProcessService;
    private final DataService dataService;
    private final LoggerService loggerService;
    private final NotifyService notifyService;
    private final DeltaTokenService deltaTokenService;

    /**
     * Test-mode settings are refreshed by startProcessesAndWorkers, and the min, max and base
     * values are in seconds. startProcessing converts them to milliseconds only while processTest
     * is true.
     */
    private boolean processTest;
    private int processTestMin;
    private int processTestMax;
    private int processTestBase;
    /**
     * Rebuilt by startProcessing before each runProcesses call, so that every ProcessExample
     * created by getTestProcess receives the current delay parameters.
     */
    private Map<String, String> parProcessTest;

    /**
     * Both flags are exposed by getProcessInfo. While either one is set, checkStartStop keeps
     * polling the active count even when numProc equals checkProc.
     */
    private boolean isStarting = false;
    private boolean isStopping = false;
    /**
     * Expected number of running processes: startProcessing adds the number actually launched, an
     * abort callback subtracts one, stop and token abort reset it to 0, and stopProcessingHigher
     * replaces it with the remaining count.
     */
    private int numProc = 0;
    /**
     * Last active count published as PRC_ACTIVE. When it differs from numProc, a start or stop is
     * still in progress and checkStartStop polls the process manager.
     */
    private int checkProc = 0;
    /**
     * Process numbers whose worker last reported resumed; because it is a set, repeated resume
     * reports count once, and its size is published as workerRunNum.
     */
    private Set<Integer> resumedWorker = new HashSet<Integer>();
    /**
     * Static monitor guarding numProc, isStopping, checkProc and resumedWorker; it is always taken
     * inside lock when both are needed, never the other way round.
     */
    private static final Object stopReasonLock = new Object();
    private static final Object stateWorkerLock = new Object();
    // Last delayed setup thread started by startProcessingInOut.
    private volatile Thread setupThread;

    ProcessControlServiceImpl(ConfigService configService,
                              ProcessManagerService processManagerService,
                              ProcessConfigService processConfigService,
                              MultiProfileService multiProfileService,
                              MultiProfileParService multiProfileParService,
                              StreamProcessService streamProcessService,
                              DataService dataService,
                              LoggerService loggerService,
                              NotifyService notifyService,
                              DeltaTokenService deltaTokenService) {
        this.configService = configService;
        this.processManagerService = processManagerService;
        this.processConfigService = processConfigService;
        this.multiProfileService = multiProfileService;
        this.multiProfileParService = multiProfileParService;
        this.streamProcessService = streamProcessService;
        this.dataService = dataService;
        this.loggerService = loggerService;
        this.notifyService = notifyService;
        this.deltaTokenService = deltaTokenService;
    }

    /**
     * Registers the stop, state and token-abort callbacks before any auto-start, so the handlers
     * are in place when processes started here report back. An auto-start failure is swallowed,
     * and the bean still comes up.
     */
    @PostConstruct
    void setup() {
        processManagerService.setRefStop(this::abortProcessHandler);
        processManagerService.setRefState(this::stateWorkerHandler);

        deltaTokenService.setRefAbort(this::abortWorkersByDeltaToken);

        if (configService.isProcessAutoStart()) {
            try {
                startProcessesAndWorkers();
            } catch (ProcessManagerException ignored) {
                // logged by startProcessesAndWorkers; the plugin starts without processing
            }
        }
    }

    /**
     * Callback for a finished process. Only aborted stops are counted, and numProc is lowered only
     * if the manager still lists that process number as active. For example, numProc 2 and one
     * abort gives 1, and isStopping becomes false; a second abort gives 0, isStopping becomes true
     * and the failed worker is aborted.
     */
    private void abortProcessHandler(StopReason stopReason) {
        synchronized (stopReasonLock) {
            if (stopReason.isAbort()) {
                Long id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_STOP);
                log.error("Stop Process #{}: aborted '{}'", stopReason.getProcNum(), stopReason.getMessage());
                log.trace("proc active: {}", processManagerService.getProcessActiveNum());
                log.trace("proc done: {}", processManagerService.getProcessDoneNum());
                if (processManagerService.isProcessActive(stopReason.getProcNum())) {
                    --numProc;
                    loggerService.logEvent(id, "Осталось обработчиков: " + numProc, "Аварийный останов обработчика",
                        EventStates.WARNING);
                }
                loggerService.logActionEnd(id, "Аварийное завершение процесса обработки #" + stopReason.getProcNum(),
                    ActionStates.ACTION_ERROR);
                // An assignment, not a set-only: a nonzero remaining count clears an isStopping
                // flag raised earlier.
                isStopping = (numProc == 0);
                if (isStopping) {
                    processManagerService.abortWorkerByFailWorker();
                }
            } else {
                log.trace("Stop Process: ok");
            }
        }
    }

    /**
     * Worker state callback. A resume adds the process number and any other state removes it, and
     * both operations are idempotent on the set.
     */
    private void stateWorkerHandler(StateWorker state) {
        synchronized (stopReasonLock) {
            if (state.isResumed()) {
                resumedWorker.add(state.getProcNum());
            } else {
                resumedWorker.remove(state.getProcNum());
            }
            log.trace("State Worker: {}/{} - {}", state.getProcNum(), resumedWorker.size(), state.isResumed());
        }
    }

    /**
     * Polls every 3 s, after a 5 s initial delay, measured from the end of the previous run.
     * Example: numProc 4, checkProc 0, active 2 publishes "2"; the next poll with active 4
     * publishes "4", after which numProc equals checkProc and polling stops unless a flag is set.
     */
    @Scheduled(initialDelay = 5000, fixedDelay = 3000)
    public void checkStartStop() {
        synchronized (stopReasonLock) {
            if (isStarting || numProc > checkProc) {
                log.trace("checkStartStop Starting {}", numProc);
                int actProc = processManagerService.getProcessActiveNum();
                if (checkProc != actProc) {
                    checkProc = actProc;
                    log.trace("checkStartStop Starting active {}", actProc);
                    notifyService.sendMessage(NoticeTopic.PRC_ACTIVE, Integer.toString(actProc));
                }
            }
            // Runs independently of the starting block, so one poll can touch both branches; the
            // active count is read again here.
            if (isStopping || numProc < checkProc) {
                log.trace("checkStartStop Stopping {}", numProc);
                int actProc = processManagerService.getProcessActiveNum();
                if (checkProc != actProc) {
                    checkProc = actProc;
                    log.trace("checkStartStop Stopping active {}", actProc);
                    notifyService.sendMessage(NoticeTopic.PRC_ACTIVE, Integer.toString(actProc));
                }
                if (isStopping) {
                    // isStopping stays set until the manager reports zero active processes, and
                    // only that transition sends WORKER_STOPPED.
                    isStopping = (actProc != 0);
                    if (!isStopping) {
                        notifyService.sendMessage(NoticeTopic.WORKER_STOPPED, "");
                    }
                }
            }
        }
    }

    @Override
    public void startWorkers() throws ProcessManagerException, InterruptedException {
        synchronized (lock) {
            boolean processesRunning = processManagerService.isProcessesRunning();
            notifyService.sendMessage(NoticeTopic.WORKER_STARTING, "");
            isStarting = true;
            try {
                if (!processesRunning) {
                    startProcessesAndWorkers();
                    while (processManagerService.isWorkerSuspended()
                            && setupThread != null && setupThread.isAlive()) {
                        Thread.sleep(250);
                    }
                    // Reached after the setup thread has ended, so a worker that is still
                    // suspended means setup or resume failed inside that thread, where the error
                    // was only logged.
                    if (processManagerService.isWorkerSuspended()) {
                        throw new ProcessManagerException("Обработчики не запущены");
                    }
                } else {
                    processManagerService.resumeWorker();
                }
                notifyService.sendMessage(NoticeTopic.WORKER_STARTED, "");
                isStarting = false;
                log.trace("Request Resume Worker started {}", processesRunning ? "workers" : "processes and workers");
            } catch (ProcessManagerException | InterruptedException e) {
                notifyService.sendMessage(NoticeTopic.WORKER_STOPPED, "");
                isStarting = false;
                log.trace("Request Resume Worker fail: {}", e.getMessage());
                throw e;
            }
        }
    }

    @Override
    public void stopWorkers() throws ProcessManagerException {
        synchronized (lock) {
            notifyService.sendMessage(NoticeTopic.WORKER_STOPPING, "");
            synchronized (stopReasonLock) {
                numProc = 0;
                isStopping = true;
            }
            try {
                processManagerService.suspendWorker();
                log.trace("Request Suspend Worker ok");
            } catch (ProcessManagerException e) {
                log.trace("Request Suspend Worker fail: {}", e.getMessage());
                notifyService.sendMessage(NoticeTopic.WORKER_STARTED, "");
                isStopping = false;
                throw e;
            }
        }
    }

    /**
     * Callback from the token service. It does nothing when no processes run; otherwise it applies
     * the same stop bookkeeping as stopWorkers and aborts the worker with the given message.
     */
    private void abortWorkersByDeltaToken(String errMsg) {
        synchronized (lock) {
            if (!processManagerService.isProcessesRunning()) {
                return;
            }
            notifyService.sendMessage(NoticeTopic.WORKER_STOPPING, "");
            synchronized (stopReasonLock) {
                numProc = 0;
                isStopping = true;
            }
            processManagerService.abortWorkerByDeltaToken(errMsg);
        }
    }

    @Override
    public void startProcessesAndWorkers() throws ProcessManagerException {
        // Test settings are reread on each call. Defaults are 5, 25 and 10 seconds. Failures are
        // logged as an action error and rethrown.
        processTest = configService.getDeltaFoivConfigBooleanValue("process.test");
        if (processTest) {
            processTestMin = configService.getDeltaFoivConfigIntValue("process.test.min", 5);
            processTestMax = configService.getDeltaFoivConfigIntValue("process.test.max", 25);
            processTestBase = configService.getDeltaFoivConfigIntValue("process.test.base", 10);
        }

        Long id = null;
        try {
            id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_SET);
            // Passing 0 selects the configured default count; start and activate make the delayed
            // SetupThread resume the worker as well.
            int num = startProcessing(0, true, true);
            loggerService.logActionEnd(id, "Установка количества процессов обработки: " + num,
                ActionStates.EXECUTED);
        } catch (ProcessManagerException e) {
            log.error("ProcessControlService start process error: {}", e.getMessage());
            loggerService.logActionEnd(id, "Ошибка при установке количества процессов обработки: " + e.getMessage(),
                ActionStates.ACTION_ERROR);
            throw e;
        }
    }

    @Override
    public String getProcessInfo() throws JsonProcessingException {
        int processDefConf = configService.getProcessDef();
        int processMaxConf = configService.getProcessMax();
        int processMin = 1;
        int processMax = configService.getProcessMaxLimit();
        int processActiveNum = processManagerService.getProcessActiveNum();
        boolean workerRunning = processManagerService.isWorkerRunning();
        boolean workerSuspend = processManagerService.isWorkerSuspended();
        boolean workerActive = processManagerService.isWorkerActive();
        Map<String, String> values = new HashMap<>(16);
        values.put("procDef", Integer.toString(processDefConf));
        values.put("procDefMax", Integer.toString(processMaxConf));
        values.put("procMin", Integer.toString(processMin));
        values.put("procMax", Integer.toString(processMax));
        values.put("procRun", Integer.toString(processActiveNum));
        values.put("workerRun", Boolean.toString(workerRunning));
        values.put("workerSuspend", Boolean.toString(workerSuspend));
        values.put("workerActive", Boolean.toString(workerActive));
        values.put("workerRunNum", Integer.toString(resumedWorker.size()));
        values.put("isStarting", Boolean.toString(isStarting));
        values.put("isStopping", Boolean.toString(isStopping));
        return MapperUtil.getJsonMapper().writeValueAsString(values);
    }

    @Override
    public int startProcessing(int num, boolean start, boolean activate) throws ProcessManagerException {
        synchronized (lock) {
            int pnum = (num > 0) ? num : configService.getProcessDef();
            int runs = 0;
            int active = processManagerService.getProcessActiveNum();
            if (processTest) {
                // Seconds to milliseconds: a min of 5 becomes "5000". The map is immutable and is
                // shared by all test processes created in this call.
                parProcessTest =
                    Map.of(
                            "mindel", Integer.toString(processTestMin * 1000),
                            "maxdel", Integer.toString(processTestMax * 1000),
                            "basedel", Integer.toString(processTestBase * 1000)
                    );
                runs = processManagerService.runProcesses(this::getTestProcess, pnum);
            } else {
                runs = processManagerService.runProcesses(this::getProcess, pnum);
            }
            if (start) {
                // Replaces the reference on every call, so startWorkers watches only the most
                // recent setup thread.
                setupThread = new SetupThread(5, activate);
                setupThread.start();
            } else {
                Long id = null;
                id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_SET);
                // Example: 3 active and runs 2 logs an increase to 5 (+2).
                loggerService.logActionEnd(id, String.format("Увеличение количества процессов обработки до %d (+%d)",
                    active + runs, runs), (runs == 0) ? ActionStates.WARNING : ActionStates.EXECUTED);
            }
            synchronized (stopReasonLock) {
                numProc += runs;
            }
            return runs;
        }
    }

    /**
     * Delayed setup: the delay is given in seconds and converted to ms (5 becomes 5000). An
     * interrupt during the sleep ends the thread with no setup at all, and a
     * ProcessManagerException is only logged, which leaves the worker suspended.
     */
    class SetupThread extends Thread {
       int msec;
       boolean activate;

       SetupThread(int sec, boolean activate) {
           msec = sec * 1000;
           this.activate = activate;
       }

       @Override
       public void run() {
           try {
               Thread.sleep(msec);
               setupTicketAndStartWorker();
               if (activate) {
                   processManagerService.resumeWorker();
               }
           } catch (InterruptedException e) {
               // ok
           } catch (ProcessManagerException e) {
               log.error("setupTicketAndStartWorker error: {}", e.getMessage());
           }
       }
    }

    /**
     * Factory passed to runProcesses, so each launched process gets its own ProcessHandler
     * instance.
     */
    private ProcessBase getProcess() {
        return new ProcessHandler(0, multiProfileParService, streamProcessService);
    }

    /**
     * Reads process.test.fail on every call, with an empty default, so each test process sees the
     * current setting.
     */
    private ProcessBase getTestProcess() {
        return new ProcessExample(parProcessTest, multiProfileParService, configService.getDeltaFoivConfigStringValue("process.test.fail", ""));
    }

    @Override
    public int stopProcessingHigher(int limit) throws ProcessManagerException {
        synchronized (lock) {
            int remainingProc = processManagerService.stopProcessesHigher(limit);
            synchronized (stopReasonLock) {
                numProc = remainingProc;
            }
            return remainingProc;
        }
    }

    @Override
    public void stopProcessingAll() throws ProcessManagerException {
        // Delegates with a zero timeout; numProc and the start and stop flags are not changed
        // here.
        processManagerService.stopAndWaitTermination(0L, TimeUnit.SECONDS);
    }

    @Override
    public boolean waitProcessingTermination(long timeout, TimeUnit unit, boolean logger) {
        return processManagerService.waitTermination(timeout, unit, logger);
    }

    @Override
    public boolean stopWorkerOnShutdown() {
        try {
            processManagerService.stopWorker();
        } catch (ProcessManagerException e) {
            return true;
        }
        return false;
    }

    @Override
    public void setupTicketAndStartWorker() throws ProcessManagerException {
        processManagerService.checkStartWorker();

        multiProfileService.getBankIds(false).forEach(bankId -> {
            try {
                processManagerService.startBankProcessing(bankId, multiProfileService.getProfileByIds(bankId, false));
            } catch (MultiProfileException e) {
                log.error("setupTicketAndStartWorker generateTicket error for '{}: {}", bankId.getStrId(), e.getMessage());
            }
        });

        processManagerService.startWorker();
    }

    /**
     * Разрешает/запрещает обработку указанных ИТВ в тикетах обрабатываемого филиала (входящее и исходящее
     * направления) и при save сохраняет конфигурационный список разрешенных ИТВ.
     */
    @Override
    public Collection<String> applyAndUpdateItvConfig(final String strId, final Set<String> updatedItvs, final boolean enable, final boolean save) throws BankIdCheckException, ProcessManagerException, WorkTicketException {
        Long id = loggerService.logActionBegin(PluginActions.FOIV_CONFIG_UPDATE);
        // Tickets change only when the branch is currently processed, and each direction is
        // toggled only when its state differs from the request. The stored configuration is
        // written only when save is set.
        boolean processed = processManagerService.isBankProcessed(strId);
        if (processed) {
            loggerService.logEvent(id, String.format(enable ? ENABLE_FOIV : DISABLE_FOIV, String.join(",", updatedItvs)), EVENT_SRC, EventStates.EXECUTED);
            for (FoivItv itv : FoivItv.getItvSetByItvId(updatedItvs)) {
                if (enable) {
                    if (!processManagerService.isTicketEnabled(strId, itv, ItvDir.DIR_IN)) {
                        processManagerService.enableItvProcessing(strId, itv, ItvDir.DIR_IN);
                    }
                    if (!processManagerService.isTicketEnabled(strId, itv, ItvDir.DIR_OUT)) {
                        processManagerService.enableItvProcessing(strId, itv, ItvDir.DIR_OUT);
                    }
                } else {
                    if (processManagerService.isTicketEnabled(strId, itv, ItvDir.DIR_IN)) {
                        processManagerService.disableItvProcessing(strId, itv, ItvDir.DIR_IN);
                    }
                    if (processManagerService.isTicketEnabled(strId, itv, ItvDir.DIR_OUT)) {
                        processManagerService.disableItvProcessing(strId, itv, ItvDir.DIR_OUT);
                    }
                }
            }
        }
        if (!save) {
            loggerService.logActionEnd(id, CONFIG_NOT_SAVED, ActionStates.WARNING);
            // Without save, the caller gets the live enabled set, or an empty set when the branch
            // is not being processed.
            return (processed) ? processManagerService.getEnabledItvs(strId) : Collections.emptySet();
        } else {
            // The string id is converted here, so an invalid id fails with BankIdCheckException
            // before any configuration is written.
            int intId = BankIdUtil.intIdFromStrId(strId);
            List<String> enaItv = (enable) ?
                    processConfigService.enableItvList(intId, updatedItvs).stream().sorted().collect(Collectors.toList()) :
                    processConfigService.disableItvList(intId, updatedItvs).stream().sorted().collect(Collectors.toList());
            loggerService.logActionEnd(id, String.format(CONFIG_SAVED, strId, String.join(",", enaItv)), ActionStates.EXECUTED);
            return enaItv;
        }
    }

    /**
     * Сохраняет профиль филиала: для новой записи сохраняет профиль и запускает обработку,
     * для изменяемой - приостанавливает обработку филиала под блокировкой, обновляет профиль
     * и при необходимости идентификаторы конфигурационных данных, затем запускает обработку снова.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public BankIds saveAndApplyProfile(final Profile profile, final String oldStrId, final boolean blocked, boolean reserve) throws MultiProfileWarnException,
            MultiProfileException, BankIdCheckException, ProcessManagerException {
        // A non-blank oldStrId means an edit of an existing profile. REQUIRES_NEW with rollbackFor
        // Exception makes checked exceptions roll back this transaction as well.
        final boolean isOld = (oldStrId != null && !oldStrId.isBlank());
        BankIds ids = new BankIds(profile, blocked);

        multiProfileService.checkProfileIds(ids.getStrId(), oldStrId, reserve); // ошибка и выход
        // A reserve profile is saved directly, without the data checks or any change to
        // processing.
        if (reserve) {
            log.info("saveAndApplyProfile reserve updated: {}", oldStrId);
            return multiProfileService.updateProfile(profile, oldStrId, blocked, reserve);
        }
        // A changed id is refused while processed data exists for the old branch; the
        // test.data.delete setting skips that check.
        if (isOld && !ids.getStrId().equals(oldStrId)) {
            // правка рег.номера/номера филиала - запрет при наличии обработанных данных
            try {
                if (!configService.getDeltaFoivConfigBooleanValue("test.data.delete")) {
                    checkDataExists(oldStrId, BankIdUtil.intIdFromStrId(oldStrId));
                }
            } catch (final MultiProfileException e) {
                log.warn("saveAndApplyProfile data exists: {}", oldStrId);
                throw new MultiProfileWarnException("profile", oldStrId, "Регистрационный номер или номер филиала не может быть изменен: " + e.getMessage());
            }
        }
        multiProfileService.checkMultiProfile(ids, profile, oldStrId, reserve); // ошибка и выход
        if (!blocked) {
            multiProfileService.checkProfileBeforeStop(profile);
        }
        // New profile: the deferral delay is checked, then the profile is validated and saved, and
        // processing starts unless the profile is blocked. No branch lock is taken because no
        // processing exists yet for it.
        if (!isOld) {
            // новая запись
            try {
                if (!blocked && processManagerService.isDeferred(ids.getStrId())) {
                    processManagerService.checkDelay(ids.getStrId());
                }
                multiProfileService.checkUpdateProfile(profile, oldStrId, blocked, reserve); // ошибка и выход
                multiProfileService.updateProfile(profile, oldStrId, blocked, reserve); // сохранение профиля
                log.info("saveAndApplyProfile updated: {}", ids.getStrId());
                if (!blocked) {
                    processManagerService.startBankProcessing(ids, profile);
                    log.trace("saveAndApplyProfile started: {}", ids.getStrId());
                }
                return ids;
            } catch (Exception e) {
                log.warn("saveAndApplyProfile new '{}' fail: {}", ids.getStrId(), e.getMessage());
                throw e;
            }
        }
        // Branch processing stays locked from here until the finally block, which unlocks on every
        // path.
        processManagerService.lockProcessing(oldStrId);
        log.trace("saveAndApplyProfile lock: {}", oldStrId);
        boolean isProcessed = false;
        try {
            if (!blocked && processManagerService.isDeferred(ids.getStrId())) {
                processManagerService.checkDelay(ids.getStrId());
            }
            // только для изменения
            processManagerService.checkDefer(oldStrId, true);
            // только для изменения
            multiProfileService.checkUpdateProfile(profile, oldStrId, blocked, reserve); // ошибка и выход
            // только для изменения
            isProcessed = processManagerService.isTicketsProcessed(oldStrId);
            // If tickets are in progress, a deferred copy of the profile is kept until it is known
            // whether processing finished.
            if (isProcessed) { // сохранение в таблицу отложенных
                multiProfileService.saveDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile save deferred: {}", oldStrId);
            }
            // Suspends the branch with deferral; inWork is true when tickets were still being
            // processed afterwards, and in that case a running worker is broken off for this bank.
            boolean inWork = stopProcessingByStrId(oldStrId, true);
            // только для изменения
            if (processManagerService.isWorkerRunning() && inWork) {
                processManagerService.breakWorkerForBank(oldStrId);
            }
            // только для изменения
            if (!ids.getStrId().equals(oldStrId)) {
                try {
                    updateConfigData(oldStrId, BankIdUtil.intIdFromStrId(oldStrId), ids.getIntId());
                    log.trace("saveAndApplyProfile update ids config data: {}/{}", oldStrId, ids.getStrId());
                } catch (final Exception e) {
                    log.error("saveAndApplyProfile update ids config data error: {}", e.getMessage());
                    throw e;
                }
            }
            // только для изменения
            ids = multiProfileService.updateProfile(profile, oldStrId, blocked, reserve); // сохранение профиля
            // The deferred copy is dropped when processing had been seen earlier but had ended by
            // the time the suspend returned.
            if (isProcessed && !inWork) { //  обработка завершилась до останова/сохранения профиля
                multiProfileService.cleanDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile clean deferred: {}", oldStrId);
            }
            if (!blocked) {
                processManagerService.startBankProcessing(ids, profile); // запуск обработки филиала
            }
        } catch (final Exception e) {
            // On any failure, a deferred copy saved above is removed before the exception is
            // rethrown.
            if (isProcessed) {
                multiProfileService.cleanDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile clean deferred: {}", oldStrId);
            }
            log.error("saveAndApplyProfile error: {}", e.getMessage());
            throw e;
        } finally {
            processManagerService.unLockProcessing(oldStrId);
            log.trace("saveAndApplyProfile unlock: {}", oldStrId);
        }

        log.info("saveAndApplyProfile updated: {} (old {}) ", ids.getStrId(), oldStrId);
        return ids;
    }

    /**
     * Older delete flow: it keeps a deferred copy while tickets are processed, and a failure to
     * delete the enabled ITV list is only logged. The mprofile.error setting forces a warning
     * before anything is locked.
     */
    public BankIds stopAndDeleteProfile_old(final String strId, boolean reserve) throws MultiProfileWarnException, MultiProfileException, BankIdCheckException, ProcessManagerException {
        multiProfileService.checkProfileIds(strId, strId, reserve);
        if (configService.getDeltaFoivConfigBooleanValue("mprofile.error")) {
            throw new MultiProfileWarnException("profile", strId, "Тестовое сообщение об ошибке для филиала: " + strId);
        }

        processManagerService.lockProcessing(strId);
        log.trace("stopAndDeleteProfile lock: {}", strId);
        boolean isProcessed = false;
        final BankIds ids;
        try {
            processManagerService.checkDefer(strId, true);
            isProcessed = processManagerService.isTicketsProcessed(strId);
            if (isProcessed) { // сохранение в таблицу отложенных
                multiProfileService.saveDeferredProfile(strId);
                log.trace("stopAndDeleteProfile save deferred: {}", strId);
            }
            boolean inWork = stopProcessingByStrId(strId, true);
            if (processManagerService.isWorkerRunning() && inWork) {
                processManagerService.breakWorkerForBank(strId);
            }
            ids = multiProfileService.deleteProfile(strId, reserve); // удаление профиля
            if (isProcessed && !inWork) { //  обработка завершилась до останова/удаления профиля
                multiProfileService.cleanDeferredProfile(strId);
                log.trace("stopAndDeleteProfile clean deferred: {}", strId);
            }
            try {
                processConfigService.deleteEnabledItvId(ids.getIntId());
                log.trace("stopAndDeleteProfile delete enabled itvs: {}", strId);
            } catch (final Exception e) {
                log.error("stopAndDeleteProfile delete enabled itvs error: {}", e.getMessage());
            }
        } catch (final Exception e) {
            if (isProcessed) {
                multiProfileService.cleanDeferredProfile(strId);
                log.trace("stopAndDeleteProfile clean deferred: {}", strId);
            }
            log.error("stopAndDeleteProfile error: {}", e.getMessage());
            throw e;
        } finally {
            processManagerService.unLockProcessing(strId);
            log.trace("stopAndDeleteProfile unlock: {}", strId);
        }

        return ids;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public BankIds stopAndDeleteProfile(final String strId, boolean reserve) throws MultiProfileWarnException, MultiProfileException,
            BankIdCheckException, ProcessManagerException {
        // Deletes a branch profile. A reserve profile is deleted directly; otherwise deletion is
        // refused while processed data exists, unless test.data.delete is set.
        multiProfileService.checkProfileIds(strId, strId, reserve);
        if (reserve) {
            log.info("stopAndDeleteProfile reserve deleted: {}", strId);
            return multiProfileService.deleteProfile(strId, reserve);
        }

        final int intId = BankIdUtil.intIdFromStrId(strId);
        try {
            if (!configService.getDeltaFoivConfigBooleanValue("test.data.delete")) {
                checkDataExists(strId, intId);
            }
        } catch (final MultiProfileException e) {
            log.warn("stopAndDeleteProfile data exists: {}", strId);
            throw new MultiProfileWarnException("profile", strId, "Профиль филиала не может быть удален: " + e.getMessage());
        }

        boolean isProcessed = false;

        log.trace("stopAndDeleteProfile lock: {}", strId);
        processManagerService.lockProcessing(strId);
        BankIds ids = null;
        try {
            // If tickets are being processed, it waits 3 s and checks once more, and refuses the
            // deletion only if they are still in progress.
            isProcessed = processManagerService.isTicketsProcessed(strId);
            if (isProcessed) { // повторная проверка после паузы
                Thread.sleep(3000);
                isProcessed = processManagerService.isTicketsProcessed(strId);
            }
            if (isProcessed) { // обрабатывается пакет - удаление невозможно
                log.warn("stopAndDeleteProfile bank processed: {}", strId);
                throw new MultiProfileWarnException("profile", strId,"Профиль филиала не может быть удален: выполняется обработка пакетов филиала");
            }
            // The data check is repeated under the lock, so processing that finished between the
            // first check and the lock is also taken into account.
            try {
                if (!configService.getDeltaFoivConfigBooleanValue("test.data.delete")) {
                    checkDataExists(strId, intId);
                }
            } catch (final MultiProfileException e) {
                log.warn("stopAndDeleteProfile data exists: {}", strId);
                throw new MultiProfileWarnException("profile", strId, "Профиль филиала не может быть удален: " + e.getMessage());
            }

            // Suspends without deferral; the returned in-work flag is not used here.
            stopProcessingByStrId(strId, false);

            // Config data is deleted before branch data, and the profile is deleted last, only
            // after both deletions succeeded.
            try {
                deleteConfigData(strId, intId);
                log.trace("stopAndDeleteProfile delete config data: {}", strId);
                deleteData(strId, intId);
                log.trace("stopAndDeleteProfile delete data: {}", strId);
            } catch (final Exception e) {
                log.error("stopAndDeleteProfile delete data error: {}", e.getMessage());
                throw e;
            }
            ids = multiProfileService.deleteProfile(strId, reserve);
        } catch (final MultiProfileWarnException e) {
            throw e;
        } catch (final Exception e) {
            log.error("stopAndDeleteProfile error: {}", e.getMessage(), e);
            throw new MultiProfileException(e.getMessage());
        } finally {
            processManagerService.unLockProcessing(strId);
            log.trace("stopAndDeleteProfile unlock: {}", strId);
        }

        log.info("stopAndDeleteProfile deleted: {}", strId);
        return ids;
    }

    /**
     * Guard used by the save and delete flows: it throws when the branch has any processed data.
     */
    private void checkDataExists(final String strId, final int intId) throws MultiProfileException {
        if (dataService.hasDataForBranch(intId)) {
            throw new MultiProfileException(String.format("Для филиала '%s' имеются обработанные данные", strId));
        }
    }

    /**
     * Wraps any failure in a MultiProfileException that names the branch string id, so callers
     * handle a single exception type.
     */
    private void deleteData(final String strId, final int intId) throws MultiProfileException {
        try {
            dataService.deleteDataForBranch(intId);
        } catch (final Exception e) {
            throw new MultiProfileException(String.format("Ошибка удаления данных филиала '%s': %s", strId, e.getMessage()));
        }
    }

    private void deleteConfigData(final String strId, final int intId) throws MultiProfileException {
        try {
            dataService.deleteConfigDataForBranch(intId);
        } catch (final Exception e) {
            throw new MultiProfileException(String.format("Ошибка удаления конфигурационных данных филиала '%s': %s", strId, e.getMessage()));
        }
    }

    /**
     * Same wrapping as the delete helpers, for the move of config data from intId to newIntId.
     */
    private void updateConfigData(final String strId, final int intId, final int newIntId) throws MultiProfileException {
        try {
            dataService.updateConfigDataForBranch(intId, newIntId);
        } catch (final Exception e) {
            throw new MultiProfileException(String.format("Ошибка обновления идентификатора конфигурационных данных филиала '%s': %s", strId, e.getMessage()));
        }
    }

    @Override
    public boolean stopProcessingByStrId(final String strId, boolean defer) throws MultiProfileException, MultiProfileWarnException {
        if (defer) {
            processManagerService.checkDefer(strId, true);
        }
        if (processManagerService.isBankProcessed(strId)) {
            processManagerService.suspendProcessing(strId, defer);
            log.trace("stopProcessingByStrId suspend: {}-{}", strId, defer);
        }
        return processManagerService.isTicketsProcessed(strId);
    }

    @Override
    public void waitSuspending(final String strId, int waitsec) {
    }

    @Override
    public void resumeProcessing(final String strId) {
    }

    @Override
    public List<BankActiveItvDto> getBanksActiveItvDtos() {
        List<BankActiveItvDto> bankActiveItvDtos = new ArrayList<>();
        for (BankIds bankIds : multiProfileService.getBankIds(false)) {
            try {
                // Combines the bank ids, the enabled ITV ids stored in configuration and the tids
                // currently suspended in the process manager.
                BankActiveItvDto bankActiveItvDto = multiProfileService.getBankActiveItvDto(bankIds,
                        processConfigService.getEnabledItvId(bankIds.getIntId()),
                        processManagerService.getSuspendedTids(bankIds.getStrId()));
                bankActiveItvDtos.add(bankActiveItvDto);
            } catch (MultiProfileException e) {
                log.error("getBanksActiveItvDtos for '{}' fail: {}", bankIds.getStrId(), e.getMessage());
            }
        }
        return bankActiveItvDtos;
    }
}
