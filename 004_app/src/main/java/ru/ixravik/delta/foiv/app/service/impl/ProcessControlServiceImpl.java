/*
 * Controls the processing handlers and the worker run by ProcessManagerService, and keeps bank
 * profiles in step with that processing. A start request sizes the handler pools at once and hands
 * ticket setup and the worker start to a SetupThread that runs after a 5 s delay. A stop request
 * suspends the worker and lets the handlers finish on their own. numProc holds the handler counts
 * implied by control actions and checkProc the last counts observed; the scheduled checkStartStop
 * compares them, publishes activity notifications and clears isStopping once no handler is active.
 * Three monitors order all this: lock for start, stop and resize actions, stopReasonLock for the
 * counters and isStopping, and stateWorkerLock for API start/stop requests.
 */
package ru.ixravik.delta.foiv.app.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.foiv.app.service.ProcessControlService;
import ru.ixravik.delta.foiv.common.dto.UserInfo;
import ru.ixravik.delta.foiv.common.events.MonitorStartEvent;
import ru.ixravik.delta.foiv.common.events.MonitorStopEvent;
import ru.ixravik.delta.foiv.common.events.ProfileUpdateEvent;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.service.DeltaTokenService;
import ru.ixravik.delta.foiv.common.service.EventService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.service.UserService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.MapperUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStartStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStopStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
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
 * Spring singleton whose mutable state (handler counts, starting/stopping flags, test-mode
 * parameters, the last setup thread) is shared between request threads, the scheduler, the
 * SetupThread and the callbacks registered with the process manager and the token service.
 */
@Service
@Slf4j
public class ProcessControlServiceImpl implements ProcessControlService {
    /**
     * Monitor taken by startWorkers, stopWorkers, abortWorkersByDeltaToken, startProcessingInOut
     * and runProcessesInOut. startWorkers holds it while it calls startProcessesAndWorkers, which
     * enters startProcessingInOut and takes it again; this works because Java monitors are
     * reentrant for the owning thread.
     */
    private final Object lock = new Object[0];
    /**
     * Source label used for the per-ITV events that applyAndUpdateItvConfig writes into the action
     * log.
     */
    private static final String EVENT_SRC = "Управление обработкой";

    /**
     * Filled with the comma-joined ITV ids of one request; DISABLE_FOIV below is the same for the
     * disable case.
     */
    private static final String ENABLE_FOIV = "Разрешение обработки ИТВ: %s";
    private static final String DISABLE_FOIV = "Запрет обработки ИТВ: %s";
    private static final String CONFIG_NOT_SAVED = "Конфигурация обработки не сохранена";
    /**
     * Takes the bank string id and the sorted, comma-joined list returned by the process config
     * service.
     */
    private static final String CONFIG_SAVED = "Конфигурация обработки для филиала '%s' сохранена, разрешенные ИТВ: %s";
    /**
     * Config flag key; when it is true, both profile save and profile delete skip checkDataExists,
     * so an id change or a delete is not refused because of processed data.
     */
    private static final String TEST_DATA_DELETE = "test.data.delete";

    private final ConfigService configService;
    /**
     * Owns the handlers, the worker, the bank tickets and their locks; almost every operation here
     * delegates to it and only adds counting, logging and notifications.
     */
    private final ProcessManagerService processManagerService;
    private final ProcessConfigService processConfigService;
    private final MultiProfileService multiProfileService;
    private final MultiProfileParService multiProfileParService;
    private final StreamProcessService streamProcessService;
    private final DataService dataService;
    private final LoggerService loggerService;
    private final NotifyService notifyService;
    private final DeltaTokenService deltaTokenService;
    private final UserService userService;
    private final EventService eventService;

    /**
     * Test mode is re-read on every startProcessesAndWorkers call. While it is true, handlers come
     * from getTestProcess instead of getProcess; the three limits are in seconds and are turned
     * into milliseconds in parProcessTest.
     */
    private boolean processTest;
    private int processTestMin;
    private int processTestMax;
    private int processTestBase;
    /**
     * Rebuilt under lock just before the manager is asked to create handlers, so each
     * ProcessExample built by getTestProcess gets the limits current at that call.
     */
    private Map<String, String> parProcessTest;
    /**
     * True only for the duration of a startWorkers call; checkStartStop keeps polling the active
     * counts while it is set.
     */
    private boolean isStarting = false;
    /**
     * Set by stopWorkers, abortWorkersByDeltaToken and abortProcessHandler, cleared by
     * checkStartStop once the manager reports zero active handlers. While it is true, the API
     * start and stop calls are refused with STOPPING_ERROR.
     */
    private boolean isStopping = false;
    // Last delayed setup thread started by startProcessingInOut.
    private volatile Thread setupThread;

    //числа обработчиков на основе событий при управлении запуском-остановом
    private final ProcessCount numProc = new ProcessCount();
    //числа обработчиков в текущий момент, в том числе при аварийном завершении
    private final ProcessCount checkProc = new ProcessCount();
    /**
     * Static, so shared by every instance of this class. Guards numProc, checkProc and isStopping
     * against the scheduler, the abort callback and the stop requests.
     */
    private static final Object stopReasonLock = new Object();
    /**
     * Serializes the four monitor API calls so that their state checks and the following start or
     * stop happen as one step.
     */
    private static final Object stateWorkerLock = new Object();

    /**
     * Package-private constructor used by Spring for injection; it only stores the collaborators,
     * and all wiring to the process manager happens later in setup.
     */
    ProcessControlServiceImpl(ConfigService configService,
                              ProcessManagerService processManagerService,
                              ProcessConfigService processConfigService,
                              MultiProfileService multiProfileService,
                              MultiProfileParService multiProfileParService,
                              StreamProcessService streamProcessService,
                              DataService dataService,
                              LoggerService loggerService,
                              NotifyService notifyService,
                              DeltaTokenService deltaTokenService,
                              UserService userService,
                              EventService eventService
    ) {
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
        this.userService = userService;
        this.eventService = eventService;
    }

    @PostConstruct
    void setup() {
        // When the config reports an abort state, no callbacks are registered and nothing is
        // started, so handler stops and token errors then go unobserved by this service.
        if (configService.isAbort()) {
            return;
        }

        //реагирование на аварийный останов процессов
        processManagerService.setRefStop(this::abortProcessHandler);
        // Every handler reports its running state through this callback (ProcessBase.isRunning).
        processManagerService.setRefState(state -> log.trace("State Worker: {} - {}", state.getProcNum(), state.isResumed()));

        //регистрация реакции на ошибки токена
        deltaTokenService.setRefAbort(this::abortWorkersByDeltaToken);

        // Auto start uses the configured default counts. The handlers start at once and the worker
        // follows 5 s later on a SetupThread; a ProcessManagerException is already logged to the
        // action log, so it is swallowed and the bean still initializes.
        if (configService.isProcessAutoStart()) {
            try {
                startProcessesAndWorkers(configService.getProcessInOutDef(),
                        configService.getProcessInDef(), configService.getProcessOutDef());
            } catch (ProcessManagerException ignored) {
                // logged by startProcessesAndWorkers; the plugin starts without processing
            }
        }
    }

