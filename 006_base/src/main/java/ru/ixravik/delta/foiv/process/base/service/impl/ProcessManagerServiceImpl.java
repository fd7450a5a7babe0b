/*
 * Manages a fixed pool of worker threads that exchange data for banks, one ITV and direction at a
 * time, and hands them work tickets through a shared queue. Threads are created in
 * runProcessesInOut and get commands over an RxJava PublishSubject. They pull tickets through
 * getTicketForProcessRun and hand them back through acceptTicket, which re-queues only tickets of
 * the bank's current generation. Per-bank state lives in maps keyed by strId: the current
 * generation, the enabled ticket ids, and the tickets in flight with the name of the thread
 * holding each. Tickets can be parked as disabled or as error-suspended, and a bank can be
 * suspended with deferred clean-up or restarted with delayed tickets.
 */
package ru.ixravik.delta.foiv.process.base.service.impl;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.dto.SuspendedTid;
import ru.ixravik.delta.foiv.common.events.MonitorStartEvent;
import ru.ixravik.delta.foiv.common.events.MonitorStopEvent;
import ru.ixravik.delta.foiv.common.events.ProcessCommandEvent;
import ru.ixravik.delta.foiv.common.model.logger.ActionStates;
import ru.ixravik.delta.foiv.common.model.logger.Event;
import ru.ixravik.delta.foiv.common.model.logger.EventStates;
import ru.ixravik.delta.foiv.common.model.logger.PluginActions;
import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.EventService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.MailUtil;
import ru.ixravik.delta.foiv.common.utility.TicketUtil;
import ru.ixravik.delta.foiv.common.utility.TimeUnitUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStat;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatus;
import ru.ixravik.delta.foiv.process.base.dto.MonitorStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.dto.ProcessRunInfo;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatus;
import ru.ixravik.delta.foiv.process.base.dto.ProcessStatusV2;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfig;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfigActiveItv;
import ru.ixravik.delta.foiv.process.base.dto.ProcessingConfigV2;
import ru.ixravik.delta.foiv.process.base.exception.MonitorStatException;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.exception.WorkTicketException;
import ru.ixravik.delta.foiv.process.base.model.ProcessCommand;
import ru.ixravik.delta.foiv.process.base.model.ProcessStat;
import ru.ixravik.delta.foiv.process.base.model.StateWorker;
import ru.ixravik.delta.foiv.process.base.model.StopReason;
import ru.ixravik.delta.foiv.process.base.model.WorkTicket;
import ru.ixravik.delta.foiv.process.base.service.ProcessManagerService;
import ru.ixravik.delta.foiv.process.base.task.ProcessBase;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.model.enums.ItvPar;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * One shared bean called at the same time by request threads and by worker threads. The
 * workTickets monitor guards the queue, the disabled and suspended collections, and the
 * deferred/delayed fields that acceptTicket changes. enabledIds and processedTicket each have
 * their own monitor. Code that holds the workTickets monitor goes on to take the enabledIds or
 * processedTicket monitors, and nothing here takes them in the reverse order; new code should keep
 * that order to avoid deadlock.
 */
@Service
public class ProcessManagerServiceImpl implements ProcessManagerService {

    private static final Logger log = LoggerFactory.getLogger(ProcessManagerServiceImpl.class);

    /**
     * Message formats filled with a bank strId. BANK_YET_PROCESSED also takes the number of
     * tickets still in flight, for example a strId and 3.
     */
    private static final String BANK_NOT_PROCESSED =
            "Обработка филиала с идентификатором '%s' не выполняется";
    private static final String BANK_NOT_SUSPEND =
            "Обработка филиала с идентификатором '%s' не была приостановлена";
    private static final String BANK_YET_PROCESSED =
            "Обработка филиала с идентификатором '%s' еще продолжается (%d)";
    private static final String BANK_SYSTU_NOT_SET =
            "В профиле филиала '%s' не заполнен параметр системы ТУ";
    /**
     * Mail subject and body for an error suspension. acceptTicket fills them with the strId, the
     * upper-cased ITV id, the direction name from getDirName and the system error text.
     */
    private static final String MAIL_TOPIC =
            "ПП Дельта. ФОИВ. Приостановка обработки: филиал \"%s\", ИТВ \"%s\", направление \"%s\"";
    private static final String MAIL_MSG =
            "Обмен приостановлен. Причина: %s";

    private static final int MAX_PROCESSES = 10;
    /**
     * Pool size that getMaxProcesses uses when no ConfigService is injected.
     */
    private static final int DEF_PROCESSES = 10;

    private static final String EVENT_SRC = "Управление процессами";

    /**
     * Статистика монитора
     */
    private final MonitorStat monitorStat = new MonitorStat();

    private final ProcessConfigService processConfigService;
    private final ConfigService configService;
    private final MultiProfileService multiProfileService;
    private final ShellService shellService;
    /**
     * Computed once from loggerService. Each loggerService call in this class is guarded by this
     * flag, so the logger service may be absent.
     */
    private final boolean isLogger;
    private final LoggerService loggerService;
    private final NotifyService notifyService;
    private final EventService eventService;

    /**
     * Число нитей обработки на один банк
     */
    private final int threadPerBankMax = FoivItv.values().length * 2;

    /**
     * Префикс имени процесса
     */
    private static final String PROC_PREFIX = "Process#";

    /**
     * Фабрика для создания нитей обработки
     */
    private final ThreadFactory factory = new BasicThreadFactory.Builder()
        .namingPattern("itv-process-%d")
        .daemon(false)
        .priority(Thread.NORM_PRIORITY)
        .build();

    /**
     * Pool нитей обработки
     */
    private ExecutorService executor;

    /**
     * Шина передачи команд обработчикам
     */
    private final PublishSubject<ProcessCommand> subject = PublishSubject.create();

    /**
     * Процессы обработки остановлены
     */
    private boolean procStopped = true;

    /**
     * Процессы обработки получили команду о прекращении обработки
     */
    private boolean workerStopped = true;

    /**
     * Процессы обработки приостановлены
     */
    private boolean workerSuspended = true;

    /**
     * Список нитей обработки
     */
    private final List<ProcessInfo> processes = new LinkedList<>();

    /**
     * Счетчик нитей обработки
     */
    private final AtomicInteger processNum = new AtomicInteger();

    /**
     * Список активных ИТВ/направление
     */
    private final Deque<WorkTicket> workTickets = new ConcurrentLinkedDeque<>();

    /**
     * Генератор идентификаторов поколений обработки
     */
    private final AtomicLong genNum = new AtomicLong();

    /**
     * Номер поколения для каждого банка
     */
    private final Map<String, Long> generation = new ConcurrentHashMap<>(50);

    /**
     * Список обрабатываемых ИТВ/направлений.
     * strId -> {WorkTicket.id, ProcessName}
     */
    private final Map<String, Map<String, String>> processedTicket = new ConcurrentHashMap<>(50);

    /**
     * Активные ИТВ/направления для обмена
     */
    private final Map<String, Set<String>> enabledIds = new ConcurrentHashMap<>(50);

    /**
     * Список ИТВ/направлений с отключенным обменом
     */
    private final Set<WorkTicket> disabledTickets = new HashSet<>(50);

    /**
     * Банк, для которого ожидается завершение обработки для выполнения отложенных команд в профайле.
     */
    private String deferredStrId = null;

    /**
     * Профиль с отложенным запуском который выполнится после завершения предудущего,
     * отложенного профиля
     */
    private String delayedStrId = null;

    /**
     * Список ИТВ отложенного профиля
     */
    private Set<WorkTicket> delayedTickets = null;

    /**
     * Список приостановленных ИТВ/направлений.
     * ITVID+itv-direction + причина = SuspendedTid
     */
    private final Set<SuspendedTid> suspendedTids = new HashSet<>();
    /**
     * Tickets taken out of the queue while their id is listed in suspendedTids; they wait here
     * until resumeSuspendedTickets puts them back. Every write to this set happens under the
     * workTickets monitor.
     */
    private final Set<WorkTicket> suspendedTickets = new HashSet<>();

    /**
     * Блокировка обмена для банка
     */
    private final Object lockedStrIdLock = new Object();
    /**
     * strId of the single bank whose tickets ticket selection skips while this is set. Only
     * lockProcessing and unLockProcessing write it, inside lockedStrIdLock.
     */
    private String lockedStrId = null;

    /**
     * Объект для оповещения об остановке
     */
    private final Object stopReason = new Object();

    /**
     * Событие получения сигнала остановки обработчиком
     */
    private Consumer<StopReason> refStop;

    /**
     * Событие получения информации об актуальном состоянии монитора
     */
    private Consumer<StateWorker> refState;

    /* Интервал обработки тикетов: входящие / исходящие запросы */
    private int ticketInInterval;
    /**
     * Both intervals are read once in init, so this instance does not see later changes to the
     * interval configuration. getTicketInterval picks one of them by ticket direction.
     */
    private int ticketOutInterval;

    /**
     * loggerService may be null. configService is also checked for null in init and in
     * getMaxProcesses.
     */
    public ProcessManagerServiceImpl(ProcessConfigService processConfigService,
                                     ConfigService configService,
                                     MultiProfileService multiProfileService,
                                     ShellService shellService,
                                     LoggerService loggerService,
                                     NotifyService notifyService,
                                     EventService eventService) {
        this.processConfigService = processConfigService;
        this.configService = configService;
        this.multiProfileService = multiProfileService;
        this.shellService = shellService;
        this.loggerService = loggerService;
        this.isLogger = loggerService != null;
        this.notifyService = notifyService;
        this.eventService = eventService;
    }

    /**
     * Runs after injection. The fixed pool is sized from the configured maximum at this moment,
     * while runProcessesInOut re-reads the maximum on each call. If the configured value later
     * grows past the pool size, the extra submitted tasks wait in the executor queue until a pool
     * thread is free.
     */
    @PostConstruct
    public void init() {
        log.trace("Process pool init: {}", getMaxProcesses());
        executor = Executors.newFixedThreadPool(getMaxProcesses(), factory);
        // Without a ConfigService the intervals default to 60 for incoming and 30 for outgoing
        // tickets, in whatever units WorkTicket.isStaySufficient works with.
        ticketInInterval = configService != null ? configService.getTicketInterval(ItvDir.DIR_IN.toString()) : 60;
        ticketOutInterval = configService != null ? configService.getTicketInterval(ItvDir.DIR_OUT.toString()) : 30;
    }

