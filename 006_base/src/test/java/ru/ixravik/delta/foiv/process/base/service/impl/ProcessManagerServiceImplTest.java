/*
 * Drives ProcessManagerServiceImpl with real handler threads and mocked configuration, profile,
 * shell, notification and logging services, checking the outcome through its public queries. setUp
 * caps the pool at four handlers, calls init and registers callbacks that append each stop reason
 * and worker state to thread-safe lists, which handler threads fill while the test polls them with
 * await. Control follows a fixed order: handlers from runProcessesInOut, then startWorker, then
 * resumeWorker. Bank tickets come from startBankProcessing, go out through getTestTicket and
 * return through acceptTestTicket, and a stopped bank's old tickets are never reissued.
 */
package ru.ixravik.delta.foiv.process.base.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ixravik.delta.foiv.common.model.notification.NoticeTopic;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.EventService;
import ru.ixravik.delta.foiv.common.service.ProcessConfigService;
import ru.ixravik.delta.foiv.process.base.dto.ProcessCount;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.model.StateWorker;
import ru.ixravik.delta.foiv.process.base.model.StopReason;
import ru.ixravik.delta.foiv.process.base.model.WorkTicket;
import ru.ixravik.delta.foiv.process.base.task.ProcessExample;
import ru.ixravik.delta.foiv.profile.dto.BankIds;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileWarnException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.service.MultiProfileService;
import ru.ixravik.delta.foiv.profile.utility.ProfileUtil;
import ru.ixravik.delta.foiv.shellapi.service.LoggerService;
import ru.ixravik.delta.foiv.shellapi.service.NotifyService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

/**
 * The process manager as ProcessControlService drives it: handler threads (the program's own
 * ProcessExample, as in process.test mode) started, the worker started, resumed, suspended and
 * stopped with the reasons the handlers report; and the bank tickets it hands out, parks, suspends
 * and drops.
 */
class ProcessManagerServiceImplTest {

    /**
     * The profile below fills regnom 12 and depnom 3 to match this id, and its int form 100120003
     * is the one stubbed in getEnabledItvId.
     */
    private static final String STR_ID = "0012/0003";

    private ProcessConfigService processConfigService;
    private MultiProfileService multiProfileService;
    private ShellService shellService;
    private NotifyService notifyService;
    private ProcessManagerServiceImpl manager;
    /**
     * Handler threads append while the test thread reads; appends keep arrival order, which the
     * subList check in the abort test relies on.
     */
    private final List<StopReason> stops = new CopyOnWriteArrayList<>();
    private final List<StateWorker> states = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() {
        ConfigService configService = mock(ConfigService.class);
        // Pool limit of four handlers shared by every direction; getTicketInterval returns 0 for
        // any key.
        when(configService.getProcessMax()).thenReturn(4);
        when(configService.getTicketInterval(anyString())).thenReturn(0);
        processConfigService = mock(ProcessConfigService.class);
        multiProfileService = mock(MultiProfileService.class);
        shellService = mock(ShellService.class);
        notifyService = mock(NotifyService.class);
        manager = new ProcessManagerServiceImpl(processConfigService, configService, multiProfileService,
                shellService, mock(LoggerService.class), notifyService, mock(EventService.class));
        // The callbacks are registered right after init and before any handler starts, so every
        // report lands in the lists.
        manager.init();
        manager.setRefStop(stops::add);
        manager.setRefState(states::add);
    }

    @AfterEach
    void tearDown() {
        // Ends any handlers a test left running, waiting up to ten seconds, so threads do not
        // carry into the next test.
        manager.stopAndWaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Commands reach only handlers that have subscribed; the program gives them 5 s (SetupThread)
     * before it starts the worker.
     */
    private static void letHandlersSubscribe() throws InterruptedException {
        // A fixed 500 ms pause, a tenth of the program's own wait before it starts the worker.
        Thread.sleep(500);
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds; the assertion in the loop fails the test after
        // the deadline, so an unmet condition cannot hang it.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not reached in time").isLessThan(end);
            Thread.sleep(20);
        }
    }