    /**
     * Обработчик для всех обработок на случай аварийной остановки
     */
    private void abortProcessHandler(StopReason stopReason) {
        // Called by the process manager whenever a handler stops. The work runs under
        // stopReasonLock so that the decrement and the isStopping update cannot interleave with
        // checkStartStop or a stop request.
        synchronized (stopReasonLock) {
            // Only abnormal stops change counts; a normal stop just leaves a trace line.
            if (stopReason.isAbort()) {
                Long id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_STOP);
                log.error("Stop Process #{}: aborted '{}'", stopReason.getProcNum(), stopReason.getMessage());
                log.trace("proc active: {}", processManagerService.getProcessInOutActiveNum());
                log.trace("proc done: {}", processManagerService.getProcessDoneNum());

                // The expected count for that handler's direction is lowered only while the
                // manager still lists the handler as active. For example, with numProc at 2/0/0 an
                // aborted in-out handler leaves 1/0/0, and the warning event shows the new count.
                if (processManagerService.isProcessActive(stopReason.getProcNum())) {
                    numProc.decCntByDir(processManagerService.getProcessDir(stopReason.getProcNum()));
                    loggerService.logEvent(id, "Осталось обработчиков: " + numProc.getCountStr(),
                            "Аварийный останов обработчика", EventStates.WARNING);
                }
                // The action opened above is always closed with ACTION_ERROR, whether or not a
                // count was lowered.
                loggerService.logActionEnd(id, "Аварийное завершение процесса обработки #" + stopReason.getProcNum(), ActionStates.ACTION_ERROR);

                //если не осталось обработчиков, то прерывание воркера
                isStopping = numProc.getCount() == 0;
                // Once no expected handler is left, the worker is aborted as well. checkStartStop
                // then waits for the active count to reach zero before it sends WORKER_STOPPED.
                if (isStopping) {
                    processManagerService.abortWorkerByFailWorker();
                }
            } else {
                log.trace("Stop Process: ok");
            }
        }
    }

    /**
     * Периодическая проверка запросов на начало/останов мониторинга
     *
     * @see ProcessControlServiceImpl#startWorkers(ProcessCount)
     * @see ProcessControlServiceImpl#stopWorkers()
     */
    @Scheduled(
            initialDelay = 5 * 1000,
            fixedDelay = 3 * 1000
    )
    public void checkStartStop() {
        // Runs every 3 s after an initial 5 s delay, under the same lock as the abort callback.
        // The manager is polled only while starting or stopping, or while expected and observed
        // counts differ, so an idle system does no polling.
        synchronized (stopReasonLock) {
            // Example: right after a start numProc is 2/0/0 and checkProc is 0/0/0, so the active
            // counts are read. When they differ from checkProc, checkProc takes them and clients
            // get a PRC_ACTIVE message with the counts as JSON.
            if (isStarting || !numProc.isEqual(checkProc)) {
                log.trace("checkStartStop Starting {}", numProc.getCountStr());
                ProcessCount actProc = processManagerService.getProcessActiveCount();
                if (!checkProc.isEqual(actProc)) {
                    checkProc.setCount(actProc);
                    log.trace("checkStartStop Starting active {}", actProc.getCountStr());
                    //обновление информации о процессе
                    notifyService.sendMessage(NoticeTopic.PRC_ACTIVE, actProc.getCountJson());
                }
            }

            //запрос останова монитора
            if (isStopping || !numProc.isEqual(checkProc)) {
                // The stop block reads the active count again instead of reusing the value from
                // the start block, because either block may run on its own.
                log.trace("checkStartStop Stopping {}", numProc.getCountStr());
                ProcessCount actProc = processManagerService.getProcessActiveCount();
                if (!checkProc.isEqual(actProc)) {
                    checkProc.setCount(actProc);
                    log.trace("checkStartStop Stopping active {}", actProc.getCountStr());
                    //обновление информации о процессе
                    notifyService.sendMessage(NoticeTopic.PRC_ACTIVE, actProc.getCountJson());
                }
                // Ends a stop once the manager reports no active handler. Example: after
                // stopWorkers, numProc is 0/0/0 and isStopping is true; polls continue every 3 s
                // until the active count is 0, and then WORKER_STOPPED is sent once and isStopping
                // is cleared.
                if (isStopping) {
                    isStopping = actProc.getCount() != 0;
                    if (!isStopping) {
                        notifyService.sendMessage(NoticeTopic.WORKER_STOPPED, "");
                    }
                }
            }
        }
    }

    /**
     * Управляемый запуск обработки
     *
     * @param processCount - количества запланированных обработчиков
     */
    @Override
    public void startWorkers(ProcessCount processCount)
            throws ProcessManagerException, InterruptedException {
        // The whole start, including the wait for the delayed setup thread, runs under lock, so
        // concurrent stops and resizes wait for it to finish.
        synchronized (lock) {
            // Read before anything changes: it picks between a full start of handlers plus worker
            // and a plain worker resume.
            boolean processesRunning = processManagerService.isProcessesRunning();
            notifyService.sendMessage(NoticeTopic.WORKER_STARTING, "");

            // The ticket intervals are only traced here and have no other effect in this method.
            log.trace("startWorkers ticketInterval: {}/{}/{}",
                    configService.getTicketInterval(ItvDir.DIR_BOTH.toString()),
                    configService.getTicketInterval(ItvDir.DIR_IN.toString()),
                    configService.getTicketInterval(ItvDir.DIR_OUT.toString())
            );

            //если процессы уже запущены, то возобновляется только воркер
            isStarting = true;
            // Every outcome ends with isStarting cleared and either WORKER_STARTED or
            // WORKER_STOPPED sent, so clients never stay on WORKER_STARTING.
            try {
                if (!processesRunning) {
                    startProcessesAndWorkers(processCount.getCntInOut(),
                            processCount.getCntIn(), processCount.getCntOut());
                    // The worker is resumed by SetupThread only after its 5 s delay. So while the
                    // worker reports suspended, this loop polls every 250 ms. It ends when the
                    // setup thread is no longer running, or through interruption. A worker still
                    // suspended then means the setup thread failed.
                    while (processManagerService.isWorkerSuspended()
                            && setupThread != null && setupThread.isAlive()) {
                        //ожидание, пока воркер не поднимется
                        Thread.sleep(250);
                    }
                    // The loop ended with the worker still suspended, so the setup thread finished
                    // without resuming it, was interrupted, or was never started.
                    if (processManagerService.isWorkerSuspended()) {
                        throw new ProcessManagerException("Обработчики не запущены");
                    }
                } else {
                    // The start event is published synchronously, so its listeners have finished
                    // before the worker resumes. The setup-thread path publishes the same event in
                    // the same place.
                    eventService.publishEventSync(new MonitorStartEvent(this,
                            processCount.getCntInOut(), processCount.getCntIn(),
                            processCount.getCntOut()));
                    processManagerService.resumeWorker();
                }

                // Reached only after the worker was resumed, either here or by the setup thread.
                notifyService.sendMessage(NoticeTopic.WORKER_STARTED, "");

                isStarting = false;
                log.trace("Request Resume Worker started {}",
                        processesRunning ? "workers" : "processes and workers");
            } catch (ProcessManagerException | InterruptedException e) {
                // A failed start is reported to clients as stopped, and the exception is rethrown
                // unchanged to the caller.
                notifyService.sendMessage(NoticeTopic.WORKER_STOPPED, "");
                isStarting = false;
                log.trace("Request Resume Worker fail: {}", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Управляемый останов обработки
     */
    @Override
    public void stopWorkers() throws ProcessManagerException {
        // Only the worker is suspended here; handlers are left to finish on their own, and
        // checkStartStop reports the end of the stop.
        synchronized (lock) {
            notifyService.sendMessage(NoticeTopic.WORKER_STOPPING, "");
            // The expected count is reset and isStopping is set together under stopReasonLock, so
            // the scheduler never sees one without the other.
            synchronized (stopReasonLock) {
                numProc.resetCount();
                isStopping = true;
            }
            try {
                // If this throws, the worker is taken as still running: clients get WORKER_STARTED
                // and isStopping is cleared before the exception is rethrown.
                processManagerService.suspendWorker();
                log.trace("Request Suspend Worker ok");

                //здесь только воркер останавливается, обработчики завершаются потом
                eventService.publishEventAsync(new MonitorStopEvent(this));
            } catch (ProcessManagerException e) {
                log.trace("Request Suspend Worker fail: {}", e.getMessage());
                notifyService.sendMessage(NoticeTopic.WORKER_STARTED, "");
                synchronized (stopReasonLock) {
                    isStopping = false;
                }
                throw e;
            }
        }
    }

    /**
     * Registered with the token service in setup; it stops processing after a token error. It
     * takes the same steps as stopWorkers but aborts the worker with the error text. Nothing is
     * done when no processes are running, so repeated token errors after a stop have no effect.
     */
    private void abortWorkersByDeltaToken(String errMsg) {
        synchronized (lock) {
            if (!processManagerService.isProcessesRunning()) {
                //если уже обработчики остановлены, то и остановить воркер не нужно
                return;
            }

            notifyService.sendMessage(NoticeTopic.WORKER_STOPPING, "");
            synchronized (stopReasonLock) {
                numProc.resetCount();
                isStopping = true;
            }
            processManagerService.abortWorkerByDeltaToken(errMsg);
        }
    }
    /**
     * Запуск обработки
     *
     * @param numInOut - количество обработчиков ВХОД+ВЫХОД
     * @param numIn    - количество обработчиков ВХОД
     * @param numOut   - количество обработчиков ВЫХОД
     */
    @Override
    public void startProcessesAndWorkers(int numInOut, int numIn, int numOut) throws ProcessManagerException {
        // Test mode and its limits are re-read on every call; the defaults are 5, 25 and 10 s.
        // runProcessesInOut reuses the processTest value set by the latest call here.
        processTest = configService.getDeltaFoivConfigBooleanValue("process.test");
        if (processTest) {
            processTestMin = configService.getDeltaFoivConfigIntValue("process.test.min", 5);
            processTestMax = configService.getDeltaFoivConfigIntValue("process.test.max", 25);
            processTestBase = configService.getDeltaFoivConfigIntValue("process.test.base", 10);
        }

        // Kept outside the try so that the catch can close the action that was opened, using the
        // same id.
        Long id = null;
        try {
            // Errors are logged to the action log and rethrown to the caller.
            id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_SET);
            // start=true and activate=true: handlers are started at once, and tickets, the worker
            // start and the worker resume follow on a SetupThread after 5 s. The logged counts are
            // the ones the manager actually set, not the requested ones.
            ProcessCount processCount = startProcessingInOut(numInOut, numIn, numOut,
                    true, true);
            loggerService.logActionEnd(id, String.format("Установка количества процессов обработки: %d/%d/%d",
                    processCount.getCntInOut(), processCount.getCntIn(), processCount.getCntOut()),
                    ActionStates.EXECUTED);
        } catch (ProcessManagerException e) {
            log.error("ProcessControlService start process error: {}", e.getMessage());

            loggerService.logActionEnd(id, "Ошибка при установке количества процессов обработки: " + e.getMessage(),
                    ActionStates.ACTION_ERROR);
            throw e;
        }
    }

    /**
     * Вывод информации о процессах
     */
    @Override
    public String getProcessInfo() throws JsonProcessingException {
        // Builds a snapshot of configured limits, live handler counts and worker flags. Every
        // value is stored as a string, so the JSON is a flat object such as
        // {"procRun":"3","workerRun":"true"}. The configured values come first, then the live
        // state from the manager.
        int processDefConf = configService.getProcessInOutDef();
        int processInDefConf = configService.getProcessInDef();
        int processOutDefConf = configService.getProcessOutDef();
        int processMaxConf = configService.getProcessMax();
        // The minimum reported to clients is fixed at 1 and does not come from the config.
        int processMin = 1;
        int processMax = configService.getProcessMaxLimit();
        int processActiveNum = processManagerService.getProcessInOutActiveNum();
        int processInActiveNum = processManagerService.getProcessInActiveNum();
        int processOutActiveNum = processManagerService.getProcessOutActiveNum();
        boolean workerRunning = processManagerService.isWorkerRunning();
        boolean workerSuspend = processManagerService.isWorkerSuspended();
        boolean workerActive = processManagerService.isWorkerActive();

        // The map receives 15 entries, one per key below.
        Map<String, String> values = new HashMap<>(16);
        values.put("procDef", Integer.toString(processDefConf));
        values.put("procInDef", Integer.toString(processInDefConf));
        values.put("procOutDef", Integer.toString(processOutDefConf));
        values.put("procDefMax", Integer.toString(processMaxConf));
        values.put("procMin", Integer.toString(processMin));
        values.put("procMax", Integer.toString(processMax));
        values.put("procRun", Integer.toString(processActiveNum));
        values.put("procInRun", Integer.toString(processInActiveNum));
        values.put("procOutRun", Integer.toString(processOutActiveNum));
        values.put("workerRun", Boolean.toString(workerRunning));
        values.put("workerSuspend", Boolean.toString(workerSuspend));
        values.put("workerActive", Boolean.toString(workerActive));
        // Number of entries in the manager's processing-worker collection at the moment it is
        // read.
        values.put("workerRunNum", Integer.toString(processManagerService.getProcessingWorker().size()));
        // These two flags come from this service, not from the process manager, and may change
        // right after they are read.
        values.put("isStarting", Boolean.toString(isStarting));
        values.put("isStopping", Boolean.toString(isStopping));

        return MapperUtil.getJsonMapper().writeValueAsString(values);
    }

    /**
     * Запуск/остановка запускаемых процессов обработки с указанием их количества
     *
     * @param numInOut - требуемое количество запускаемых обработчиков в ДВУХ режимах - ВХОД+ВЫХОД,
     *                 если меньше 0, то количество из настроек по умолчанию
     * @param numIn    - требуемое количество запускаемых обработчиков ВХОД, если меньше 0, то количество из настроек по умолчанию
     * @param numOut   - требуемое количество запускаемых обработчиков ВЫХОД, если меньше 0, то количество из настроек по умолчанию
     * @param start    - флаг запуска с задержкой
     * @param activate - флаг последующего запуска Worker
     * @return установленное количество обработчиков
     */
    @Override
    public ProcessCount startProcessingInOut(int numInOut, int numIn, int numOut, boolean start,
                                             boolean activate) throws ProcessManagerException {
        // Under lock, so handler counts cannot be changed by runProcessesInOut or a stop while the
        // requested counts are applied.
        synchronized (lock) {
            // Counts before the change, kept only to log the difference from the new counts.
            ProcessCount activeCount = processManagerService.getProcessActiveCount();

            //заданное количество процессов
            int pnumInOut = numInOut < 0 ? configService.getProcessInOutDef() : numInOut;
            // A negative count means use the default; zero is passed on as zero. Example: (-1, 0,
            // 2) becomes (default in-out, 0, 2).
            int pnumIn = numIn < 0 ? configService.getProcessInDef() : numIn;
            int pnumOut = numOut < 0 ? configService.getProcessOutDef() : numOut;
            log.debug("startProcessing: {}-{}/{}/{}-{}/{}", activate, numInOut, numIn, numOut, start, activate);

            //запуск/останов процессов без задержки
            ProcessCount processCount;
            // The manager receives a factory method reference and calls it for each handler it has
            // to create, so the handler type is fixed by processTest at this point.
            if (!processTest) {
                processCount = processManagerService.runProcessesInOut(this::getProcess, pnumInOut, pnumIn, pnumOut);
            } else {
                // Limits are converted from seconds to milliseconds strings before the factory
                // runs. Example: min 5, max 25 and base 10 give "5000", "25000" and "10000".
                parProcessTest = Map.of(
                        "mindel", Integer.toString(processTestMin * 1000),
                        "maxdel", Integer.toString(processTestMax * 1000),
                        "basedel", Integer.toString(processTestBase * 1000)
                );
                processCount = processManagerService.runProcessesInOut(this::getTestProcess, pnumInOut, pnumIn, pnumOut);
            }

            // With start set, the actual worker start is deferred to a new thread. setupThread is
            // volatile, so the wait loop in startWorkers sees this new thread.
            if (start) {
                //формирование тикетов и запуск воркера с задержкой 5 sec
                setupThread = new SetupThread(5, activate, pnumInOut, pnumIn, pnumOut);
                setupThread.start();
            } else {
                // Without a delayed start, the resize is logged at once as a finished action, as
                // WARNING when the resulting total is zero and as EXECUTED otherwise.
                Long id = null;
                id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_SET);
                loggerService.logActionEnd(id, String.format("Увеличение количества процессов обработки " +
                                "до %s (%s)", processCount.getCountStr(), processCount.getDeltaCountStr(activeCount)),
                        processCount.getCount() == 0 ? ActionStates.WARNING : ActionStates.EXECUTED);
            }

            // numProc takes the counts the manager reports after applying the request;
            // checkStartStop compares it to checkProc to decide whether to poll.
            synchronized (stopReasonLock) {
                numProc.setCount(processCount);
            }
            return processCount;
        }
    }

    /**
     * Установка исполняемых процессов сразу
     *
     * @param numInOut - требуемое количество запускаемых обработчиков в ДВУХ режимах - ВХОД+ВЫХОД,
     *                 если не больше 0 и нет активных обработчиков, то количество из настроек по умолчанию
     * @param numIn    - требуемое количество запускаемых обработчиков ВХОД, если не больше 0 и нет активных обработчиков, то количество из настроек по умолчанию
     * @param numOut   - требуемое количество запускаемых обработчиков ВЫХОД, если не больше 0 и нет активных обработчиков, то количество из настроек по умолчанию
     * @return установленное количество обработчиков
     * @throws ProcessManagerException при ошибках запуска или останова
     */
    @Override
    public ProcessCount runProcessesInOut(final int numInOut, final int numIn, final int numOut)
            throws ProcessManagerException {
        // Resizes immediately without a delayed worker start and without touching the worker.
        synchronized (lock) {
            ProcessCount activeCount = processManagerService.getProcessActiveCount();

            //заданное количество процессов
            boolean noDef = activeCount.getCount() > 0;
            // Defaults replace non-positive counts only when no handler is active. Example: with
            // 2/0/0 active, a request (0, 1, 0) is passed as 0/1/0; with nothing active, the same
            // request becomes (default in-out, 1, default out).
            int pnumInOut = numInOut <= 0 && !noDef ? configService.getProcessInOutDef() : numInOut;
            int pnumIn = numIn <= 0 && !noDef ? configService.getProcessInDef() : numIn;
            int pnumOut = numOut <= 0 && !noDef ? configService.getProcessOutDef() : numOut;
            log.debug("runProcessingInOut: {}/{}/{} (act:{})", numInOut, numIn, numOut, activeCount.getCountStr());

            //запуск/останов процессов без задержки
            ProcessCount processCount;
            // Uses the test mode from the latest startProcessesAndWorkers call; if that method has
            // never run, processTest still has its initial value false.
            if (!processTest) {
                processCount = processManagerService.runProcessesInOut(this::getProcess, pnumInOut, pnumIn, pnumOut);
            } else {
                parProcessTest = Map.of(
                        "mindel", Integer.toString(processTestMin * 1000),
                        "maxdel", Integer.toString(processTestMax * 1000),
                        "basedel", Integer.toString(processTestBase * 1000)
                );
                processCount = processManagerService.runProcessesInOut(this::getTestProcess, pnumInOut, pnumIn, pnumOut);
            }

            // Every resize is logged with the new counts and the difference from the counts before
            // it, as WARNING when the total becomes zero.
            Long id = null;
            id = loggerService.logActionBegin(PluginActions.FOIV_PROCESS_SET);
            loggerService.logActionEnd(id, String.format("Изменение количества процессов обработки " +
                            "до %s (%s)", processCount.getCountStr(), processCount.getDeltaCountStr(activeCount)),
                    processCount.getCount() == 0 ? ActionStates.WARNING : ActionStates.EXECUTED);

            // Keeps the expected counts in step with the resize so that checkStartStop reports the
            // change.
            synchronized (stopReasonLock) {
                numProc.setCount(processCount);
            }
            return processCount;
        }
    }

    /**
     * Factory for real handlers: each call builds a new ProcessHandler that shares this service's
     * profile and stream-processing services.
     */
    private ProcessBase getProcess() {
        return new ProcessHandler(0, multiProfileParService, streamProcessService);
    }

    /**
     * Factory for test handlers: it passes the current parProcessTest and reads the
     * "process.test.fail" setting again for each handler created.
     */
    private ProcessBase getTestProcess() {
        return new ProcessExample(parProcessTest, multiProfileParService,
                configService.getDeltaFoivConfigStringValue("process.test.fail", ""));
    }

    /**
     * Останов исполняемых процессов
     *
     * @throws ProcessManagerException при ошибках запуска или останова
     */
    @Override
    public void stopProcessingAll() throws ProcessManagerException {
        // Delegates with a zero timeout in seconds; what zero means for the wait is decided by the
        // manager.
        processManagerService.stopAndWaitTermination(0, TimeUnit.SECONDS);
    }

    /**
     * Ожидание завершения всех запущенных процессов обработки
     *
     * @param timeout - время ожидания
     * @param unit    - размерность времени ожидания
     * @param logger  - флаг журнального сообщения в случае успешного завершения всех запущенных процессов обработки
     * @return true - все запущенные процессы обработки завершены, false - по истечению таймаута процессы обработки все еще выполняются
     */
    @Override
    public boolean waitProcessingTermination(long timeout, TimeUnit unit, boolean logger) {
        // The result and the logging flag pass straight through to and from the manager.
        return processManagerService.waitTermination(timeout, unit, logger);
    }

    @Override
    public boolean stopWorkerOnShutdown() {
        // Note the inverted result: false when the worker stopped and true when the manager threw
        // a ProcessManagerException.
        try {
            processManagerService.stopWorker();
            return false;
        } catch (ProcessManagerException e) {
            return true;
        }
    }

    /**
     * Запуск обработки для всех актуальных банков и запуск воркера
     */
    @Override
    public void setupTicketAndStartWorker() throws ProcessManagerException {
        //проверка режимов работы
        processManagerService.checkStartWorker();

        // Each current bank gets its processing started with its own profile. A profile error for
        // one bank is logged and that bank is skipped, so the others still start. A failure in
        // checkStartWorker above throws before any bank is touched.
        multiProfileService.getBankIds(false).forEach(bankId -> {
            try {
                processManagerService.startBankProcessing(bankId,
                        multiProfileService.getProfileByIds(bankId, false));
            } catch (MultiProfileException e) {
                log.error("setupTicketAndStartWorker generateTicket error for '{}: {}",
                        bankId.getStrId(), e.getMessage());
            }
        });
        // The worker is started even when some or all banks failed above. The caller (SetupThread)
        // resumes it afterwards when asked to.
        processManagerService.startWorker();
    }

    /**
     * Applies an ITV enable or disable to the live tickets of a bank and optionally to the stored
     * configuration. The live step happens only when the manager handles the bank; the stored step
     * only when save is set.
     */
    @Override
    public Collection<String> applyAndUpdateItvConfig(final String strId, Set<String> updatedItvs,
                                                      boolean enable, boolean save) throws BankIdCheckException,
            ProcessManagerException, WorkTicketException {

        // The action opened here is closed in both branches below with a message that depends on
        // save.
        Long id = loggerService.logActionBegin(PluginActions.FOIV_CONFIG_UPDATE);

        //1. включение/отключение обработки заданных ИТВ
        boolean processed = processManagerService.isBankProcessed(strId);
        // Runtime tickets are changed only when the manager handles the bank; otherwise only the
        // stored configuration can change.
        if (processed) {
            loggerService.logEvent(id, String.format(enable ? ENABLE_FOIV : DISABLE_FOIV,
                    String.join(",", updatedItvs)), EVENT_SRC, EventStates.EXECUTED);

            // ITV ids are mapped to enum values and both directions of each are toggled only when
            // their state differs. Enabling an ITV that is already on is therefore a no-op for
            // that direction.
            Set<FoivItv> repeat = FoivItv.getItvSetByItvId(updatedItvs);
            for (FoivItv itv : repeat) {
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

        //сохранение в БД, в репозитории
        if (!save) {
            loggerService.logActionEnd(id, CONFIG_NOT_SAVED, ActionStates.WARNING);
            // When not saving, the result is the live enabled list from the manager, or an empty
            // set when the bank is not processed.
            return processed ? processManagerService.getEnabledItvs(strId) : Collections.emptySet();
        } else {
            // The integer bank id is derived from strId here and can throw BankIdCheckException.
            // The collection returned by the config service is sorted alphabetically, for example
            // [C, A] becomes [A, C], and is both logged and returned.
            int intId = BankIdUtil.intIdFromStrId(strId);
            List<String> enaItv = (enable ? processConfigService.enableItvList(intId, updatedItvs) :
                    processConfigService.disableItvList(intId, updatedItvs)).stream()
                    .sorted().collect(Collectors.toList());

            loggerService.logActionEnd(id, String.format(CONFIG_SAVED, strId, String.join(",", enaItv)),
                    ActionStates.EXECUTED);
            return enaItv;
        }
    }

    /**
     * Сохранение профиля в БД и привязка обработки
     *
     * @param profile  проверенный профиль
     * @param oldStrId старое значение идентификатора банка
     * @param blocked  признак блокировки филиала
     * @param reserve  признак резервирования
     * @return профиль в виде идентификаторов банка
     * @throws MultiProfileWarnException частный случай
     * @throws MultiProfileException     ошибка БД или создания профиля
     * @throws BankIdCheckException      ошибка корректности регистрационного номера или регномера филиала
     * @throws ProcessManagerException   ошибка работы диспетчера процессов
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public BankIds saveAndApplyProfile(Profile profile, String oldStrId, boolean blocked, boolean reserve)
            throws MultiProfileWarnException, MultiProfileException, BankIdCheckException, ProcessManagerException {
        // A null or blank oldStrId means a new profile; otherwise the profile is an update,
        // possibly with changed bank ids. The method runs in its own transaction that rolls back
        // on any exception.
        boolean isOld = oldStrId != null && !oldStrId.isBlank();

        //рег-номер и филиал всегда новые, нужно перед сохранением проверить их
        BankIds ids = new BankIds(profile, blocked);

        //проверка идентификаторов профиля
        multiProfileService.checkProfileIds(ids.getStrId(), oldStrId, reserve);

        //обновление резерва
        if (reserve) {
            // A reserve update is checked and saved directly; the processing locks and tickets are
            // not touched.
            log.info("saveAndApplyProfile reserve updated: {}", oldStrId);
            return multiProfileService.updateProfile(profile, oldStrId, blocked, reserve);
        }

        // Changing the ids of an existing profile is refused when data was processed under the old
        // branch, unless TEST_DATA_DELETE is on. The MultiProfileException from the check becomes
        // a MultiProfileWarnException that keeps its message.
        if (isOld && !ids.getStrId().equals(oldStrId)) {
            //если меняются идентификаторы банка, было ли что-то обработано для старых
            try {
                if (!configService.getDeltaFoivConfigBooleanValue(TEST_DATA_DELETE)) {
                    checkDataExists(oldStrId, BankIdUtil.intIdFromStrId(oldStrId));
                }
            } catch (MultiProfileException e) {
                log.warn("saveAndApplyProfile data exists: {}", oldStrId);
                throw new MultiProfileWarnException("profile", oldStrId,
                        "Регистрационный номер или номер филиала не может быть изменен: "
                                + e.getMessage());
            }
        }

        //проверка НОВЫХ отдельных данных
        multiProfileService.checkMultiProfile(ids, profile, oldStrId, reserve);

        //проверка перед остановом
        if (!blocked) {
            // The pre-stop check is made only for an unblocked profile; a blocked one goes on
            // without it.
            multiProfileService.checkProfileBeforeStop(profile);
        }

        //новый профиль
        if (!isOld) {
            // A new profile has no processing under an old id, so no bank lock is taken: it is
            // checked, saved, and started when unblocked. Any exception is logged and rethrown so
            // that the transaction rolls back.
            try {
                //проверка отложенной обработки
                if (!blocked && processManagerService.isDeferred(ids.getStrId())) {
                    processManagerService.checkDelay(ids.getStrId());
                }

                multiProfileService.checkUpdateProfile(profile, oldStrId, blocked, reserve);

                //все новое сохраняем
                multiProfileService.updateProfile(profile, oldStrId, blocked, reserve);
                log.info("saveAndApplyProfile updated: {}", ids.getStrId());

                //запуск обработчика только для не заблокированного профиля
                if (!blocked) {
                    processManagerService.startBankProcessing(ids, profile);
                    log.trace("saveAndApplyProfile started: {}", ids.getStrId());
                }

                // The update event is published asynchronously, with the current profile info
                // taken by getProfileInfo(null).
                eventService.publishEventAsync(new ProfileUpdateEvent("Update profile",
                        ids.getStrId(), multiProfileService.getProfileInfo(null)));
                return ids;
            } catch (Exception e) {
                log.warn("saveAndApplyProfile new '{}' fail: {}", ids.getStrId(), e.getMessage());
                throw e;
            }
        }

        //блокировка обработки филиала на время изменения профиля
        processManagerService.lockProcessing(oldStrId);
        // lockProcessing is called before the try, so the unlock in finally runs only once the
        // lock call has returned.
        log.trace("saveAndApplyProfile lock: {}", oldStrId);

        // Declared outside the try so that the catch can remove the deferred profile saved below.
        boolean isProcessed = false;
        try {
            //проверка отложенной обработки
            if (!blocked && processManagerService.isDeferred(ids.getStrId())) {
                // Deferred processing is checked under the new id, but only for an unblocked
                // profile.
                processManagerService.checkDelay(ids.getStrId());
            }

            //проверка отложенной обработки диспетчером
            processManagerService.checkDefer(oldStrId, true);

            // All remaining checks run before anything is stopped or stored, so a failure up to
            // here leaves processing as it was, apart from the lock released in finally.
            multiProfileService.checkUpdateProfile(profile, oldStrId, blocked, reserve);

            //проверка тикетов
            isProcessed = processManagerService.isTicketsProcessed(oldStrId);
            // When tickets of the bank are being processed, a deferred copy of the profile is
            // saved under the old id. It is removed later: below when processing has ended, or in
            // the catch on failure.
            if (isProcessed) {
                multiProfileService.saveDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile save deferred: {}", oldStrId);
            }

            // defer=true suspends the bank's processing with deferral. The result tells whether
            // tickets are still being processed after the suspend.
            boolean inWork = stopProcessingByStrId(oldStrId, true);

            //прерывание воркера для филиала, не дожидаясь окончания обработки
            if (processManagerService.isWorkerRunning() && inWork) {
                // When the bank is still in work, the worker is broken off for this bank only,
                // without waiting for its processing to end.
                processManagerService.breakWorkerForBank(oldStrId);
            }

            // On an id change, the configuration data is moved from the old integer id to the new
            // one before the profile itself is updated.
            if (isOld && !ids.getStrId().equals(oldStrId)) {
                //обновление идентификатора в конфигурационных данных
                try {
                    updateConfigData(oldStrId, BankIdUtil.intIdFromStrId(oldStrId), ids.getIntId());
                    log.trace("saveAndApplyProfile update ids config data: {}/{}", oldStrId, ids.getStrId());
                } catch (Exception e) {
                    log.error("saveAndApplyProfile update ids config data error: {}", e.getMessage());
                    throw e;
                }
            }

            //все новое сохраняем
            ids = multiProfileService.updateProfile(profile, oldStrId, blocked, reserve);

            //очистка отложенного профиля, если обработка уже не выполняется
            if (isProcessed && !inWork) {
                // The deferred copy stays while processing is still in work and is removed only
                // once processing has ended.
                multiProfileService.cleanDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile clean deferred: {}", oldStrId);
            }

            //запуск обработчика только у разблокированного
            if (!blocked) {
                // Processing restarts with the ids returned by updateProfile, not with the ids
                // built before the update.
                processManagerService.startBankProcessing(ids, profile);
            }
        } catch (Exception e) {
            //очистка отложенного профиля при ошибке
            if (isProcessed) {
                // On failure the deferred copy is removed and the exception rethrown, which rolls
                // back the transaction.
                multiProfileService.cleanDeferredProfile(oldStrId);
                log.trace("saveAndApplyProfile clean deferred: {}", oldStrId);
            }
            log.error("saveAndApplyProfile error: {}", e.getMessage());
            throw e;
        } finally {
            // Unlocks in every case, so the bank is never left locked after the method returns or
            // throws.
            processManagerService.unLockProcessing(oldStrId);
            log.trace("saveAndApplyProfile unlock: {}", oldStrId);
        }

        // The event carries the old id, while the log line below shows both ids.
        eventService.publishEventAsync(new ProfileUpdateEvent("Update profile",
                oldStrId, multiProfileService.getProfileInfo(null)));
        log.info("saveAndApplyProfile updated: {} (old {}) ", ids.getStrId(), oldStrId);
        return ids;
    }

    /**
     * Deletes a profile with deferral: it suspends and breaks processing, removes the profile,
     * cleans up the deferred copy and removes the bank's enabled ITV ids. Unlike
     * stopAndDeleteProfile it makes no data check and has no transaction annotation.
     */
    public BankIds stopAndDeleteProfile_old(String strId, boolean reserve) throws MultiProfileWarnException,
            MultiProfileException, BankIdCheckException, ProcessManagerException {

        multiProfileService.checkProfileIds(strId, strId, reserve);

        // When "mprofile.error" is set, a warn exception is thrown before the bank is locked.
        if (configService.getDeltaFoivConfigBooleanValue("mprofile.error")) {
            throw new MultiProfileWarnException("profile", strId,
                    "Тестовое сообщение об ошибке для филиала: " + strId);
        }

        //блокировка обработки филиала на время удаления профиля
        processManagerService.lockProcessing(strId);
        log.trace("stopAndDeleteProfile lock: {}", strId);

        boolean isProcessed = false;
        BankIds ids;
        try {
            //проверка отложенной обработки диспетчером
            processManagerService.checkDefer(strId, true);

            //проверка тикетов
            isProcessed = processManagerService.isTicketsProcessed(strId);
            if (isProcessed) {
                multiProfileService.saveDeferredProfile(strId);
                log.trace("stopAndDeleteProfile save deferred: {}", strId);
            }

            // The in-work result decides both whether the worker is broken off for the bank and
            // whether the deferred copy is removed.
            boolean inWork = stopProcessingByStrId(strId, true);

            //прерывание воркера для филиала, не дожидаясь окончания обработки
            if (processManagerService.isWorkerRunning() && inWork) {
                processManagerService.breakWorkerForBank(strId);
            }

            ids = multiProfileService.deleteProfile(strId, reserve);

            //очистка отложенного профиля, если обработка уже не выполняется
            if (isProcessed && !inWork) {
                multiProfileService.cleanDeferredProfile(strId);
                log.trace("stopAndDeleteProfile clean deferred: {}", strId);
            }

            //удаление идентификаторов ИТВ
            try {
                // A failure here is only logged, so the profile stays deleted even when its
                // enabled ITV ids remain.
                processConfigService.deleteEnabledItvId(ids.getIntId());
                log.trace("stopAndDeleteProfile delete enabled itvs: {}", strId);
            } catch (Exception e) {
                log.error("stopAndDeleteProfile delete enabled itvs error: {}", e.getMessage());
            }
        } catch (Exception e) {
            // The deferred copy is removed on failure; the exception is rethrown after logging.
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
    public BankIds stopAndDeleteProfile(String strId, boolean reserve)
            throws MultiProfileWarnException, MultiProfileException, BankIdCheckException, ProcessManagerException {
        // Ids are checked first; a reserve profile is then deleted directly without any processing
        // steps.
        multiProfileService.checkProfileIds(strId, strId, reserve);
        if (reserve) {
            log.info("stopAndDeleteProfile reserve deleted: {}", strId);
            return multiProfileService.deleteProfile(strId, reserve);
        }

        // Computed once and used for the data check, the data deletion and the config deletion.
        int intId = BankIdUtil.intIdFromStrId(strId);
        try {
            // The data check runs before the lock and again after it, so a failing case is refused
            // early without locking.
            if (!configService.getDeltaFoivConfigBooleanValue(TEST_DATA_DELETE)) {
                //при наличии обработанных данных профиль не удаляется
                checkDataExists(strId, intId);
            }
        } catch (MultiProfileException e) {
            log.warn("stopAndDeleteProfile data exists: {}", strId);
            throw new MultiProfileWarnException("profile", strId,
                    "Профиль филиала не может быть удален: " + e.getMessage());
        }

        //блокировка обработки филиала на время удаления профиля
        log.trace("stopAndDeleteProfile lock: {}", strId);
        // The lock is traced before it is taken; the unlock in finally matches it.
        processManagerService.lockProcessing(strId);

        boolean isProcessed = false;
        //это и результат и флаг, null - не удалено
        BankIds ids = null;
        try {
            //проверка тикетов
            isProcessed = processManagerService.isTicketsProcessed(strId);
            // A bank with tickets in processing gets one extra chance: a 3 s sleep, taken while
            // the bank is locked, then a second check. If it is still processing, the delete is
            // refused with a warn exception and nothing is removed.
            if (isProcessed) {
                //повторная проверка после паузы
                Thread.sleep(3000);
                isProcessed = processManagerService.isTicketsProcessed(strId);
            }
            if (isProcessed) {
                log.warn("stopAndDeleteProfile bank processed: {}", strId);
                throw new MultiProfileWarnException("profile", strId, "Профиль филиала не может быть удален: " +
                        "выполняется обработка пакетов филиала");
            }

            // Repeated under the lock, so data processed between the first check and the lock also
            // blocks the delete.
            try {
                if (!configService.getDeltaFoivConfigBooleanValue(TEST_DATA_DELETE)) {
                    //при наличии обработанных данных профиль не удаляется
                    checkDataExists(strId, intId);
                }
            } catch (MultiProfileException e) {
                log.warn("stopAndDeleteProfile data exists: {}", strId);
                throw new MultiProfileWarnException("profile", strId, "Профиль филиала не может быть удален: "
                        + e.getMessage());
            }

            // Processing is suspended without deferral; the in-work result is not used here.
            stopProcessingByStrId(strId, false);

            try {
                // Configuration data is removed before processed data. Either failure surfaces as
                // a MultiProfileException and then as the outer MultiProfileException, so the
                // transaction rolls back.
                deleteConfigData(strId, intId);
                log.trace("stopAndDeleteProfile delete config data: {}", strId);
                deleteData(strId, intId);
                log.trace("stopAndDeleteProfile delete data: {}", strId);
            } catch (Exception e) {
                log.error("stopAndDeleteProfile delete data error: {}", e.getMessage());
                throw e;
            }

            // ids stays null unless this call returns, which matches the comment on its
            // declaration.
            ids = multiProfileService.deleteProfile(strId, reserve);

        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt is turned into a
            // MultiProfileException.
            log.error("stopAndDeleteProfile interrupted", e);
            Thread.currentThread().interrupt();
            throw new MultiProfileException(e.getMessage());
        } catch (MultiProfileWarnException e) {
            // Warn exceptions pass through unchanged, so callers can tell a refused delete from a
            // failed one.
            throw e;
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and wrapped, so the caller sees a
            // MultiProfileException and the transaction rolls back.
            log.error("stopAndDeleteProfile error: {}", e.getMessage(), e);
            //всегда отменить удаление
            throw new MultiProfileException(e.getMessage());
        } finally {
            // Runs on every path after the lock was taken, including the refused and interrupted
            // ones.
            processManagerService.unLockProcessing(strId);
            log.trace("stopAndDeleteProfile unlock: {}", strId);
        }

        log.info("stopAndDeleteProfile deleted: {}", strId);
        return ids;
    }

    /**
     * Throws when the data service reports processed data for the branch integer id. Callers turn
     * this into a MultiProfileWarnException with their own prefix.
     */
    private void checkDataExists(String strId, int intId) throws MultiProfileException {
        if (dataService.hasDataForBranch(intId)) {
            throw new MultiProfileException(String.format("Для филиала '%s' имеются обработанные данные",
                    strId));
        }
    }

    /**
     * Any exception from the data service is wrapped into a MultiProfileException that names the
     * bank string id and keeps the original message. deleteConfigData and updateConfigData below
     * do the same.
     */
    private void deleteData(String strId, int intId) throws MultiProfileException {
        try {
            dataService.deleteDataForBranch(intId);
        } catch (Exception e) {
            throw new MultiProfileException(String.format("Ошибка удаления данных филиала '%s': %s",
                    strId, e.getMessage()));
        }
    }

    private void deleteConfigData(String strId, int intId) throws MultiProfileException {
        try {
            dataService.deleteConfigDataForBranch(intId);
        } catch (Exception e) {
            throw new MultiProfileException(String.format("Ошибка удаления конфигурационных данных " +
                    "филиала '%s': %s", strId, e.getMessage()));
        }
    }

    /**
     * Moves the branch configuration data from intId to newIntId. strId is used only in the error
     * message.
     */
    private void updateConfigData(String strId, int intId, int newIntId) throws MultiProfileException {
        try {
            dataService.updateConfigDataForBranch(intId, newIntId);
        } catch (Exception e) {
            throw new MultiProfileException(String.format("Ошибка обновления идентификатора " +
                    "конфигурационных данных филиала '%s': %s", strId, e.getMessage()));
        }
    }

    /**
     * The result tells whether the bank's tickets are still being processed after the suspend;
     * profile save and the older delete use it as their in-work flag.
     */
    @Override
    //возвращает результирующий признак работы обработчика для данных
    public boolean stopProcessingByStrId(String strId, boolean defer) throws MultiProfileException,
            MultiProfileWarnException {
        // With defer set, the manager's deferral check runs first and may throw before anything is
        // suspended.
        if (defer) {
            processManagerService.checkDefer(strId, true);
        }

        // Only a bank the manager is currently processing is suspended; for any other bank the
        // method just reports the ticket state.
        if (processManagerService.isBankProcessed(strId)) {
            processManagerService.suspendProcessing(strId, defer);
            log.trace("stopProcessingByStrId suspend: {}-{}", strId, defer);
        }
        return processManagerService.isTicketsProcessed(strId);
    }

    @Override
    public void waitSuspending(String strId, int waitsec) {
    }

    @Override
    public void resumeProcessing(String strId) {
    }

    @Override
    public List<BankActiveItvDto> getBanksActiveItvDtos() {
        // One DTO per current bank, combining the stored enabled ITV ids with the manager's
        // suspended ids. A bank whose DTO cannot be built is logged and left out, so the list can
        // be shorter than the bank list.
        List<BankActiveItvDto> bankActiveItvDtos = new ArrayList<>();
        //всегда актуальные
        Collection<BankIds> commonBankIds = multiProfileService.getBankIds(false);
        for (BankIds bankIds : commonBankIds) {
            BankActiveItvDto bankActiveItvDto;
            try {
                bankActiveItvDto = multiProfileService.getBankActiveItvDto(bankIds,
                        processConfigService.getEnabledItvId(bankIds.getIntId()),

                        processManagerService.getSuspendedTids(bankIds.getStrId()));
                bankActiveItvDtos.add(bankActiveItvDto);
            } catch (MultiProfileException e) {
                log.error("getBanksActiveItvDtos for '{}' fail: {}", bankIds.getStrId(), e.getMessage());
            }
        }
        return bankActiveItvDtos;
    }

    @Override
    public MonitorStatus getMonitorStatus() {
        // The stopping flag comes from this service's isStopping and overrides whatever value the
        // manager put in the status.
        MonitorStatus monitorStatus = processManagerService.getMonitorStatus();
        monitorStatus.setStopping(isStopping);
        return monitorStatus;
    }

    @Override
    public MonitorStatusV2 getMonitorStatusV2() {
        MonitorStatusV2 monitorStatus = processManagerService.getMonitorStatusV2();
        monitorStatus.setStopping(isStopping);
        return monitorStatus;
    }

    @Override
    public MonitorStartStatus startMonitorAPI(int processes) {
        // Zero selects the default in-out count; a negative count is not replaced and is rejected
        // by the range check below.
        int procNum = processes == 0 ? configService.getProcessInOutDef() : processes;

        //проверка прав для ldap
        if (configService.isModeLdap()) {
            // In LDAP mode only root or admin users may start. An exception while reading the user
            // gives GENERIC_ERROR with the exception message.
            try {
                UserInfo userInfo = userService.getUser();
                if (!userInfo.isRoot() && !userInfo.isAdmin()) {
                    return getStartError(MonitorStartError.ROLE_ERROR, procNum);
                }
            } catch (RuntimeException e) {
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), procNum);
            }
        }

        //проверка количества процессов
        if (procNum < 0 || procNum > configService.getProcessMax()) {
            // Allowed range is 0 to the configured maximum. Example: with max 8 a request for 10
            // gives code 2 and a message filled with 10 and 8.
            return getStartError(MonitorStartError.PROCESS_ERROR, procNum);
        }

        MonitorStatus monitorStatus;
        //ждем любых запросов управления обработкой, в том числе и запуска
        synchronized (stateWorkerLock) {
            // Both state checks and the start run under stateWorkerLock, so a second API start
            // cannot pass the running check while the first is still starting.
            if (processManagerService.isWorkerRunning()) {
                return getStartError(MonitorStartError.STATUS_ERROR, procNum);
            }

            //после останова мониторинга
            if (isStopping) {
                return getStartError(MonitorStartError.STOPPING_ERROR, procNum);
            }

            try {
                // All requested handlers are in-out. startWorkers may block here for the 5 s setup
                // delay and its polling before it returns.
                startWorkers(ProcessCount.make(procNum, 0, 0));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), procNum);
            } catch (ProcessManagerException e) {
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), procNum);
            }
            // Status is read while still under the lock, right after the start.
            monitorStatus = processManagerService.getMonitorStatus();
        }

        return MonitorStartStatus.builder()
                .started(monitorStatus.isStarted())
                .runProcesses(monitorStatus.getRunProcesses())
                .build();
    }

    @Override
    public MonitorStartStatusV2 startMonitorAPIV2(int proc_inout, int proc_in, int proc_out) {
        // Unlike the first API version, a negative count, not zero, selects the default for each
        // direction. Example: (-1, 2, 0) becomes (default in-out, 2, 0).
        ProcessCount processCount = ProcessCount.make(
                proc_inout < 0 ? configService.getProcessInOutDef() : proc_inout,
                proc_in < 0 ? configService.getProcessInDef() : proc_in,
                proc_out < 0 ? configService.getProcessOutDef() : proc_out
        );

        //проверка прав для ldap
        if (configService.isModeLdap()) {
            // Same role check as the first API version, with errors built in the V2 format.
            try {
                UserInfo userInfo = userService.getUser();
                if (!userInfo.isRoot() && !userInfo.isAdmin()) {
                    return getStartError(MonitorStartError.ROLE_ERROR, processCount);
                }
            } catch (RuntimeException e) {
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), processCount);
            }
        }

        //проверка количества процессов
        if (!processCount.isMinValid() || processCount.getCount() > configService.getProcessMax()) {
            // Rejected when ProcessCount reports its minimum as invalid or when the total exceeds
            // the configured maximum; the message shows the counts as ProcessCount's count string.
            return getStartError(MonitorStartError.PROCESS_ERROR, processCount);
        }

        MonitorStatusV2 monitorStatus;
        //ждем любых запросов управления обработкой, в том числе и запуска
        synchronized (stateWorkerLock) {
            // A running worker or a pending stop refuses the request with code 3 or 4.
            if (processManagerService.isWorkerRunning()) {
                return getStartError(MonitorStartError.STATUS_ERROR, processCount);
            }

            //после останова мониторинга
            if (isStopping) {
                return getStartError(MonitorStartError.STOPPING_ERROR, processCount);
            }

            try {
                // The whole three-way count is passed on; startWorkers chooses a full start or a
                // plain resume.
                startWorkers(processCount);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), processCount);
            } catch (ProcessManagerException e) {
                return getStartError(MonitorStartError.GENERIC_ERROR, e.getMessage(), processCount);
            }
            monitorStatus = processManagerService.getMonitorStatusV2();
        }

        // A successful start result carries no error code and reports the per-direction counts the
        // manager sees just after the start.
        return MonitorStartStatusV2.builder()
                .started(monitorStatus.isStarted())
                .runProcesses(monitorStatus.getRunProcesses())
                .runProcInout(monitorStatus.getRunProcInout())
                .runProcIn(monitorStatus.getRunProcIn())
                .runProcOut(monitorStatus.getRunProcOut())
                .build();
    }

    @Override
    public MonitorStopStatus stopMonitorAPI() {
        //проверка прав для ldap
        if (configService.isModeLdap()) {
            // Stopping has the same role requirement as starting in LDAP mode.
            try {
                UserInfo userInfo = userService.getUser();
                if (!userInfo.isRoot() && !userInfo.isAdmin()) {
                    return getStopError(MonitorStopError.ROLE_ERROR);
                }
            } catch (RuntimeException e) {
                return getStopError(MonitorStopError.GENERIC_ERROR, e.getMessage());
            }
        }

        MonitorStatus monitorStatus;
        //ждем любых запросов управления обработкой, в том числе и останова
        synchronized (stateWorkerLock) {
            // Refused when the worker is already suspended (code 2) or a stop is still in progress
            // (code 3).
            if (processManagerService.isWorkerSuspended()) {
                return getStopError(MonitorStopError.STATUS_ERROR);
            }

            if (isStopping) {
                return getStopError(MonitorStopError.STOPPING_ERROR);
            }

            try {
                // stopWorkers returns once the worker is suspended; handlers finish later, so the
                // returned status may still show running processes.
                stopWorkers();
            } catch (ProcessManagerException e) {
                return getStopError(MonitorStopError.GENERIC_ERROR, e.getMessage());
            }
            monitorStatus = processManagerService.getMonitorStatus();
        }

        return MonitorStopStatus.builder()
                .started(monitorStatus.isStarted())
                .runProcesses(monitorStatus.getRunProcesses())
                .build();
    }

    @Override
    public MonitorStopStatusV2 stopMonitorAPIV2() {
        //проверка прав для ldap
        if (configService.isModeLdap()) {
            // Same role check as stopMonitorAPI, with errors built in the V2 format.
            try {
                UserInfo userInfo = userService.getUser();
                if (!userInfo.isRoot() && !userInfo.isAdmin()) {
                    return getStopErrorV2(MonitorStopError.ROLE_ERROR);
                }
            } catch (RuntimeException e) {
                return getStopErrorV2(MonitorStopError.GENERIC_ERROR, e.getMessage());
            }
        }

        MonitorStatusV2 monitorStatus;
        //ждем любых запросов управления обработкой, в том числе и останова
        synchronized (stateWorkerLock) {
            // Same refusal rules as stopMonitorAPI, giving codes 2 and 3.
            if (processManagerService.isWorkerSuspended()) {
                return getStopErrorV2(MonitorStopError.STATUS_ERROR);
            }

            if (isStopping) {
                return getStopErrorV2(MonitorStopError.STOPPING_ERROR);
            }

            try {
                // Uses the same stopWorkers path as the first API version; only the status shape
                // differs.
                stopWorkers();
            } catch (ProcessManagerException e) {
                return getStopErrorV2(MonitorStopError.GENERIC_ERROR, e.getMessage());
            }
            monitorStatus = processManagerService.getMonitorStatusV2();
        }

        return MonitorStopStatusV2.builder()
                .started(monitorStatus.isStarted())
                .runProcesses(monitorStatus.getRunProcesses())
                .runProcInout(monitorStatus.getRunProcInout())
                .runProcIn(monitorStatus.getRunProcIn())
                .runProcOut(monitorStatus.getRunProcOut())
                .build();
    }

    /**
     * Shortcut for an error without a caller message, so that the enum text is used.
     */
    private MonitorStartStatus getStartError(MonitorStartError error, int processes) {
        return getStartError(error, null, processes);
    }

    /**
     * A caller message wins; otherwise the enum text is used, and PROCESS_ERROR is formatted with
     * the requested count and the configured maximum. GENERIC_ERROR has no enum text, so without a
     * message its msg stays null. Every error result reports not started and zero processes.
     */
    private MonitorStartStatus getStartError(MonitorStartError error, String message, int processes) {
        String msg = message;

        if (msg == null) {
            switch (error) {
                case ROLE_ERROR:
                case STATUS_ERROR:
                case STOPPING_ERROR:
                    msg = error.getMsg();
                    break;
                case PROCESS_ERROR:
                    msg = String.format(error.getMsg(), processes, configService.getProcessMax());
                    break;
            }
        }
        return new MonitorStartStatus(error.getCode(), msg, false, 0);
    }

    /**
     * V2 shortcut for an error without a caller message.
     */
    private MonitorStartStatusV2 getStartError(MonitorStartError error, ProcessCount processCount) {
        return getStartError(error, null, processCount);
    }

    /**
     * Same message rules as the int version, but PROCESS_ERROR shows the count string of all three
     * directions, and the result carries zero counts for each direction.
     */
    private MonitorStartStatusV2 getStartError(MonitorStartError error, String message, ProcessCount processCount) {
        String msg = message;

        if (msg == null) {
            switch (error) {
                case ROLE_ERROR:
                case STATUS_ERROR:
                case STOPPING_ERROR:
                    msg = error.getMsg();
                    break;
                case PROCESS_ERROR:
                    msg = String.format(error.getMsg(), processCount.getCountStr(), configService.getProcessMax());
                    break;
            }
        }
        return new MonitorStartStatusV2(error.getCode(), msg, false, ProcessCount.make(0, 0, 0));
    }

    /**
     * Shortcut for a stop error without a caller message.
     */
    private MonitorStopStatus getStopError(MonitorStopError error) {
        return getStopError(error, null);
    }

    /**
     * Stop errors have no formatted case; GENERIC_ERROR without a message leaves msg null. The
     * result is always marked not started with zero processes.
     */
    private MonitorStopStatus getStopError(MonitorStopError error, String message) {
        String msg = message;

        if (msg == null) {
            switch (error) {
                case ROLE_ERROR:
                case STATUS_ERROR:
                case STOPPING_ERROR:
                    msg = error.getMsg();
                    break;
            }
        }
        return new MonitorStopStatus(error.getCode(), msg, false, 0);
    }

    /**
     * V2 shortcut for a stop error without a caller message.
     */
    private MonitorStopStatusV2 getStopErrorV2(MonitorStopError error) {
        return getStopErrorV2(error, null);
    }

    /**
     * Same message rules as getStopError, returning zero counts for each direction.
     */
    private MonitorStopStatusV2 getStopErrorV2(MonitorStopError error, String message) {
        String msg = message;

        if (msg == null) {
            switch (error) {
                case ROLE_ERROR:
                case STATUS_ERROR:
                case STOPPING_ERROR:
                    msg = error.getMsg();
                    break;
            }
        }
        return new MonitorStopStatusV2(error.getCode(), msg, false, ProcessCount.make(0, 0, 0));
    }

    /**
     * One-shot thread created by startProcessingInOut; it waits, builds tickets, starts the
     * worker, publishes the start event and resumes the worker when asked to. startWorkers waits
     * on it through the setupThread field.
     */
    class SetupThread extends Thread {
        int msec;
        boolean activate;
        int procInOut;
        int procIn;
        int procOut;

        SetupThread(int sec, boolean activate, int procInOut, int procIn, int procOut) {
            // The delay is passed in seconds and stored in milliseconds: 5 becomes 5000.
            this.msec = sec * 1000;
            this.activate = activate;
            this.procInOut = procInOut;
            this.procIn = procIn;
            this.procOut = procOut;
        }

        @Override
        public void run() {
            try {
                // An interrupt during the sleep skips the whole setup and restores the flag. The
                // startWorkers loop then sees a dead thread and a suspended worker, and throws.
                Thread.sleep(msec);
                setupTicketAndStartWorker();
                // The event is published synchronously after tickets and the worker are set up and
                // before the resume, the same order as the resume path in startWorkers; the event
                // source is this thread.
                eventService.publishEventSync(new MonitorStartEvent(this, procInOut, procIn, procOut));
                if (activate) {
                    processManagerService.resumeWorker();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } catch (ProcessManagerException e) {
                // A setup error is only logged here. A waiting startWorkers finds the worker still
                // suspended and reports the failure to its caller.
                log.error("setupTicketAndStartWorker error: {}", e.getMessage());
            }
        }
    }

    /**
     * Codes 1 to 4 name the start refusals the API returns; GENERIC_ERROR has code -1 and no text,
     * so its message always comes from an exception. PROCESS_ERROR has two placeholders, filled
     * with the requested count and the maximum.
     */
    enum MonitorStartError {
        ROLE_ERROR(1,
                "Запуск монитора может выполнять пользователь с ролью суперпользователя или администратора"),
        PROCESS_ERROR(2,
                "Заданное количество процессов (%s) некорректно или больше установленного максимального значения (%s)"),
        STATUS_ERROR(3,
                "Монитор уже запущен"),
        STOPPING_ERROR(4,
                "Монитор не может быть запущен, выполняется его останов"),
        GENERIC_ERROR(-1, null);

        private final int code;
        private final String msg;

        MonitorStartError(int code, final String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    /**
     * Stop refusal codes 1 to 3, with GENERIC_ERROR as -1 and no text, as in the start enum.
     */
    enum MonitorStopError {
        ROLE_ERROR(1,
                "Останов монитора может выполнять пользователь с ролью суперпользователя или администратора"),
        STATUS_ERROR(2,
                "Монитор уже остановлен"),
        STOPPING_ERROR(3,
                "Останов монитора уже выполняется"),
        GENERIC_ERROR(-1, null);

        private final int code;
        private final String msg;

        MonitorStopError(int code, final String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