    /**
     * Запуск / остановку нитей обработки с разным поведением для входящих и исходящих запросов.
     *
     * @param task  создание новой нити обработки
     * @param cntInOut требуемое число нитей двунаправленной обработки
     * @param cntIn требуемое число нитей входящей обработки
     * @param cntOut требуемое число нитей исходящей обработки
     * @return      реальное число нитей (может быть меньше требуемого)
     * @throws ProcessManagerException ошибка создания/остановки нитей
     * @see #stopAndWaitTermination
     */
    @Override
    public ProcessCount runProcessesInOut(
        Supplier<? extends ProcessBase> task,
        int cntInOut, int cntIn, int cntOut) throws ProcessManagerException {
        // Re-read on each call. The start loop below stops once the active and newly started
        // threads together reach this value.
        int procMax = getMaxProcesses();

        log.debug("runProcessesInOut: cnt {}/{}/{}", cntInOut, cntIn, cntOut);
        // Throws if the pool was marked stopped while old tasks are still running, so new threads
        // are not mixed with tasks that have not ended.
        checkStopped();
        // Drops entries whose futures are done or cancelled before counting, so the counts below
        // include only live threads.
        cleanProcesses();
        ProcessCount activeProc = getProcessActiveCount();
        ProcessCount startedProc = new ProcessCount();
        ProcessCount stoppedProc = new ProcessCount();

        /* Запуск не нужен */
        if (cntInOut == activeProc.getCntInOut() &&
            cntIn == activeProc.getCntIn() &&
            cntOut == activeProc.getCntOut()) {
            log.warn("runProcessesInOut: nothing to start/stop");
            return activeProc;
        }

        /* Остановка лишних нитей */
        if (cntInOut < activeProc.getCntInOut()) {
            stoppedProc.setCntInOut(
                stopProcess(activeProc.getCntInOut() - cntInOut, ItvDir.DIR_BOTH));
            activeProc.setCntInOut(activeProc.getCntInOut() - stoppedProc.getCntInOut());
        }
        if (cntIn < activeProc.getCntIn()) {
            stoppedProc.setCntIn(
                stopProcess(activeProc.getCntIn() - cntIn, ItvDir.DIR_IN));
            activeProc.setCntIn(activeProc.getCntIn() - stoppedProc.getCntIn());
        }
        if (cntOut < activeProc.getCntOut()) {
            stoppedProc.setCntOut(
                stopProcess(activeProc.getCntOut() - cntOut, ItvDir.DIR_OUT));
            activeProc.setCntOut(activeProc.getCntOut() - stoppedProc.getCntOut());
        }
        if (stoppedProc.getCount() != 0)
            log.info("runProcessesInOut: stopped {}", stoppedProc.getCountStr());

        /* Запуск не хватающих */
        while (activeProc.getCntInOut() < cntInOut ||
               activeProc.getCntIn() < cntIn ||
               activeProc.getCntOut() < cntOut) {
            // Needed when the limit is reached with some targets still short. Without this break
            // no branch could start a thread while the loop condition stayed true, and the loop
            // would never end.
            if (activeProc.getCount() >= procMax) {
                log.warn("runProcessesInOut: task pool full");
                break;
            }
            /* Start InOut */
            if (cntInOut > activeProc.getCntInOut() &&
                activeProc.getCount() < procMax) {
                ProcessBase process = task.get();
                int procNum = processNum.incrementAndGet();
                // Each thread gets the shared command bus, this manager's ticket supplier and
                // return callback, and the refStop and refState consumers as they are now.
                // !workerStopped tells it whether START has already been issued.
                process.setup(PROC_PREFIX, procNum, ItvDir.DIR_BOTH,
                    subject, this::getTicketForProcessRun, this::acceptTicket,
                    refStop, refState, !workerStopped, eventService);
                // Submitted at once. The Future is kept because its completion or cancellation
                // decides whether the entry still counts as active.
                processes.add(
                    new ProcessInfo(executor.submit(process), procNum, process.getName(), ItvDir.DIR_BOTH));
                startedProc.incInOutCnt();
                activeProc.incInOutCnt();
                log.debug("runProcessesInOut: start {}-{}", procNum, ItvDir.DIR_BOTH);
            }
            /* Start OUT */
            if (cntOut > activeProc.getCntOut() &&
                activeProc.getCount() < procMax) {
                ProcessBase process = task.get();
                int procNum = processNum.incrementAndGet();
                process.setup(PROC_PREFIX, procNum, ItvDir.DIR_OUT,
                    subject, this::getTicketForProcessRun, this::acceptTicket,
                    refStop, refState, !workerStopped, eventService);
                processes.add(
                    new ProcessInfo(executor.submit(process), procNum, process.getName(), ItvDir.DIR_OUT));
                startedProc.incOutCnt();
                activeProc.incOutCnt();
                log.debug("runProcessesInOut: start {}-{}", procNum, ItvDir.DIR_OUT);
            }
            /* Start IN */
            if (cntIn > activeProc.getCntIn() &&
                activeProc.getCount() < procMax) {
                ProcessBase process = task.get();
                int procNum = processNum.incrementAndGet();
                process.setup(PROC_PREFIX, procNum, ItvDir.DIR_IN,
                    subject, this::getTicketForProcessRun, this::acceptTicket,
                    refStop, refState, !workerStopped, eventService);
                processes.add(
                    new ProcessInfo(executor.submit(process), procNum, process.getName(), ItvDir.DIR_IN));
                startedProc.incInCnt();
                activeProc.incInCnt();
                log.debug("runProcessesInOut: start {}-{}", procNum, ItvDir.DIR_IN);
            }
        }
        // Set whenever the method gets past the early return, even when the pool was full and
        // nothing started; this lets sendCommand accept commands again.
        procStopped = false;
        if (startedProc.getCount() != 0)
            log.info("runProcessesInOut: started {}", startedProc.getCountStr());
        return activeProc;
    }

    /**
     * Принудительная остановка нитей обработки
     *
     * @param timeout таймаут остановки
     * @param unit единица измерения таймаута
     * @return результат завершения нитей
     */
    @Override
    public boolean stopAndWaitTermination(long timeout, TimeUnit unit) {
        // shutdownNow interrupts running tasks and closes the executor. After this, a later submit
        // from runProcessesInOut is rejected by the executor.
        if (!executor.isShutdown()) {
            log.info("stopAndWaitTermination: shutdown");
            executor.shutdownNow();
            procStopped = true;
        }
        // A timeout of zero or less returns the current termination state without waiting or
        // logging.
        if (timeout > 0)
            return waitTermination(timeout, unit, true);
        return executor.isTerminated();
    }

    /**
     * Ожидание остановки пула обработчиков.
     *
     * @param timeout таймаут ожидания
     * @param unit единица измерения таймаута
     */
    @Override
    public boolean waitTermination(long timeout, TimeUnit unit, boolean logger) {
        // A zero timeout only reports the current state and opens no log action.
        if (timeout == 0)
            return executor.isTerminated();

        Long id = null;
        // The log action is opened only when a logger exists and the caller asks for one.
        // Otherwise id stays null, and it is only used under the same condition.
        if (isLogger && logger)
            id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_STOP);
        try {
            // Blocks the caller for up to the timeout. Tasks interrupted by shutdownNow must still
            // end on their own before this returns true.
            if (executor.awaitTermination(timeout, unit)) {
                log.info("waitTermination: terminated");
                if (isLogger && logger)
                    loggerService.logActionEnd(id, "Обработчики остановлены",
                        ActionStates.EXECUTED);
                return true;
            } else {
                log.warn("waitTermination: timeout {}{}", timeout, unit.name());
                if (isLogger && logger)
                    loggerService.logActionEnd(id, "Обработчики не остановились за " +
                        TimeUnitUtil.valueTimeunitToString(timeout, unit), ActionStates.WARNING);
            }
        } catch (InterruptedException e) {
            log.warn("waitTermination: interrupted");
            if (isLogger && logger)
                loggerService.logActionEnd(id, "Ожидание остановки обработчиков прервано",
                    ActionStates.WARNING);
            // Restores the interrupt flag that awaitTermination cleared, so callers further up
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Проверка состояния монитора обработки перед запуском.
     *
     * @throws ProcessManagerException ошибка проверки
     */
    @Override
    public void checkStartWorker() throws ProcessManagerException {
        // Needs running pool threads, then workers that are stopped, suspended and holding no
        // tickets. The first check that fails throws.
        checkProcessingStarted();
        checkWorkerNotActive();
    }

    /**
     * Запуск ожидающих обработчиков.
     *
     * @throws ProcessManagerException ошибка обработки
     */
    @Override
    public void startWorker() throws ProcessManagerException {
        checkStartWorker();
        // START only clears workerStopped in sendCommand. workerSuspended stays as it was until a
        // RESUME command arrives.
        sendCommand(ProcessCommand.makeStart());
    }

    /**
     * Установка режима ожидания для обработчиков.
     *
     * @throws ProcessManagerException ошибка обработки
     */
    @Override
    public void suspendWorker() throws ProcessManagerException {
        Long id = null;
        if (isLogger)
            id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_STOP);
        try {
            // Sends STOP to all threads, which sets both workerStopped and workerSuspended, then
            // waits for the in-out threads to end.
            sendCommand(ProcessCommand.makeStop());
            // Waits up to 1200 seconds, checking every 3 seconds, so at most 400 sleeps.
            waitStopping(1200);
            // Marked stopped after the wait even if threads are still alive. From here sendCommand
            // refuses every command until runProcessesInOut runs again.
            procStopped = true;
        } catch (ProcessManagerException e) {
            if (isLogger)
                loggerService.logActionEnd(id, e.getMessage(), ActionStates.ACTION_ERROR);
            throw e;
        }
        if (isLogger)
            loggerService.logActionEnd(id, "Обработчики остановлены", ActionStates.EXECUTED);
    }