    /** A bank profile of system PSD using ITVs mz and ns, ns with its outgoing side locked. */
    private static Profile profile() throws Exception {
        String xml;
        // Starts from the default profile template on the test classpath and fills it by plain
        // text replacement.
        try (InputStream is = ProcessManagerServiceImplTest.class.getResourceAsStream("/xml/profile-foiv-def.xml")) {
            xml = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets the lazy .*? span lines, so only the first used after itv-mz is flipped, and
        // for itv-ns the first used and the first lock-out after it; every other ITV stays unused.
        xml = xml.replace("<regnom></regnom>", "<regnom>12</regnom>").replace("<depnom></depnom>", "<depnom>3</depnom>")
                .replace("<fname></fname>", "<fname>Банк</fname>")
                .replace("<mail-admin></mail-admin>", "<mail-admin>admin@bank.ru</mail-admin>")
                .replaceFirst("(?s)(<itv-mz>.*?)<used>false</used>", "$1<used>true</used>")
                .replaceFirst("(?s)(<itv-ns>.*?)<used>false</used>(.*?)<lock-out>false</lock-out>",
                        "$1<used>true</used>$2<lock-out>true</lock-out>");
        return ProfileUtil.xmlToProfile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
    }

    private static String tid(FoivItv itv, ItvDir dir) {
        // Same dash-joined shape that TicketUtil.makeId builds, bank id then ITV id then
        // direction.
        return STR_ID + "-" + itv.getId() + "-" + dir;
    }

    @Test
    void workerRunsThroughStartResumeAndSuspendWithItsHandlers() throws Exception {
        // With no handler started, startWorker and resumeWorker each refuse with their own
        // message.
        assertThatThrownBy(manager::startWorker).isInstanceOf(ProcessManagerException.class)
                .hasMessage("Процессы обработки не запущены");
        assertThatThrownBy(manager::resumeWorker).isInstanceOf(ProcessManagerException.class)
                .hasMessage("Обработчики не запущены");

        // One handler per direction, both ways, in and out, three in all.
        ProcessCount count = manager.runProcessesInOut(ProcessExample::new, 1, 1, 1);
        assertThat(count.getCount()).isEqualTo(3);
        assertThat(manager.isProcessesRunning()).isTrue();
        letHandlersSubscribe();

        Profile profile = profile();
        when(processConfigService.getEnabledItvId(100120003)).thenReturn(Set.of("mz"));
        // Only mz is enabled for the bank, so the ns DIR_IN ticket gets parked once handlers ask
        // for work.
        manager.startBankProcessing(new BankIds(profile, false), profile);
        // A started worker begins suspended; only resumeWorker lets the handlers run, and a second
        // start is refused.
        manager.startWorker();
        assertThat(manager.isWorkerRunning()).isTrue();
        assertThat(manager.isWorkerSuspended()).isTrue();
        assertThatThrownBy(manager::startWorker).hasMessage("Обработчики уже запущены");

        manager.resumeWorker();
        assertThat(manager.isWorkerSuspended()).isFalse();
        // every handler reports that it runs, and the disabled ns ticket is parked
        await(() -> states.stream().filter(StateWorker::isResumed).count() == 3);
        await(() -> manager.getDisabledTicketIds().contains(tid(FoivItv.ITV_NS, ItvDir.DIR_IN)));

        // suspendWorker also ends the handler threads: each of the three reports a non-abort stop
        // with its number, and resume then has nothing to resume.
        manager.suspendWorker();
        assertThat(manager.isWorkerRunning()).isFalse();
        assertThat(manager.isProcessesRunning()).isFalse();
        await(() -> stops.size() == 3);
        assertThat(stops).allMatch(s -> !s.isAbort());
        assertThat(stops).extracting(StopReason::getProcNum).containsExactlyInAnyOrder(1, 2, 3);
        assertThatThrownBy(manager::resumeWorker).hasMessage("Обработчики не запущены");
        assertThat(manager.stopAndWaitTermination(5, TimeUnit.SECONDS)).isTrue();
    }

    @Test
    void interruptedHandlersReportAnAbortAndLimitsHold() throws Exception {
        // the pool limit (4) is shared by all directions
        ProcessCount count = manager.runProcessesInOut(ProcessExample::new, 3, 2, 2);
        // 3+2+2 handlers are asked for, but the limit caps the total at four, two of them running
        // both ways.
        assertThat(count.getCntInOut() + count.getCntIn() + count.getCntOut()).isEqualTo(4);
        assertThat(count.getCntInOut()).isEqualTo(2);
        letHandlersSubscribe();
        // fewer handlers are asked for: the surplus gets a stop by number
        count = manager.runProcessesInOut(ProcessExample::new, 1, 0, 1);
        assertThat(count.getCntInOut()).isEqualTo(1);
        assertThat(count.getCntIn()).isZero();
        await(() -> stops.size() == 2);
        assertThat(stops).noneMatch(StopReason::isAbort);

        // The two remaining handlers are running when stopAndWaitTermination interrupts them, so
        // both report aborts.
        manager.startWorker();
        manager.resumeWorker();
        assertThat(manager.stopAndWaitTermination(10, TimeUnit.SECONDS)).isTrue();
        await(() -> stops.size() == 4);
        // The first two entries are the surplus stops from above; the last two are aborts whose
        // message carries the handler's own number.
        assertThat(stops.subList(2, 4)).allMatch(StopReason::isAbort)
                .allMatch(s -> s.getMessage().equals("Process#" + s.getProcNum() + ": обработка прервана"));
        // After termination stopWorker refuses too, and resumeWorker gives its
        // stopped-or-never-started message.
        assertThatThrownBy(manager::stopWorker).isInstanceOf(ProcessManagerException.class);
        assertThatThrownBy(manager::resumeWorker).hasMessage("Процессы обработки остановлены или не запускались");
    }

    @Test
    void bankTicketsAreHandedOutParkedAndDroppedWithTheirGeneration() throws Exception {
        Profile profile = profile();
        BankIds ids = new BankIds(profile, false);
        when(processConfigService.getEnabledItvId(100120003)).thenReturn(Set.of("mz"));
        // Suspending a bank that was never started throws MultiProfileException.
        assertThatThrownBy(() -> manager.suspendProcessing(STR_ID, false)).isInstanceOf(MultiProfileException.class);

        // Built with true, BankIds starts no processing for the bank; the call with false below
        // does.
        manager.startBankProcessing(new BankIds(profile, true), profile);
        assertThat(manager.isBankProcessed(STR_ID)).isFalse();
        manager.startBankProcessing(ids, profile);
        // Three tickets: mz both ways and ns only incoming, since the profile locks ns's outgoing
        // side; ns is queued although not enabled.
        assertThat(manager.getTicketIdsInQueue()).containsExactlyInAnyOrder(
                tid(FoivItv.ITV_MZ, ItvDir.DIR_IN), tid(FoivItv.ITV_MZ, ItvDir.DIR_OUT), tid(FoivItv.ITV_NS, ItvDir.DIR_IN));

        // A DIR_OUT request gets the outgoing mz ticket and a DIR_BOTH request the incoming one;
        // ns is parked as disabled rather than handed out, so a third request gets null.
        WorkTicket out = manager.getTestTicket("P1", ItvDir.DIR_OUT);
        WorkTicket in = manager.getTestTicket("P2", ItvDir.DIR_BOTH);
        assertThat(out.getId()).isEqualTo(tid(FoivItv.ITV_MZ, ItvDir.DIR_OUT));
        assertThat(in.getId()).isEqualTo(tid(FoivItv.ITV_MZ, ItvDir.DIR_IN));
        assertThat(manager.getTestTicket("P3", ItvDir.DIR_BOTH)).isNull();
        assertThat(manager.getDisabledTicketIds()).containsExactly(tid(FoivItv.ITV_NS, ItvDir.DIR_IN));
        // Workers holding tickets are listed by the names passed to getTestTicket.
        assertThat(manager.getProcessingWorker()).containsExactly("P1", "P2");

        // ns switched on: its parked ticket goes back to the queue
        manager.enableItvProcessing(STR_ID, FoivItv.ITV_NS);
        assertThat(manager.getDisabledTicketIds()).isEmpty();
        assertThat(manager.getEnabledItvs(STR_ID)).containsExactlyInAnyOrder("mz", "ns");
        WorkTicket ns = manager.getTestTicket("P3", ItvDir.DIR_IN);
        assertThat(ns.getId()).isEqualTo(tid(FoivItv.ITV_NS, ItvDir.DIR_IN));

        // a failed ticket is suspended and announced, and comes back only when resumed
        when(multiProfileService.getProfileByStrId(STR_ID, false)).thenReturn(profile);
        // The profile lookup is stubbed before the failing accept; the mail checked below goes to
        // that profile's admin.
        out.setSystemError("нет связи");
        // A ticket carrying a system error is suspended instead of requeued, sends an async notice
        // with dir_out TRUE and mails the bank admin.
        manager.acceptTestTicket(out);
        assertThat(manager.getSuspendedTicketIds()).containsExactly(tid(FoivItv.ITV_MZ, ItvDir.DIR_OUT));
        verify(notifyService).asyncSendMessage(eq(NoticeTopic.TICKET_STATE), eq("нет связи"),
                eq(Map.of("strId", STR_ID, "itv", "itvMz", "dir_out", Boolean.TRUE)));
        verify(shellService).asyncSendMail(
                "ПП Дельта. ФОИВ. Приостановка обработки: филиал \"0012/0003\", ИТВ \"MZ\", направление \"Отправка\"",
                "Обмен приостановлен. Причина: нет связи", "admin@bank.ru");
        // A suspended ticket is not handed out again.
        assertThat(manager.getTestTicket("P1", ItvDir.DIR_OUT)).isNull();
        // The key is the ITV and the direction separated by a comma, with spaces trimmed; resuming
        // sends a synchronous notice with empty text and dir_out FALSE.
        manager.resumeSuspendedTickets(STR_ID, List.of(" itvMz , dir_out "));
        assertThat(manager.getSuspendedTicketIds()).isEmpty();
        verify(notifyService).sendMessage(NoticeTopic.TICKET_STATE, "",
                Map.of("strId", STR_ID, "itv", "itvMz", "dir_out", Boolean.FALSE));
        out = manager.getTestTicket("P1", ItvDir.DIR_OUT);
        assertThat(out.getId()).isEqualTo(tid(FoivItv.ITV_MZ, ItvDir.DIR_OUT));

        // the bank is stopped while its tickets are in hand: the stop waits for the last one
        manager.suspendProcessing(STR_ID, true);
        // With tickets still out, the stop is deferred: the bank is at once not processed, and
        // both checkProcessing and resumeProcessing refuse.
        assertThat(manager.isBankProcessed(STR_ID)).isFalse();
        assertThat(manager.getEnabledItvs(STR_ID)).isEmpty();
        assertThatThrownBy(() -> manager.checkProcessing(STR_ID)).isInstanceOf(MultiProfileWarnException.class);
        assertThatThrownBy(() -> manager.resumeProcessing(profile, null, Set.of(FoivItv.ITV_MZ)))
                .isInstanceOf(MultiProfileException.class);
        // Returning out and in is not enough; only the last outstanding ticket, ns, triggers
        // cleanDeferredProfile and ends the deferral.
        manager.acceptTestTicket(out);
        manager.acceptTestTicket(in);
        verify(multiProfileService, never()).cleanDeferredProfile(anyString());
        manager.acceptTestTicket(ns);
        verify(multiProfileService).cleanDeferredProfile(STR_ID);
        assertThat(manager.isDeferred(STR_ID)).isFalse();
        // tickets of the old generation never come back
        assertThat(manager.getTestTicket("P1", ItvDir.DIR_BOTH)).isNull();
        assertThat(manager.getTicketIdsInQueue()).isEmpty();

        // resumeProcessing with only mz restarts the bank: all three tickets are queued again, but
        // only the mz pair counts as enabled.
        manager.resumeProcessing(profile, null, Set.of(FoivItv.ITV_MZ));
        assertThat(manager.isBankProcessed(STR_ID)).isTrue();
        assertThat(manager.getTicketIdsInQueue()).hasSize(3);
        assertThat(manager.getEnabledTicketIds(STR_ID)).containsExactly(
                tid(FoivItv.ITV_MZ, ItvDir.DIR_IN), tid(FoivItv.ITV_MZ, ItvDir.DIR_OUT));

        // one bank at a time may be locked, and only by itself unlocked
        manager.lockProcessing(STR_ID);
        // A locked bank hands out no tickets, and while its lock is held another bank can neither
        // be locked nor unlocked.
        assertThat(manager.getTestTicket("P1", ItvDir.DIR_BOTH)).isNull();
        assertThatThrownBy(() -> manager.lockProcessing("0045/0000")).isInstanceOf(ProcessManagerException.class);
        assertThatThrownBy(() -> manager.unLockProcessing("0045/0000")).isInstanceOf(ProcessManagerException.class);
        manager.unLockProcessing(STR_ID);
        // Once unlocked, the queued mz tickets are handed out again.
        assertThat(manager.getTestTicket("P1", ItvDir.DIR_BOTH)).isNotNull();
    }
}