    /**
     * Аварийная остановка всех обработчиков.
     *
     * @param errMsg причина остановки
     */
    @Override
    public void abortWorkerByDeltaToken(String errMsg) {
        // Does nothing once the pool is marked stopped, which also keeps sendCommand from throwing
        // here.
        if (procStopped)
            return;

        log.error("Request Abort Worker by DeltaToken: {}", errMsg);
        Long id = null;
        if (isLogger)
            id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_STOP);
        try {
            // Same STOP-then-wait sequence as suspendWorker, but a failure is logged here and not
            // rethrown.
            sendCommand(ProcessCommand.makeStop());
            if (isLogger)
                loggerService.logEvent(id, "Аварийная остановка обработчиков",
                    "Обработка токена", EventStates.ACTION_ERROR);
            waitStopping(1200);
            procStopped = true;
            log.trace("Request Abort Worker ok");
        } catch (ProcessManagerException e) {
            if (isLogger)
                loggerService.logActionEnd(id, e.getMessage(), ActionStates.ACTION_ERROR);
        }
        if (isLogger)
            loggerService.logActionEnd(id, "Обработчики остановлены", ActionStates.EXECUTED);
    }

    @Override
    public void abortWorkerByFailWorker() {
        // Only marks the pool stopped and writes log entries. No command is sent, so running
        // threads are not told to stop here, and later sendCommand calls are refused.
        procStopped = true;
        if (isLogger) {
            Long id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_STOP);
            loggerService.logEvent(id, "Монитор обработки остановлен",
                "Аварийный останов обработчика", EventStates.ACTION_ERROR);
            loggerService.logActionEnd(id, "Аварийный останов обработчиков", ActionStates.ACTION_ERROR);
        }
    }

    /**
     * Flags up to numToStop active threads of the given direction, in list order, and sends each a
     * STOP-NUM command with its number. A flagged entry stops counting as active at once, even
     * before its thread ends. Returns how many were flagged, which is fewer than asked when fewer
     * such threads exist. A numToStop of zero or less returns 0.
     */
    private int stopProcess(int numToStop, ItvDir dir) throws ProcessManagerException {
        int stopped = 0;
        if (numToStop > 0) {
            for (ProcessInfo processInfo : processes) {
                if (processInfo.isActive() && processInfo.getProcDir() == dir) {
                    // sendCommand throws if the pool is stopped. That ends the loop with the
                    // threads before this one already flagged.
                    sendCommand(ProcessCommand.makeStopNum(processInfo.getProcNum()));
                    processInfo.setStopped();
                    numToStop--;
                    stopped++;
                    if (numToStop <= 0)
                        break;
                }
            }
        }
        return stopped;
    }

    /**
     * Sleeps in 3-second steps until no in-out thread is active or sec is used up. The first sleep
     * happens whenever sec is positive, even if nothing runs. Example: sec 7 sleeps at 7, 4 and 1,
     * then breaks at -2, about 9 seconds in all. Only in-out threads are checked, so one-direction
     * threads may still be running on return. An interrupt ends the wait early and restores the
     * flag.
     */
    private void waitStopping(int sec) {
        try {
            do {
                if (sec <= 0)
                    break;
                sec -= 3;
                Thread.sleep(3000);
            } while(getProcessInOutActiveNum() != 0);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds an authentication with src as principal and fixed password and authority strings,
     * then installs it in SecurityContextHolder. Under the holder's default strategy it applies to
     * the calling thread, so audit code running on that thread sees src as the user.
     */
    private void setTestSecurityContext(String src) {
        // Делаем имитацию запроса для аудита
        SecurityContext context = SecurityContextHolder.createEmptyContext(); // create empty context
        Authentication authentication =
            new UsernamePasswordAuthenticationToken(
                src, // user, principal
                "dummy", // password
                AuthorityUtils.createAuthorityList("dummy")); // authorities
        context.setAuthentication(authentication);

        String principal = (String)context.getAuthentication().getPrincipal();
        log.debug("===== SET SEC CTX =====");
        log.debug("===== PRNC: {} =====", principal);
        log.debug("===== SET SEC CTX =====");

        SecurityContextHolder.setContext(context); // set to global context
    }

    /**
     * Запуск приостановленных обработчиков.
     *
     * @throws ProcessManagerException ошибка обработки
     */
    @Override
    public void resumeWorker() throws ProcessManagerException {
        Long id = null;
        if (isLogger)
            id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_START);
        try {
            // Refuses RESUME unless START was issued. The log action is closed with the error text
            // before the exception is rethrown.
            checkWorkerStarted();
            sendCommand(ProcessCommand.makeResume());
        } catch(ProcessManagerException e) {
            if (isLogger)
                loggerService.logActionEnd(id, e.getMessage(), ActionStates.ACTION_ERROR);
            throw e;
        }
        if (isLogger)
            loggerService.logActionEnd(id, "Обработчики запущены", ActionStates.EXECUTED);
    }

    /**
     * Приостановка обработки для банка.
     *
     * @param strId идентификатор банка
     * @throws ProcessManagerException ошибка обработки
     * @throws BankIdCheckException    ошибка идентификатора
     */
    @Override
    public void breakWorkerForBank(String strId) throws ProcessManagerException, BankIdCheckException {
        // Broadcasts the bank id to all threads through the command bus, and only after START has
        // been issued.
        checkWorkerStarted();
        sendCommand(ProcessCommand.makeBreakIds(strId));
    }

    /**
     * Окончание работы всех обработчиков
     *
     * @throws ProcessManagerException ошибка обработки
     * @see #waitTermination
     */
    @Override
    public void stopWorker() throws ProcessManagerException {
        // Only issues STOP and returns. Unlike suspendWorker it neither waits nor sets
        // procStopped, so the pool can be awaited afterwards with waitTermination.
        checkWorkerStarted();
        Long id = null;
        if (isLogger)
            id = loggerService.logActionBegin(PluginActions.FOIV_WORKER_STOP);
        sendCommand(ProcessCommand.makeStop());
        if (isLogger)
            loggerService.logActionEnd(id, "Выдача команды останова обработчикам", ActionStates.EXECUTED);
    }

    /**
     * Проверка запуска нитей обработки
     *
     * @return результат: true - работают, false - нет.
     */
    @Override
    public boolean isProcessesRunning() {
        // Reflects only the procStopped flag, not whether any Future is still running.
        return !procStopped;
    }

    /**
     * Проверка выполнения нити обработки
     *
     * @param procNum номер процесса
     * @return результат: true - работает, false - нет.
     */
    @Override
    public boolean isProcessActive(int procNum) {
        // An unknown number gives false. Entries removed by cleanProcesses count as unknown.
        Optional<ProcessInfo> proc =
            processes.stream().filter(p -> p.getProcNum() == procNum).findFirst();
        return proc.map(ProcessInfo::isActive).orElse(false);
    }

    /**
     * Получение направления нити обработки
     *
     * @param procNum номер процесса
     * @return направление обработки
     */
    @Override
    public ItvDir getProcessDir(int procNum) {
        // An unknown number gives null.
        Optional<ProcessInfo> proc =
            processes.stream().filter(p -> p.getProcNum() == procNum).findFirst();
        return proc.map(ProcessInfo::getProcDir).orElse(null);
    }

    /**
     * Получение статистики по запущенным нитям обработеки.
     *
     * @return число нитей
     */
    @Override
    public ProcessCount getProcessActiveCount() {
        // The three counts come from separate passes over processes, so they can disagree if a
        // thread ends in between.
        return ProcessCount.make(
            getProcessInOutActiveNum(), getProcessInActiveNum(), getProcessOutActiveNum());
    }

    /**
     * Получение числа активных нитей обработки
     *
     * @return число нитей
     */
    @Override
    public int getProcessActiveNum() {
        // Active means the Future has not completed and stopProcess has not flagged the entry.
        return Math.toIntExact(
            processes
            .stream()
            .filter(ProcessInfo::isActive)
            .count());
    }

    /**
     * Получение числа активных двунарпавленных нитей обработки
     *
     * @return число нитей
     */
    @Override
    public int getProcessInOutActiveNum() {
        return Math.toIntExact(
            processes
                .stream()
                .filter(ProcessInfo::isActive)
                .filter(p -> p.getProcDir() == ItvDir.DIR_BOTH)
                .count());
    }

    /**
     * Получение числа активных однонаправленных нитей обработки (входящих)
     *
     * @return число нитей
     */
    @Override
    public int getProcessInActiveNum() {
        return Math.toIntExact(
            processes
                .stream()
                .filter(ProcessInfo::isActive)
                .filter(p -> p.getProcDir() == ItvDir.DIR_IN)
                .count());
    }

    /**
     * Получение числа активных однонаправленных нитей обработки (исходящих)
     *
     * @return число нитей
     */
    @Override
    public int getProcessOutActiveNum() {
        return Math.toIntExact(
            processes
                .stream()
                .filter(ProcessInfo::isActive)
                .filter(p -> p.getProcDir() == ItvDir.DIR_OUT)
                .count());
    }

    /**
     * Получение числа остановленных нитей обработки
     *
     * @return число нитей
     */
    @Override
    public int getProcessStoppedNum() {
        return Math.toIntExact(
            processes
                .stream()
                .filter(ProcessInfo::isStopped)
                .count());
    }

    /**
     * Получение числа завершенных нитей обработки
     *
     * @return число нитей
     */
    @Override
    public int getProcessDoneNum() {
        // Counts futures that report done, which under the Future contract includes cancelled
        // ones.
        return Math.toIntExact(
            processes
                .stream()
                .filter(p -> p.getStat().isDone())
                .count());
    }

    /**
     * Получение числа отмененных нитей обработки
     *
     * @return число нитей
     */
    @Override
    public int getProcessCancelledNum() {
        return Math.toIntExact(
            processes
                .stream()
                .filter(p -> p.getStat().isCancelled())
                .count());
    }

    /**
     * Проверка запущенных обработчиков
     *
     * @return результат: true - работают, false - не работают.
     */
    @Override
    public boolean isWorkerRunning() {
        // True from START until STOP; both flags are set in sendCommand.
        return !workerStopped;
    }

    /**
     * Проверка режима приостановки обработчиков
     *
     * @return результат: true - приостановлены, false - нет.
     */
    @Override
    public boolean isWorkerSuspended() {
        return workerSuspended;
    }

    /**
     * Проверка выполнения запущенных обработчиков
     *
     * @return результат: true - выполняют, false - нет.
     */
    @Override
    public boolean isWorkerActive() {
        // True while workers are not suspended, or while any bank still has a ticket in flight.
        return isTicketsProcessing();
    }

    /**
     * Включение обработки банка в задачи мониторинга
     *
     * @param bankIds идентификатор банка
     * @param profile профиль филиала
     */
    @Override
    public void startBankProcessing(BankIds bankIds, Profile profile) {
        // A blocked bank is skipped with just a warning.
        if (bankIds.isBlocked()) {
            log.warn("startBankProcessing ignored for '{}'", bankIds.getStrId());
            return;
        }

        try {
            // If this bank is waiting for its deferred clean-up, its new tickets are held as
            // delayed tickets. They are released once its current in-flight tickets have all come
            // back.
            boolean delayed = bankIds.getStrId().equals(getDeferredStrId());
            // The enabled ITVs come from the process configuration, looked up by the bank's
            // numeric id. The result is the number of tickets created.
            int cnt = startBankProcessing(profile,
                FoivItv.getItvSetByItvId(
                    processConfigService.getEnabledItvId(bankIds.getIntId())), delayed);
            if (cnt == 0)
                log.warn("startBankProcessing for '{}': no tickets", bankIds.getStrId());
            log.debug("startBankProcessing for '{}': {} {}",
                bankIds.getStrId(), cnt, getTicketIdsInQueue(bankIds.getStrId()).toString());
        } catch (ProcessManagerException | BankIdCheckException | WorkTicketException e) {
            log.warn("startBankProcessing for '{}': {}",
                bankIds.getStrId(), e.getMessage());
        }
    }

    /**
     * Проверка возможности выполнения действий с профайлом.
     *
     * @param strId идентификатор банка
     * @throws MultiProfileWarnException ошибки проверки
     */
    @Override
    public void checkProcessing(String strId) throws MultiProfileWarnException {
        // A null or blank id passes without any check.
        if (strId == null || strId.isBlank())
            return;

        // Profile actions are refused while this bank waits for its in-flight tickets to finish or
        // for its delayed tickets to be released.
        if (strId.equals(deferredStrId))
            throw new MultiProfileWarnException("profile", strId,
                String.format("Выполняется ожидание завершение обработки филиала '%s'", strId));

        if (strId.equals(delayedStrId))
            throw new MultiProfileWarnException("profile", strId,
                String.format("Выполняется ожидание запуска обработки филиала '%s'", strId));
    }

    /**
     * Приостановка обработки для указанного банка и его направлений.
     *
     * @param strId идентификатор банка
     * @throws MultiProfileException ошибка обработки
     */
    @Override
    public void suspendProcessing(String strId, boolean defer) throws MultiProfileException {
        // Only a bank with a current generation can be suspended; suspendBank then removes that
        // generation.
        if (!isBankProcessed(strId))
            throw new MultiProfileException(String.format(BANK_NOT_PROCESSED, strId));
        suspendBank(strId, defer);
    }

    /**
     * Возобновление обработки для указанного банка и его направлений.
     *
     * @param profile профиль банка
     * @param strId старый идентификатор банка в профиле
     * @param enabledItv активные ИТВ
     * @throws MultiProfileException ошибка обработки
     * @throws ProcessManagerException ошибка обработки
     * @throws BankIdCheckException ошибка идентификатора
     * @throws WorkTicketException ошибка идентификатора обработки
     */
    @Override
    public void resumeProcessing(Profile profile, String strId, Collection<FoivItv> enabledItv) throws MultiProfileException,
        ProcessManagerException, BankIdCheckException, WorkTicketException {

        // The profile may carry a new strId. Both the old and the new id must be idle before new
        // tickets are created.
        BankIds bankIds = new BankIds(profile, false);
        // Without an explicit old id, the profile's own id ends up checked twice.
        String oldStrId = strId != null ? strId : bankIds.getStrId();

        // A bank that still has a generation is running, so it was not suspended.
        if (isBankProcessed(oldStrId))
            throw new MultiProfileException(String.format(BANK_NOT_SUSPEND, oldStrId));
        if (isBankProcessed(bankIds.getStrId()))
            throw new MultiProfileException(String.format(BANK_NOT_SUSPEND, bankIds.getStrId()));

        // An empty in-flight map only produces a warning. A non-empty one means threads still hold
        // tickets from the old run; two tickets give the BANK_YET_PROCESSED message with 2.
        Map<String, String> tickets = getBankProcessedTickets(oldStrId);
        if (tickets != null) {
            int prs = tickets.size();
            if (prs != 0)
                throw new MultiProfileException(String.format(BANK_YET_PROCESSED, oldStrId, prs));
            log.warn("resumeProcessing: no tickets processed for '{}'", oldStrId);
        }

        tickets = getBankProcessedTickets(bankIds.getStrId());
        if (tickets != null) {
            int prs = tickets.size();
            if (prs != 0)
                throw new MultiProfileException(String.format(BANK_YET_PROCESSED, bankIds.getStrId(), prs));
            log.warn("resumeProcessing: no tickets processed for '{}'", bankIds.getStrId());
        }

        // Starts with a new generation and no delay, under the profile's current strId.
        int cnt = startBankProcessing(profile, enabledItv, false);
        log.debug("resumeProcessing new tickets for '{}': {}", bankIds.getStrId(), cnt);
    }

    /**
     * Получение списка ИТВ, включенных для обработки
     *
     * @param strId идентификатор банка
     * @return список активных ИТВ
     */
    @Override
    public Set<String> getEnabledItvs(String strId) {
        // A bank without a generation reports no ITVs, even if an enabled set is still stored for
        // it.
        if (!isBankProcessed(strId))
            return Collections.emptySet();

        Set<String> tids = enabledIds.get(strId);
        if (tids == null)
            return Collections.emptySet();
        
        // Ticket ids exist per direction, so an ITV enabled for both directions appears once in
        // the result. Ids that fail to parse are logged and left out.
        return tids.stream().map(tid -> {
                try {
                    return WorkTicket.getItvIdFromId(tid);
                } catch (WorkTicketException e) {
                    log.error("getEnabledItvs invalid ticket: {}", e.getMessage());
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    }

    /**
     * Отключение обработки ИТВ и направления.
     *
     * @param strId    идентификатор банка
     * @param foivItv  идентификатор ИТВ
     * @param itvDir   направление
     * @throws BankIdCheckException ошибка идентификатора
     */
    @Override
    public void disableItvProcessing(String strId, FoivItv foivItv, ItvDir itvDir)
        throws BankIdCheckException, WorkTicketException {

        // The id is built by WorkTicket.makeId, which declares BankIdCheckException and
        // WorkTicketException for bad input.
        String tId = WorkTicket.makeId(strId, foivItv, itvDir);
        if (!isTidEnabled(strId, tId)) {
            log.warn("disableProcessing already disabled: '{}'", tId);
            return;
        }
        // Only the enabled set changes here. A queued ticket with this id moves to disabledTickets
        // the next time a thread scans the queue. An in-flight one is re-queued by acceptTicket
        // and moved then.
        disableTid(strId, tId);
    }

    /**
     * Отключение обработки ИТВ.
     */
    @Override
    public void disableItvProcessing(String strId, FoivItv foivItv)
        throws BankIdCheckException, WorkTicketException {
        // Disables both directions, one call each. A direction that is already disabled only logs
        // a warning.
        disableItvProcessing(strId, foivItv, ItvDir.DIR_IN);
        disableItvProcessing(strId, foivItv, ItvDir.DIR_OUT);
    }

    /**
     * Включение обработки ИТВ и направления.
     *
     * @param strId   идентификатор банка
     * @param foivItv идентификатор ИТВ
     * @param itvDir  направление
     * @throws BankIdCheckException ошибка идентификатора
     */
    @Override
    public void enableItvProcessing(String strId, FoivItv foivItv, ItvDir itvDir)
        throws BankIdCheckException, WorkTicketException {

        String tId = WorkTicket.makeId(strId, foivItv, itvDir);
        if (isTidEnabled(strId, tId)) {
            log.warn("enableProcessing already enabled: '{}'", tId);
        } else {
            // enableTid also lifts any error suspension on this id.
            enableTid(strId, tId);
        }

        // Runs even when the id was already enabled, so a ticket parked in disabledTickets with
        // this id goes back to the tail of the queue.
        synchronized (workTickets) {
            Optional<WorkTicket> find =
                disabledTickets.stream().filter(t -> t.getId().equals(tId)).findFirst();
            if (find.isPresent()) {
                WorkTicket ticket = find.get();
                disabledTickets.remove(ticket);
                workTickets.add(ticket);
            }
        }
    }

    /**
     * Включение обработки ИТВ.
     */
    @Override
    public void enableItvProcessing(String strId, FoivItv foivItv)
        throws BankIdCheckException, WorkTicketException {
        // Enables both directions, one call each. A direction that is already enabled only logs a
        // warning and still gets its parked ticket back.
        enableItvProcessing(strId, foivItv, ItvDir.DIR_IN);
        enableItvProcessing(strId, foivItv, ItvDir.DIR_OUT);
    }

    /**
     * Проверка на обрабатываемый филиал
     *
     * @param strId идентфикатор банка
     * @return результат: true - в обработке, false - нет
     */
    @Override
    public boolean isBankProcessed(String strId) {
        // A bank counts as processed while it has a generation entry. startBankProcessing sets it
        // when it creates tickets, and suspendBank removes it.
        return generation.containsKey(strId);
    }

    /**
     * Проверка на обрабатываемый филиал
     *
     * @param bankIds идентфикатор банка
     * @return результат: true - в обработке, false - нет
     */
    @Override
    public boolean isBankProcessed(BankIds bankIds) {
        return isBankProcessed(bankIds.getStrId());
    }

    /**
     * Блокировка обработки для одного филиала.
     *
     * @param strId банка
     * @throws ProcessManagerException обработка уже заблокирована
     */
    @Override
    public void lockProcessing(String strId) throws ProcessManagerException {
        // Only one bank can be locked at a time. A second lock fails, even for the same strId.
        synchronized (lockedStrIdLock) {
            if (lockedStrId != null)
                throw new ProcessManagerException(
                    String.format("Ошибка блокировки обработки: %s / %s", strId, lockedStrId));

            lockedStrId = strId;
        }
    }

    /**
     * Разблокировка обработки для одного филиала.
     *
     * @param strId банка
     * @throws ProcessManagerException ошибка обработки
     */
    @Override
    public void unLockProcessing(String strId) throws ProcessManagerException {
        synchronized (lockedStrIdLock) {
            // Unlocking must name the locked bank. Any other id, or a call with no lock held,
            // throws and leaves the lock as it is.
            if (lockedStrId == null)
                throw new ProcessManagerException("Ошибка разблокировки обработки");
            if (!lockedStrId.equals(strId))
                throw new ProcessManagerException(String.format(
                    "Ошибка разблокировки обработки: %s / %s", strId, lockedStrId));
            lockedStrId = null;
        }
    }

    /**
     * Проверка на отложенную остановку обработки для банка.
     *
     * @param strId идентфикатор банка
     * @return результат: true - отложена, false - нет
     */
    @Override
    public boolean isDeferred(String strId) {
        // A null id asks whether any bank is deferred at all.
        if (strId == null)
            return deferredStrId != null;

        return strId.equals(deferredStrId);
    }

    /**
     * Проверка возможности отложенной остановки.
     *
     * @param strId   идентфикатор банка
     * @param processed для остановленных процессов
     * @throws MultiProfileWarnException банк еще обрабатываются
     */
    @Override
    public void checkDefer(String strId, boolean processed) throws MultiProfileWarnException {
        // With no deferred bank every request passes. Otherwise a request passes only when
        // processed is true and this bank has no tickets in flight.
        if (deferredStrId == null) return;
        if (!processed || isTicketsProcessed(strId))
            throw new MultiProfileWarnException("profile", strId, String.format(
                "Обработка филиала '%s' не может быть остановлена", strId));
    }

    /**
     * Проверка возможности отложенного запуска.
     *
     * @param strId идентфикатор банка
     * @throws MultiProfileWarnException уже есть банк с отложенным запуском
     */
    @Override
    public void checkDelay(String strId) throws MultiProfileWarnException {
        // Only one delayed bank can exist, so any second delayed start is refused, whichever bank
        // it is for.
        if (delayedStrId != null)
            throw new MultiProfileWarnException("profile", strId, String.format(
                "Обработка филиала '%s' не может быть запущена", strId));
    }

    /**
     * Проверка на обрабатываемые тикеты для филиала.
     *
     * @param strId идентфикатор банка
     * @return результат: true - в обработке, false - нет
     */
    @Override
    public boolean isTicketsProcessed(String strId) {
        // A bank with no map, or with an empty map, has nothing in flight.
        Map<?, ?> tickets = getBankProcessedTickets(strId);
        return tickets != null && !tickets.isEmpty();
    }

    /**
     * Проверка на обрабатываемый тикет.
     * 
     * @param strId идентфикатор банка
     * @param foivItv идентификатор ИТВ
     * @param itvDir идентификатор направления
     * @return результат: true - в обработке, false - нет
     * @throws BankIdCheckException ошибка идентификатора
     */
    @Override
    public boolean isTicketProcessed(String strId, FoivItv foivItv, ItvDir itvDir)
        throws BankIdCheckException, WorkTicketException {
        // Looks the ticket id up in the bank's in-flight map. A bank that has never had a ticket
        // in flight gives false.
        return isTicketProcessed(strId, WorkTicket.makeId(strId, foivItv, itvDir));
    }

    @Override
    public boolean isTicketProcessed(WorkTicket ticket) {
        return isTicketProcessed(ticket.getStrId(), ticket.getId());
    }

    /**
     * Проверка на активный тикет.
     *
     * @param strId идентфикатор банка
     * @param foivItv идентификатор ИТВ
     * @param itvDir идентификатор направления
     * @return результат: true - активен, false - нет
     * @throws BankIdCheckException ошибка идентификатора
     */
    @Override
    public boolean isTicketEnabled(String strId, FoivItv foivItv, ItvDir itvDir)
        throws BankIdCheckException, WorkTicketException {
        return isTidEnabled(strId, WorkTicket.makeId(strId, foivItv, itvDir));
    }

    @Override
    public boolean isTicketEnabled(WorkTicket ticket) {
        return isTidEnabled(ticket.getStrId(), ticket.getId());
    }

    /**
     * Возвращает статистику завершенных нитей обработки
     *
     * @param clean очистить список от завершенных нитей, если активных нет
     * @return список статистики обработки
     */
    @Override
    public List<ProcessStat> getProcessStat(boolean clean) {
        // Collects the results of finished tasks. A task that ended with an exception is logged
        // and skipped.
        List<ProcessStat> stats = new ArrayList<>();
        boolean active = false;
        for (ProcessInfo proc : processes) {
            // A cancelled Future also reports done, so the else branch only sees tasks that are
            // still running. Any such task leaves active true.
            if (proc.getStat().isDone()) {
                try {
                    stats.add(proc.getStat().get());
                } catch (InterruptedException e) {
                    log.error("get stat error: {}", e.getMessage());
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    log.error("get stat error: {}",
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            } else
                active = !proc.getStat().isCancelled();
        }
        // Finished entries are removed only when clean is asked for and no task is still running.
        if (clean && !active) {
            cleanProcesses();
        }
        return stats;
    }

    /**
     * Проверка запуска нитей обработки
     *
     * @throws ProcessManagerException ошибка обработки
     */
    @Override
    public void checkProcessingStarted() throws ProcessManagerException {
        // procStopped alone is not enough, because every thread may have ended or been flagged
        // while the flag is still false.
        if (procStopped || getProcessActiveNum() == 0)
            throw new ProcessManagerException("Процессы обработки не запущены");
    }

    /**
     * Установка приоритета обработки тикета.
     * В обработку выбирается первым подходящий по параметрам ИТВ/направление.
     *
     * @param strId   идентификатор банка
     * @param foivItv идентификатор ИТВ
     * @param itvDir  направление обмена
     */
    @Override
    public void resetTicket(String strId, FoivItv foivItv, ItvDir itvDir) {
        // Moves the first queued ticket with this bank, ITV and direction to the head, after
        // resetInterval, so the next scan looks at it first. A ticket that is in flight, or parked
        // as disabled or suspended, is not in the queue and gives the not-found warning.
        synchronized (workTickets) {
            Iterator<WorkTicket> iterator = workTickets.iterator();
            WorkTicket ticket = null;
            boolean find = false;
            while (iterator.hasNext()) {
                ticket = iterator.next();
                if (ticket.getStrId().equals(strId) &&
                    ticket.getFoivItv() == foivItv &&
                    ticket.getItvDir() == itvDir) {
                    iterator.remove();
                    find = true;
                    break;
                }
            }

            if (find) {
                workTickets.addFirst(ticket.resetInterval());
                log.info("resetTicket: {}-{}-{} - {}",
                    strId, foivItv.getId(), itvDir, ticket.getId());
            } else
                log.warn("resetTicket not found: {}-{}-{}",
                    strId, foivItv.getId(), itvDir);
        }
    }

    /**
     * Установка приоритета обработки ранее приостановленных тикетов
     *
     * @param strId идентификатор банка
     * @param itvdirs список тикетов для приоритета
     */
    @Override
    public void resumeSuspendedTickets(String strId, Collection<String> itvdirs) {
        // Turns "itv, direction" strings into ticket ids for this bank. The ITV part goes through
        // FoivItv.jsonIdToId and the direction is upper-cased. An entry such as "abc , in" splits
        // into two parts and is kept. An entry without a comma, or with more than one, maps to a
        // blank string and is dropped.
        synchronized (workTickets) {
            Set<String> tids =
                itvdirs
                    .stream()
                    .map(p -> {
                        String[] itvdir = p.trim().split("\\s*,\\s*");
                        if (itvdir.length == 2)
                            return TicketUtil.makeId(
                                strId, FoivItv.jsonIdToId(itvdir[0]), itvdir[1].toUpperCase());
                        else
                            return "";
                    })
                    .filter(t -> !t.isBlank())
                    .collect(Collectors.toSet());

            log.trace("resumeSuspendedTickets list: {}", tids);
            resumeSuspendedTickets(tids);
        }
    }

    /**
     * Moves parked suspended tickets whose id is in tids back to the tail of the queue and removes
     * the matching suspension records. For each removed record it sends a TICKET_STATE notice with
     * false for that direction. It uses sendMessage, not the async variant used in acceptTicket,
     * while the workTickets monitor is held. Ids with no suspension change nothing.
     */
    private void resumeSuspendedTickets(Collection<String> tids) {
        synchronized (workTickets) {
            Predicate<WorkTicket> hasticket = t -> tids.contains(t.getId());
            Predicate<SuspendedTid> hastid = (SuspendedTid t) -> tids.contains(t.getTid());
            suspendedTickets.stream()
                .filter(hasticket)
                .forEach(e -> {
                    log.trace("resumeSuspendedTickets resumed: {}", e.getId());
                    workTickets.add(e);
                });
            // Removed after the forEach rather than inside it, so the stream is not walking a set
            // while it is being changed.
            suspendedTickets.removeIf(hasticket);
            // Collected first, so that notices go out only for records that were really removed.
            Set<SuspendedTid> removedTids = suspendedTids.stream().filter(hastid).collect(Collectors.toSet());
            suspendedTids.removeAll(removedTids);
            removedTids.forEach(r ->
                notifyService.sendMessage(NoticeTopic.TICKET_STATE, "",
                    Map.of(
                        "strId", r.getStrId(),
                        "itv", FoivItv.idToJsonId(r.getItv()),
                        r.getItvDir().toLowerCase(), Boolean.FALSE)));
        }
    }

    @Override
    public MonitorStatus getMonitorStatus() {
        // Counts only in-out threads as running; getMonitorStatusV2 adds the figures for each
        // direction.
        return MonitorStatus.builder()
            .started(!procStopped)
            .autoStart(configService.isProcessAutoStart())
            .defProcesses(configService.getProcessInOutDef())
            .maxProcesses(configService.getProcessMax())
            .runProcesses(getProcessInOutActiveNum())
            .build();
    }

    @Override
    public MonitorStatusV2 getMonitorStatusV2() {
        return MonitorStatusV2.builder()
            .started(!procStopped)
            .autoStart(configService.isProcessAutoStart())
            .defProcInout(configService.getProcessInOutDef())
            .defProcIn(configService.getProcessInDef())
            .defProcOut(configService.getProcessOutDef())
            .maxProcesses(configService.getProcessMax())
            .runProcesses(getProcessActiveNum())
            .runProcInout(getProcessInOutActiveNum())
            .runProcIn(getProcessInActiveNum())
            .runProcOut(getProcessOutActiveNum())
            .build();
    }

    @Override
    public ProcessStatus getProcessStatus() {
        // Idle in-out threads are the active in-out threads minus those holding a ticket, floored
        // at zero. Five active and two busy give 3; one active and two busy give 0, which can
        // happen because a flagged thread no longer counts as active but may still hold a ticket.
        int processedTicketCount = getProcessedInOutTicketCount();
        return new ProcessStatus( getProcessedInOutTicketCount(),
            Math.max(getProcessInOutActiveNum() - processedTicketCount, 0));
    }

    @Override
    public ProcessStatusV2 getProcessStatusV2() {
        // Same subtraction in total and per direction. Active 2/3/1 with busy 1/3/0 gives idle
        // 1/0/1, and a total of 6 - 4 = 2.
        ProcessCount ticketCount = getProcessedTicketCount();
        ProcessCount activeCount = getProcessActiveCount();
        return new ProcessStatusV2(ticketCount.getCount(),
            ticketCount.getCntInOut(), ticketCount.getCntIn(), ticketCount.getCntOut(),
            Math.max(activeCount.getCount() - ticketCount.getCount(), 0),
            Math.max(activeCount.getCntInOut() - ticketCount.getCntInOut(), 0),
            Math.max(activeCount.getCntIn() - ticketCount.getCntIn(), 0),
            Math.max(activeCount.getCntOut() - ticketCount.getCntOut(), 0));
    }

    /**
     * Получение списка включенных ИТВ и направлений.
     *
     * @param strIds список идентификаторов банков
     * @return список включенных ИТВ и направлений
     * @throws MultiProfileException ошибка профиля
     */
    @Override
    public ProcessingConfig getProcessingConfig(List<String> strIds)
        throws MultiProfileException, BankIdCheckException {
        // Builds sorted lists of ITV ids for each bank. Enabled comes from the process
        // configuration and used comes from the profile; disabled is used minus enabled. Active
        // for a direction means enabled, used and not locked for that direction. The suspended
        // lists come from suspension records whose ticket id matches the direction.
        List<ProcessingConfigActiveItv> configActiveItvs = new ArrayList<>();
        for (String strId : strIds) {
            Set<FoivItv> enabledItv = FoivItv.getItvSetByItvId(
                processConfigService.getEnabledItvId(BankIdUtil.intIdFromStrId(strId)));
            log.debug("getProcessingConfig enabledItv: {}", enabledItv);
            // A MultiProfileException from the profile lookup aborts the whole request, not just
            // this bank.
            Profile profile = multiProfileService.getProfileByStrId(strId, false);
            Set<FoivItv> usedItv = ProfileUtil.getUsedItv(profile);
            List<String> disableItv =
                usedItv.stream()
                    .filter(i -> !enabledItv.contains(i))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            Set<SuspendedTid> suspendTids = getSuspendedTids(strId);
            List<String> inItvActive =
                enabledItv.stream()
                    .filter(id ->
                        usedItv.contains(id) && !ProfileUtil.getItvBooleanPar(profile, id, ItvPar.LOCKIN))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> outItvActive =
                enabledItv.stream()
                    .filter(id ->
                        usedItv.contains(id) && !ProfileUtil.getItvBooleanPar(profile, id, ItvPar.LOCKOUT))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> inItvSuspend =
                suspendTids.stream()
                    .filter(t -> TicketUtil.isMatchItvDir(t.getTid(), ItvDir.DIR_IN.toString()))
                    .map(SuspendedTid::getItv)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> outItvSuspend =
                suspendTids.stream()
                    .filter(t -> TicketUtil.isMatchItvDir(t.getTid(), ItvDir.DIR_OUT.toString()))
                    .map(SuspendedTid::getItv)
                    .sorted()
                    .collect(Collectors.toList());
            configActiveItvs.add(ProcessingConfigActiveItv.builder()
                .id(strId)
                .itvEnable(
                    enabledItv
                        .stream()
                        .map(FoivItv::getId)
                        .sorted()
                        .collect(Collectors.toList())
                )
                .itvDisable(disableItv)
                .inItvActive(inItvActive)
                .outItvActive(outItvActive)
                .inItvSuspend(inItvSuspend)
                .outItvSuspend(outItvSuspend)
                .build());
        }
        // The totals cover only in-out threads and the tickets held by in-out threads.
        return new ProcessingConfig(getProcessInOutActiveNum(), getProcessedInOutTicketCount(), configActiveItvs);
    }

    /**
     * Builds the same per-bank lists as getProcessingConfig; only the totals differ.
     */
    @Override
    public ProcessingConfigV2 getProcessingConfigV2(List<String> strIds)
        throws MultiProfileException, BankIdCheckException {
        List<ProcessingConfigActiveItv> configActiveItvs = new ArrayList<>();
        for (String strId : strIds) {
            Set<FoivItv> enabledItv = FoivItv.getItvSetByItvId(
                processConfigService.getEnabledItvId(BankIdUtil.intIdFromStrId(strId)));
            log.debug("getProcessingConfig enabledItv: {}", enabledItv);
            Profile profile = multiProfileService.getProfileByStrId(strId, false);
            Set<FoivItv> usedItv = ProfileUtil.getUsedItv(profile);
            List<String> disableItv =
                usedItv.stream()
                    .filter(i -> !enabledItv.contains(i))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            Set<SuspendedTid> suspendTids = getSuspendedTids(strId);
            List<String> inItvActive =
                enabledItv.stream()
                    .filter(id ->
                        usedItv.contains(id) && !ProfileUtil.getItvBooleanPar(profile, id, ItvPar.LOCKIN))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> outItvActive =
                enabledItv.stream()
                    .filter(id ->
                        usedItv.contains(id) && !ProfileUtil.getItvBooleanPar(profile, id, ItvPar.LOCKOUT))
                    .map(FoivItv::getId)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> inItvSuspend =
                suspendTids.stream()
                    .filter(t -> TicketUtil.isMatchItvDir(t.getTid(), ItvDir.DIR_IN.toString()))
                    .map(SuspendedTid::getItv)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> outItvSuspend =
                suspendTids.stream()
                    .filter(t -> TicketUtil.isMatchItvDir(t.getTid(), ItvDir.DIR_OUT.toString()))
                    .map(SuspendedTid::getItv)
                    .sorted()
                    .collect(Collectors.toList());
            configActiveItvs.add(ProcessingConfigActiveItv.builder()
                .id(strId)
                .itvEnable(
                    enabledItv
                        .stream()
                        .map(FoivItv::getId)
                        .sorted()
                        .collect(Collectors.toList())
                )
                .itvDisable(disableItv)
                .inItvActive(inItvActive)
                .outItvActive(outItvActive)
                .inItvSuspend(inItvSuspend)
                .outItvSuspend(outItvSuspend)
                .build());
        }
        // Active thread counts and counts of tickets in flight, in total and per direction.
        ProcessCount activeCount = getProcessActiveCount();
        ProcessCount ticketCount = getProcessedTicketCount();
        return new ProcessingConfigV2(
            activeCount.getCount(), activeCount.getCntInOut(), activeCount.getCntIn(), activeCount.getCntOut(),
            ticketCount.getCount(), ticketCount.getCntInOut(), ticketCount.getCntIn(), ticketCount.getCntOut(),
            configActiveItvs);
    }

    /**
     * Starting the monitor throws away earlier statistics. Updates here take monitorStat's
     * monitor, as acceptTicket does.
     */
    @EventListener(MonitorStartEvent.class)
    public void handleMonitorStart() {
        synchronized (monitorStat) {
            monitorStat.reset();
            monitorStat.started();
        }
    }

    @EventListener(MonitorStopEvent.class)
    public void handleMonitorStop() {
        synchronized (monitorStat) {
            monitorStat.stopped();
        }
    }

    /**
     * STOP and SUSPEND record the named thread as stopped, and RESUME as started, with the current
     * time. Other commands are ignored.
     */
    @EventListener(ProcessCommandEvent.class)
    public void handleProcessStartStop(ProcessCommandEvent event) {
        try {
            switch (event.getCommand()) {
                case STOP, SUSPEND -> {
                    synchronized (monitorStat) {
                        monitorStat.processStop(event.getName(), System.currentTimeMillis());
                    }
                }
                case RESUME -> {
                    synchronized (monitorStat) {
                        monitorStat.processStart(event.getName(), System.currentTimeMillis());
                    }
                }
            }
        } catch (MonitorStatException e) {
            log.error("ProcessCommandEvent handle error ({}): {}",
                event.getCommand(), e.getMessage());
        }
    }

    /**
     * Reads the per-bank HashSet under the enabledIds lock; a bank with no set counts as disabled.
     */
    private boolean isTidEnabled(String strId, String tId) {
        synchronized (enabledIds) {
            Set<String> tids = enabledIds.get(strId);
            if (tids == null)
                return false;
            return tids.contains(tId);
        }
    }

    /**
     * Creates the bank's set on first use. The set is a plain HashSet, so changes to it are made
     * under the enabledIds monitor.
     */
    private void enableTid(String strId, String tId) {
        synchronized (enabledIds) {
            Set<String> tids = enabledIds.computeIfAbsent(strId, k -> new HashSet<>());
            tids.add(tId);
        }
        // Enabling an id also lifts its error suspension and puts any parked ticket back in the
        // queue.
        resumeSuspendedTickets(Set.of(tId));
    }

    private void disableTid(String strId, String tId) {
        synchronized (enabledIds) {
            Set<String> tids = enabledIds.get(strId);
            if (tids != null)
                tids.remove(tId);
        }
        // The suspension is lifted on disable too. The parked ticket goes back to the queue, and
        // the next scan moves it to disabledTickets because its id is no longer enabled.
        resumeSuspendedTickets(Set.of(tId));
    }

    /**
     * Отправка управляющей команды всем обработчикам
     *
     * @param command команда обработки
     * @throws ProcessManagerException ошибка обработки
     */
    private void sendCommand(ProcessCommand command) throws ProcessManagerException {
        // Every command needs running pool threads; otherwise this throws before anything is
        // emitted.
        if (procStopped)
            throw new ProcessManagerException("Процессы обработки остановлены или не запускались");

        // Emission and flag updates happen under one monitor, so threads receive commands in the
        // same order the flags change. RxJava subjects also require that onNext calls never
        // overlap.
        synchronized (subject) {
            subject.onNext(command);
            // STOP also counts as suspended. START does not clear the suspended flag; only RESUME
            // does. Other command types are emitted without changing any flag.
            switch (command.getCommand()) {
                case STOP -> {
                    workerStopped = true;
                    workerSuspended = true;
                }
                case SUSPEND -> workerSuspended = true;
                case RESUME -> workerSuspended = false;
                case START -> workerStopped = false;
            }
        }
    }

    /**
     * Проверка состояния запуска процессов обработчиков
     *
     * @throws ProcessManagerException ошибка проверки
     */
    private void checkWorkerStarted() throws ProcessManagerException {
        if (workerStopped)
            throw new ProcessManagerException("Обработчики не запущены");
    }

    /**
     * Проверка состояния остановки процессов обработчиков
     *
     * @throws ProcessManagerException ошибка проверки
     */
    private void checkWorkerNotActive() throws ProcessManagerException {
        // Three checks in order: START not issued, workers suspended, and no ticket in flight.
        if (!workerStopped)
            throw new ProcessManagerException("Обработчики уже запущены");
        if (!workerSuspended)
            throw new ProcessManagerException("Обработчики не приостановлены");
        if (isTicketsProcessing())
            throw new ProcessManagerException("Обработчики еще выполняют обработку");
    }

    /**
     * Проверка состояния остановки нитей обработки
     *
     * @throws ProcessManagerException ошибка проверки
     */
    private void checkStopped() throws ProcessManagerException {
        // Nothing to check while the pool is running, or when no entries are kept.
        if (!procStopped)
            return;

        if (processes.isEmpty())
            return;

        // After cleaning, any entry left is a task that has not ended since the pool was stopped.
        cleanProcesses();
        if (!processes.isEmpty())
            throw new ProcessManagerException(
                "Есть незавершенные процессы обработки (" + processes.size() + ")");
    }

    /**
     * Removes finished entries. Flagged entries whose task is still running stay in the list.
     */
    private void cleanProcesses() {
        processes.removeIf(proc ->
            proc.getStat().isDone() || proc.getStat().isCancelled());
    }

    /**
     * Включение обработки банка в задачи мониторинга
     *
     * @param profile профиль филиала
     * @throws ProcessManagerException ошибка обработки
     * @throws BankIdCheckException    ошибка идентификатора банков
     */
    private int startBankProcessing(Profile profile, Collection<FoivItv> enabledItv, boolean delayed)
        throws ProcessManagerException, BankIdCheckException, WorkTicketException {

        // Creates the tickets for one bank and returns how many it made. It returns 0 when the
        // profile uses no ITV of its system in an unlocked direction.
        BankIds bankIds = new BankIds(profile, false);
        // Система ТУ берется из системного банка профиля
        SystemTu systemTu = ProfileUtil.getBankSysSysTu(profile);
        // Without a system the bank gets no tickets and its enabled set is left as it was.
        if (systemTu == null) {
            log.warn("setupTicket systemTU not set: '{}'", bankIds.getStrId());
            throw new ProcessManagerException(String.format(BANK_SYSTU_NOT_SET, bankIds.getStrId()));
        }

        // A null collection keeps the bank's existing enabled set. Otherwise the set is replaced
        // by ids for both directions of each ITV, so two ITVs give four ids.
        if (enabledItv != null) {
            Set<String> tids = new HashSet<>();
            for (FoivItv itv : enabledItv) {
                tids.add(WorkTicket.makeId(bankIds.getStrId(), itv, ItvDir.DIR_IN));
                tids.add(WorkTicket.makeId(bankIds.getStrId(), itv, ItvDir.DIR_OUT));
            }
            synchronized (enabledIds) {
                enabledIds.put(bankIds.getStrId(), tids);
            }
        }

        // Each call draws a new generation number. Once it is stored below, tickets of the
        // previous generation are stale: they are dropped from the queue, or not re-queued when
        // they come back.
        long genid = genNum.incrementAndGet();
        // Тикеты для обработки каждого ИТВ и направления
        Set<WorkTicket> newTickets = new HashSet<>();
        // Tickets are made for the ITVs of the bank's system that the profile uses, one per
        // direction not locked in the profile. Enablement is not checked here, so a ticket for a
        // disabled ITV is created and parked later. Two used ITVs, one with LOCKOUT set, give
        // three tickets.
        for (FoivItv foivItv : ProfileUtil.getFoivItvBySystemTu(systemTu, false)) {
            if (!ProfileUtil.isItvUsed(profile, foivItv))
                continue;
            if (!ProfileUtil.getItvBooleanPar(profile, foivItv, ItvPar.LOCKIN))
                newTickets.add(WorkTicket.getInstance(genid,
                    bankIds.getRegnum(), bankIds.getDepnum(), foivItv, ItvDir.DIR_IN));
            if (!ProfileUtil.getItvBooleanPar(profile, foivItv, ItvPar.LOCKOUT))
                newTickets.add(WorkTicket.getInstance(genid,
                    bankIds.getRegnum(), bankIds.getDepnum(), foivItv, ItvDir.DIR_OUT));
        }

        // The generation is stored only when there is something to process, so a bank with no
        // tickets keeps its earlier state.
        if (!newTickets.isEmpty()) {
            /* Устанавливаем признак поколения, для идентификации тикетов текущей обработки */
            generation.put(bankIds.getStrId(), genid);
            // Delayed tickets are held aside until acceptTicket sees the bank's last in-flight
            // ticket come back. The generation is already new, so old tickets that return
            // meanwhile are not re-queued.
            if (delayed) {
                delayedStrId = bankIds.getStrId();
                delayedTickets = newTickets;
            } else {
                workTickets.addAll(newTickets);
            }
        } else {
            log.warn("setupTicket: no tickets to processing");
            /* Чистим список ИТВ, так как билеты для обработки не создавались */
            cleanEnabledTicket(bankIds.getStrId());
        }

        // The count can be zero, which the public startBankProcessing logs as a warning.
        return newTickets.size();
    }

    /**
     * Получение тикета на обработку
     *
     * @param name имя нити
     * @return тикет для обработки ИТВ и направления
     */
    private WorkTicket getTicketForName(String name) {
        // Selection that works on the head of the queue only. Stale tickets are discarded, and
        // disabled or suspended ones are parked. The first current ticket is either handed out or,
        // if its bank is locked or it has not waited long enough, moved to the tail with null
        // returned. Unlike getTicketForProcessRun it ignores the thread's direction.
        synchronized (workTickets) {
            WorkTicket ticket;
            while ((ticket = workTickets.poll()) != null) {
                Long genId = generation.get(ticket.getStrId());
                // A bank with no generation, or with a different one, makes the ticket stale; the
                // loop drops it simply by not putting it back.
                if (genId != null && genId == ticket.getGenId()) {
                    if (!isTidEnabled(ticket.getStrId(), ticket.getId())) {
                        /* Отключенные ИТВ удаляем из списка обработки */
                        disabledTickets.add(ticket);
                        continue;
                    }
                    /* Отложенные ИТВ удаляем из списка обработки */
                    if (isTicketSuspended(ticket.getId())) {
                        suspendedTickets.add(ticket);
                        continue;
                    }
                    /* Проверка блокировки обработки для банка и возможности выбора тикета */
                    if (!ticket.getStrId().equals(lockedStrId) &&
                        ticket.isStaySufficient(getTicketInterval(ticket.getItvDir()))) {
                        addProcessedTicket(ticket, name);
                        return ticket.reset();
                    } else {
                        /* Если тикет не готов к обработке, то возвращаем в очередь */
                        workTickets.add(ticket);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Получение тикета на обработку для процесса обработки.
     *
     * @param processRunInfo информация о нити обработки
     * @return тикет для обработки ИТВ и направления
     */
    private WorkTicket getTicketForProcessRun(ProcessRunInfo processRunInfo) {
        // Scans the queue from head to tail for the first current ticket this thread may take.
        // That ticket is removed from the queue and recorded as in flight under the thread's name.
        // On the way, stale tickets are removed and disabled or suspended ones move to their
        // parking sets. Tickets that are not yet eligible stay where they are. Returns null when
        // nothing fits.
        synchronized (workTickets) {
            Iterator<WorkTicket> iterator = workTickets.iterator();

            while (iterator.hasNext()) {
                WorkTicket ticket = iterator.next();
                // A bank whose generation was removed by suspendBank has all its queued tickets
                // treated as stale here.
                Long genId = generation.get(ticket.getStrId());
                // Последующие условия не выполняем для тикетов старого поколения
                if (genId != null && genId == ticket.getGenId()) {
                    if (!isTidEnabled(ticket.getStrId(), ticket.getId())) {
                        /* Отключенные ИТВ удаляем из списка обработки */
                        disabledTickets.add(ticket);
                        iterator.remove();
                        continue;
                    }
                    /* Отложенные ИТВ удаляем из списка обработки */
                    if (isTicketSuspended(ticket.getId())) {
                        suspendedTickets.add(ticket);
                        iterator.remove();
                        continue;
                    }
                    /* Проверка блокировки обработки для банка и возможности выбора тикета */
                    if (!ticket.getStrId().equals(lockedStrId) &&
                        ticket.isStaySufficient(getTicketInterval(ticket.getItvDir())) &&
                        (processRunInfo.getItvDir() == ItvDir.DIR_BOTH ||
                            processRunInfo.getItvDir() == ticket.getItvDir())) {
                        // Eligible means the ticket's bank is not locked, it has waited its
                        // direction's interval, and the thread is in-out or serves the ticket's
                        // direction. The in-flight entry is recorded before the ticket leaves the
                        // queue, so readers of processedTicket do not see the bank idle during the
                        // handover.
                        addProcessedTicket(ticket, processRunInfo.getName());
                        iterator.remove();
                        return ticket.reset();
                    }
                // Тикеты старого поколения удаляем
                } else
                    iterator.remove();
            }
        }
        return null;
    }

    /**
     * Возврат билета после обработки
     *
     * @param ticket билет для обработки
     */
    private void acceptTicket(WorkTicket ticket) {
        // Called by a thread when it finishes a ticket. Under the workTickets monitor it clears
        // the in-flight entry and records an error suspension if the ticket carries a system
        // error. When the bank has nothing left in flight, it runs the deferred clean-up and
        // releases delayed tickets. It then stores timing statistics and re-queues the ticket if
        // it still belongs to the bank's current generation.
        String name = null;
        long workTime = ticket.getWorkMillis();
        synchronized(workTickets) {
            // Looked up before the entry is removed, because the name is needed for statistics
            // afterwards.
            name = getTicketProcessName(ticket);
            // True when this was the bank's last ticket in flight.
            boolean nomore = removeProcessedTicket(ticket);
            // A system error suspends this ticket id. The record is added, an async TICKET_STATE
            // notice with true for this direction is sent, and a mail goes to the admin addresses
            // from the bank's system profile.
            if (ticket.isSystemError()) {
                SuspendedTid suspendedTid = ticket.getSuspendedTid();
                suspendedTids.add(suspendedTid);
                log.warn("acceptTicket suspend: {}={}", ticket.getId(), ticket.getSystemError());
                notifyService.asyncSendMessage(NoticeTopic.TICKET_STATE, suspendedTid.getSysError(),
                    Map.of(
                        "strId", suspendedTid.getStrId(),
                        "itv", FoivItv.idToJsonId(suspendedTid.getItv()),
                        ticket.getItvDirId().toLowerCase(), Boolean.TRUE));
                // Profile-lookup and mail errors are only logged, so the ticket is still accepted
                // and re-queued.
                try {
                    Profile profile = multiProfileService.getProfileByStrId(suspendedTid.getStrId(), false);
                    String mails = profile.getBankSys().getMailAdmin().getValue();
                    String[] validMails =
                        MailUtil.getValidMailList(mails, ",", true).toArray(String[]::new);
                    shellService.asyncSendMail(
                        String.format(MAIL_TOPIC, suspendedTid.getStrId(), suspendedTid.getItv().toUpperCase(),
                            getDirName(suspendedTid.getItvDir())),
                        String.format(MAIL_MSG, suspendedTid.getSysError()),
                        validMails);
                } catch (MultiProfileException e) {
                    log.error("acceptTicket get profile error: {}", e.getMessage());
                } catch (Exception e) {
                    log.error("acceptTicket send mail error: {}", e.getMessage());
                }
                // The summary event is logged only when the number of suspension records reaches
                // exactly 1, 10 or 100. It lists each affected bank once, sorted.
                int tidCnt = suspendedTids.size();
                if (tidCnt == 1 || tidCnt == 10 || tidCnt == 100) {
                    List<Event> events =
                        suspendedTids.stream()
                            .map(SuspendedTid::getStrId)
                            .distinct()
                            .sorted()
                            .map(s -> new Event(
                                "Приостановлена обработка для филиала " + s,
                                "Приостановка обработки", EventStates.WARNING))
                            .collect(Collectors.toList());
                    if (isLogger)
                        loggerService.asyncLogActionEvents(PluginActions.FOIV_ITV_SUSPEND,
                        "Приостановка обработки обмена по ИТВ (" + tidCnt + ")", ActionStates.WARNING, events);
                }
            }
            // Both blocks test the returning ticket's strId, so one ticket can finish a deferred
            // clean-up and release the delayed tickets of the same bank in one step.
            if (nomore) {
                /* Если не осталось тикетов филиала в обработке, то выполняем
                 * отложенную команду филиала */
                if (ticket.getStrId().equals(deferredStrId)) {
                    log.trace("acceptTicket clean deferred: {}", deferredStrId);
                    multiProfileService.cleanDeferredProfile(deferredStrId);
                    deferredStrId = null;
                }
                /* Если не осталось тикетов текущего профиля в обработке, то запускаем тикеты отложенного профиля */
                if (ticket.getStrId().equals(delayedStrId)) {
                    log.trace("acceptTicket start delayed: {}({})", delayedStrId,
                        delayedTickets == null ? 0 : delayedTickets.size());
                    if (delayedTickets != null)
                        workTickets.addAll(delayedTickets);
                    delayedStrId = null;
                    delayedTickets = null;
                }
            }
            // Сохраняем статистику обработки
            if (ticket.isTicketStat()) {
                synchronized (monitorStat) {
                    try {
                        monitorStat.addTicketStat(name, workTime, ticket.createOrGetTicketStat());
                    } catch (MonitorStatException e) {
                        log.error("acceptTicket add stat error ({}): {}",
                            ticket.getId(), e.getMessage());
                    }
                }
                log.trace("Ticket Statistic ({}:{}): {}", ticket.getId(),
                    workTime, ticket.createOrGetTicketStat().toString());
            } else
                log.warn("acceptTicket {}: no ticket stat", ticket.getId());
            /* Возвращаем тикет только актуального генератора (поколения) */
            Long genId = generation.get(ticket.getStrId());
            // Stale tickets are dropped here. A current ticket goes to suspendedTickets on a
            // system error, otherwise to the tail of the queue.
            if (genId != null && genId == ticket.getGenId()) {
                // Приостановленные ИТВ возвращаем в отдельный список
                if (ticket.isSystemError())
                    suspendedTickets.add(ticket);
                else
                    workTickets.add(ticket);
            }
        }
    }

    /* Интервал обработки тикета для направления */
    private int getTicketInterval(ItvDir itvDir) {
        // Directions other than in and out fall back to 60.
        return switch (itvDir) {
            case DIR_IN -> ticketInInterval;
            case DIR_OUT -> ticketOutInterval;
            default -> 60;
        };
    }

    /* Русское название направления для сообщения оператору */
    private String getDirName(String dir) {
        // Takes the direction as text, as SuspendedTid stores it. Any other value gives the
        // generic name.
        return switch (dir) {
            case "DIR_IN" -> "Прием";
            case "DIR_OUT" -> "Отправка";
            default -> "Неизвестно";
        };
    }

    /**
     * Linear scan over all suspension records; callers hold the workTickets monitor.
     */
    private boolean isTicketSuspended(String tid) {
        return suspendedTids.stream()
            .anyMatch(t -> t.getTid().equals(tid));
    }

    /**
     * Returns the first record with this ticket id, or null if there is none.
     */
    private SuspendedTid getSuspendedTicket(String tid) {
        Optional<SuspendedTid> suspendedTicket =
            suspendedTids.stream()
                .filter(t -> t.getTid().equals(tid))
                .findFirst();
        if (suspendedTicket.isPresent())
            return suspendedTicket.get();
        return null;
    }

    /**
     * Проверка признака приостановки тикетов для банка и ИТВ+Direction
     *
     * @param strId банка
     * @param foivItv ИТВ
     * @param itvDir направление
     * @return результат: true - приостановлены, false - не приостановлены
     */
    private boolean hasTicketsSuspended(String strId, FoivItv foivItv, ItvDir itvDir) {
        // Matches on bank, ITV id and direction name through SuspendedTid.isMatch.
        return suspendedTids.stream()
            .anyMatch(t -> t.isMatch(strId, foivItv.getId(), itvDir.name()));
    }

    /**
     * Сохранение информации об останове обработчика.
     *
     * @param stopReason причина остановки
     */
    private void acceptStop(StopReason stopReason) {
        // Logs under its own monitor. On abort it also writes the counts of active in-out, done,
        // stopped and cancelled processes at trace level.
        synchronized (this.stopReason) {
            if (stopReason.isAbort()) {
                log.error("Stop Process: aborted '{}'", stopReason.getMessage());
                log.trace("proc active: {}", getProcessInOutActiveNum());
                log.trace("proc done: {}", getProcessDoneNum());
                log.trace("proc stopped: {}", getProcessStoppedNum());
                log.trace("proc canceled: {}", getProcessCancelledNum());
            } else {
                log.trace("Stop Process: ok");
            }
        }
    }

    /**
     * Получение списка обрабатываемых идентификаторов
     *
     * @param strId идентификатор банка
     * @return идентификаторы
     */
    private Map<String, String> getBankProcessedTickets(String strId) {
        // Returns the live map. It is null if the bank never had a ticket in flight or its entry
        // was removed.
        return processedTicket.get(strId);
    }

    /**
     * Проверка выполнения нитей обработки
     *
     * @return результат: true - работают, false - нет.
     */
    private boolean isTicketsProcessing() {
        // Workers that are not suspended count as processing even with nothing in flight.
        if (!workerSuspended)
            return true;
        return processedTicket
            .values()
            .stream()
            .filter(Objects::nonNull)
            .anyMatch(s -> !s.isEmpty());
    }

    /**
     * Получение имени нити, обрабатывающей тикет.
     *
     * @param ticket тикет
     * @return имя нити
     */
    private String getTicketProcessName(WorkTicket ticket) {
        // Returns null, with an error log, when the bank has no in-flight map; an unknown ticket
        // id in an existing map also gives null.
        synchronized(processedTicket) {
            Map<String, String> tickets = getBankProcessedTickets(ticket.getStrId());
            if (tickets != null)
                return tickets.get(ticket.getId());
            log.error("getTicketProcessName no ticket: {}", ticket.getId());
        }
        return null;
    }

    /**
     * Удаление из списка обрабатываемых тикетов.
     *
     * @param ticket тикет
     * @return результат: true - больше тикетов для банка нет, false - есть
     */
    private boolean removeProcessedTicket(WorkTicket ticket) {
        // Returns true when the bank's map becomes empty. The bank's entry is removed only if the
        // bank no longer has a generation. A running bank keeps its empty map, which callers treat
        // as nothing in flight.
        boolean noTicket = false;
        synchronized(processedTicket) {
            Map<?, ?> tickets = getBankProcessedTickets(ticket.getStrId());
            if (tickets != null) {
                if (tickets.remove(ticket.getId()) == null)
                    log.error("removeProcessedTicket no ticket: {}", ticket.getId());
                noTicket = tickets.isEmpty();
                if (!isBankProcessed(ticket.getStrId()) && noTicket)
                    processedTicket.remove(ticket.getStrId());
            } else
                log.error("removeProcessedTicket no bank: {}", ticket.getStrId());
        }
        return noTicket;
    }

    /**
     * Добавление тикета в список обрабатываемых.
     *
     * @param ticket тикет
     * @param name имя нити
     */
    private void addProcessedTicket(WorkTicket ticket, String name) {
        // Creates the bank's map on first use, sized for two directions per ITV. A ticket id that
        // is already present is overwritten with the new thread name and logged.
        synchronized(processedTicket) {
            Map<String, String> tickets = getBankProcessedTickets(ticket.getStrId());
            if (tickets == null) {
                tickets = new ConcurrentHashMap<>(threadPerBankMax);
                processedTicket.put(ticket.getStrId(), tickets);
            }
            if (tickets.put(ticket.getId(), name) != null)
                log.error("addProcessedTicket already processed: {}", ticket.getId());
        }
    }

    /**
     * Приостановка обработки для указанного банка и его направлений.
     *
     * @param strId идентификатор банка
     * @param defer отложенное выполнение
     */
    private void suspendBank(String strId, boolean defer) {
        // Removing the generation makes every queued or returning ticket of this bank stale. The
        // bank's disabled tickets are discarded.
        synchronized(workTickets) {
            generation.remove(strId);
            disabledTickets.removeIf(t -> t.getStrId().equals(strId));
        }
        // The enabled set goes too, so isTidEnabled is false for all of the bank's ids.
        cleanEnabledTicket(strId);
        // With nothing in flight, the bank's map is dropped. Otherwise, with defer, the bank is
        // recorded so that acceptTicket runs the profile's deferred clean-up when the last ticket
        // comes back. Without defer, or with no map at all, no clean-up is scheduled.
        synchronized(processedTicket) {
            Map<String, String> tickets = getBankProcessedTickets(strId);
            if (tickets != null) {
                if (tickets.isEmpty())
                    processedTicket.remove(strId);
                else {
                    if (defer) {
                        deferredStrId = strId;
                    }
                }
            }
        }
    }

    /**
     * Held under the enabledIds monitor, like the other writes to that map.
     */
    private void cleanEnabledTicket(String strId) {
        synchronized (enabledIds) {
            enabledIds.remove(strId);
        }
    }

    /**
     * Проверка на обрабатываемый тикет
     *
     * @param strId идентификатор банка
     * @param ticketId идентификатор тикета. @see WorkTicket#getId
     * @return результат: true - обрабатывается, false - нет.
     */
    private boolean isTicketProcessed(String strId, String ticketId) {
        // A bank with no in-flight map gives false.
        Map<?, ?> tickets = getBankProcessedTickets(strId);
        if (tickets != null)
            return tickets.containsKey(ticketId);
        return false;
    }

    /**
     * Получение числа обрабатываемых тикетов
     *
     * @return число обрабатываемых тикетов
     */
    private ProcessCount getProcessedTicketCount() {
        // Counts tickets in flight by the direction of the thread holding them, found by thread
        // name in processes. Names are gathered into a set per bank, so one thread counts once per
        // bank. A name missing from processes, for example after cleanProcesses removed it, is not
        // counted.
        ProcessCount count;
        synchronized (processedTicket) {
            count = ProcessCount.make(
                Math.toIntExact(processedTicket.values().stream()
                    .map(s -> getProcessesItvDir(s.values(), ItvDir.DIR_BOTH))
                    .mapToLong(Collection::size).sum()),
                Math.toIntExact(processedTicket.values().stream()
                    .map(s -> getProcessesItvDir(s.values(), ItvDir.DIR_IN))
                    .mapToLong(Collection::size).sum()),
                Math.toIntExact(processedTicket.values().stream()
                    .map(s -> getProcessesItvDir(s.values(), ItvDir.DIR_OUT))
                    .mapToLong(Collection::size).sum()));
        }
        return count;
    }

    /**
     * Just the in-out part of getProcessedTicketCount.
     */
    private int getProcessedInOutTicketCount() {
        synchronized (processedTicket) {
            return Math.toIntExact(
                processedTicket.values().stream()
                    .map(s -> getProcessesItvDir(s.values(), ItvDir.DIR_BOTH))
                    .mapToLong(Collection::size).sum());
        }
    }

    /**
     * Keeps the names of threads with the given direction; duplicate names collapse into one.
     */
    private Set<String> getProcessesItvDir(Collection<String> procName, ItvDir itvDir) {
        return procName.stream()
            .filter(n -> isProcessItvDir(n, itvDir))
            .collect(Collectors.toSet());
    }

    /**
     * Linear search in processes by name and direction.
     */
    private boolean isProcessItvDir(String procName, ItvDir itvDir) {
        return
            processes.stream().anyMatch(p -> p.getProcName().equals(procName) && p.getProcDir() == itvDir);
    }

    /**
     * Получение максимального число нитей обработки
     *
     * @return максимальное число
     */
    private int getMaxProcesses() {
        // Uses the configured maximum, re-read on every call.
        return configService == null ? DEF_PROCESSES : configService.getProcessMax();
    }

    /**
     * Получение идентификаторов билетов для обработки
     *
     * @param strId идентификатор банка
     * @return идентификаторы
     */
    private List<String> getTicketIdsInQueue(String strId) {
        // Sorted ids of one bank's queued tickets, used for logging in startBankProcessing.
        return workTickets
            .stream()
            .filter(t -> t.getStrId().equals(strId))
            .map(WorkTicket::getId)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Получение списка обработки тикетов
     *
     * @return идентификаторы тикетов
     */
    @Override
    public List<String> getTicketIdsInQueue() {
        // Sorted ids of all queued tickets. Parked and in-flight tickets are not in the queue.
        return workTickets.stream().map(WorkTicket::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Получение списка поколений обработки для каждого банка
     *
     * @return список поколений
     */
    @Override
    public List<String> getGeneration() {
        // Entries are formatted as "strId = generation" and sorted as strings.
        return generation
            .entrySet()
            .stream()
            .map(e -> e.getKey() + " = " + e.getValue())
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Получение списка обрабатываемых тикетов обработки
     *
     * @return идентификаторы тикетов
     */
    @Override
    public List<String> getProcessedTicketIds() {
        // Ids of the tickets in flight across all banks, sorted.
        return processedTicket.values()
            .stream()
            .map(Map::keySet)
            .flatMap(Collection::stream)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Получение ИД приостановленных токенов.
     *
     * @return список идентификаторов
     */
    @Override
    public List<String> getSuspendedTicketIds() {
        // Ids from the suspension records. These may include ids whose ticket is still queued or
        // in flight, unlike getSuspendedTids(), which lists parked tickets.
        synchronized (workTickets) {
            return suspendedTids.stream().map(SuspendedTid::getTid).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Получение приостановленных токенов определенного банка.
     *
     * @param strId идентификатор банка
     * @return токены
     */
    @Override
    public Set<SuspendedTid> getSuspendedTids(String strId) {
        // A copy of this bank's suspension records, taken under the workTickets monitor.
        synchronized (workTickets) {
            return suspendedTids.stream().filter(s -> s.getStrId().equals(strId)).collect(Collectors.toSet());
        }
    }

    /**
     * Ticket ids of this bank's suspension records.
     */
    @Override
    public Set<String> getSuspendedItvIds(String strId) {
        synchronized (workTickets) {
            return suspendedTids.stream().filter(s -> s.getStrId().equals(strId)).map(SuspendedTid::getTid).collect(Collectors.toSet());
        }
    }

    /**
     * Получение списка идентификаторов приостановленных тикетов
     *
     * @return идентификаторы тикетов
     */
    @Override
    public Set<String> getSuspendedTids() {
        // Ids of the tickets actually parked in suspendedTickets.
        return suspendedTickets
            .stream()
            .map(WorkTicket::getId)
            .collect(Collectors.toSet());
    }
    /**
     * Получение списка исполняющихся нитей обработчиков.
     *
     * @return список нитей
     */
    @Override
    public List<String> getProcessingWorker() {
        // Names of the threads holding tickets, sorted. A thread appears once for each ticket it
        // holds.
        return processedTicket
            .values()
            .stream()
            .map(Map::values)
            .flatMap(Collection::stream)
            .sorted()
            .collect(Collectors.toList());
    }

    /**
     * Получение списка активных ИТВ и направлений для банка.
     *
     * @param strId ИД банка
     * @return активные ИТВ и направления
     */
    @Override
    public List<String> getEnabledTicketIds(String strId) {
        // Sorted enabled ids for a bank; a bank without a set gives an empty list.
        Set<String> tids = enabledIds.get(strId);
        if (tids != null) {
            return tids.stream().sorted().collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Получение списка отключенных ИТВ и направлений
     *
     * @return список отключенных ИТВ и направлений
     */
    @Override
    public List<String> getDisabledTicketIds() {
        // Sorted ids of tickets parked because their id was not enabled.
        return disabledTickets.stream().map(WorkTicket::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Получение идентификатора банка с отложенным выполнением команды.
     *
     * @return идентфикатор банка
     */
    @Override
    public String getDeferredStrId() {
        // The unset state comes back as an empty string, so callers such as startBankProcessing
        // can compare with equals directly.
        return deferredStrId == null ? "" : deferredStrId;
    }

    /**
     * Получение идентификатора банка с отложенным запуском.
     *
     * @return идентфикатор банка
     */
    @Override
    public String getDelayedStrId() {
        // Same convention as getDeferredStrId.
        return delayedStrId == null ? "" : delayedStrId;
    }

    /**
     * Test entry that creates tickets for a profile without the blocked and delay checks of the
     * public method.
     */
    public void setupTestTicket(Profile profile, Collection<FoivItv> enabledItv)
        throws ProcessManagerException, BankIdCheckException, WorkTicketException {
        startBankProcessing(profile, enabledItv, false);
    }

    /**
     * Test entry into the ticket selection that threads use, with a given thread name and
     * direction.
     */
    public WorkTicket getTestTicket(String name, ItvDir itvDir) {
        return getTicketForProcessRun(ProcessRunInfo.make(name, itvDir));
    }

    /**
     * Test entry into the ticket return path, with the same side effects as a real thread's
     * return.
     */
    public void acceptTestTicket(WorkTicket ticket) {
        acceptTicket(ticket);
    }

    /**
     * Returns the shared instance; readers should take its monitor, as the code in this class
     * does.
     */
    @Override
    public MonitorStat getMonitorStat() {
        return monitorStat;
    }

    /**
     * Given to each thread when runProcessesInOut creates it, so it must be set before threads
     * start. Threads already running keep the reference they got.
     */
    @Override
    public void setRefStop(final Consumer<StopReason> refStop) {
        this.refStop = refStop;
    }

    /**
     * Same rule as refStop: set it before runProcessesInOut, because existing threads keep the
     * earlier value.
     */
    @Override
    public void setRefState(final Consumer<StateWorker> refState) {
        this.refState = refState;
    }

    /**
     * Bookkeeping for one submitted thread: its number, name and direction, fixed at creation, its
     * Future, and a flag set once a targeted stop has been sent.
     */
    private static class ProcessInfo {
        private final int procNum;
        private final String procName;
        private final ItvDir procDir;
        /**
         * A plain field, set by stopProcess and read by the counters.
         */
        private boolean stopped;
        private final Future<ProcessStat> stat;

        public ProcessInfo(Future<ProcessStat> stat, int procNum, String procName, ItvDir procDir) {
            this.procNum = procNum;
            this.procName = procName;
            this.procDir = procDir;
            this.stat = stat;
            stopped = false;
        }

        public void setStopped() {
            stopped = true;
        }

        /**
         * Active only while the task has not completed and no targeted stop has been sent. A
         * thread with the stopped flag may still be running and holding a ticket.
         */
        public boolean isActive() {
            return !stat.isDone() && !stat.isCancelled() && !stopped;
        }

        public int getProcNum() {
            return procNum;
        }

        public String getProcName() {
            return procName;
        }

        public ItvDir getProcDir() {
            return procDir;
        }

        public boolean isStopped() {
            return stopped;
        }

        public Future<ProcessStat> getStat() {
            return stat;
        }
    }
}
