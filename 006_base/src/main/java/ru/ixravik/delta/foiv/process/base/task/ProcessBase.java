/*
 * Base for worker tasks that hold at most one work ticket at a time and are steered by commands
 * from a shared RxJava subject. setup wires the name, direction, subject and callbacks, and init
 * then subscribes doCommand, doError and doComplete. Commands flip the running and done flags,
 * which are read through isRunningAndNoBreak and isDone. Tickets are fetched and handed back
 * through the supplied functions under ticketLock, and each return is added to the ProcessStat
 * that closeAndGetStatistics hands out after disposing the subscription.
 */
package ru.ixravik.delta.foiv.process.base.task;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.enums.WorkCommand;
import ru.ixravik.delta.foiv.common.events.ProcessCommandEvent;
import ru.ixravik.delta.foiv.common.service.EventService;
import ru.ixravik.delta.foiv.process.base.dto.ProcessRunInfo;
import ru.ixravik.delta.foiv.process.base.model.ProcessCommand;
import ru.ixravik.delta.foiv.process.base.model.ProcessStat;
import ru.ixravik.delta.foiv.process.base.model.StateWorker;
import ru.ixravik.delta.foiv.process.base.model.StopReason;
import ru.ixravik.delta.foiv.process.base.model.WorkTicket;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;

public abstract class ProcessBase implements Callable<ProcessStat> {
    private static final Logger log = LoggerFactory.getLogger(ProcessBase.class);
    /**
     * Message templates that take the worker name, and for ERR_EXC also the error text.
     */
    static final String ERR_INT = "%s: обработка прервана";
    static final String ERR_EXC = "%s: ошибка '%s'";

    private String name;
    private int num;
    private ItvDir itvDir;

    /**
     * Guards fetching, returning and replacing ticket, and the BREAKID check against it, so a
     * break request cannot hit a ticket that is being swapped out.
     */
    private final Object ticketLock = new Object();
    private WorkTicket ticket;

    private Consumer<WorkTicket> refReturnTicket;
    private Function<ProcessRunInfo, WorkTicket> refGetTicketInfo;
    private Consumer<StopReason> refStop;
    private Consumer<StateWorker> refState = null;
    private Disposable subscriber;

    /**
     * done and running are volatile because command callbacks change them while other threads poll
     * isDone and isRunningAndNoBreak. lastState is touched only inside isRunning.
     */
    private volatile boolean done = false;
    private volatile boolean running = false;
    private boolean lastState = false;
    /**
     * Set when a BREAKID command names the current ticket, and it keeps isRunningAndNoBreak false
     * until that ticket is returned.
     */
    private volatile boolean breakOnce = false;

    /**
     * Cumulative statistics for this worker, reset on START and handed out by
     * closeAndGetStatistics.
     */
    private final ProcessStat stat = new ProcessStat();

    private Subject<ProcessCommand> subject;

    private EventService eventService;

    /**
     * Disposes the command subscription made by init, then returns the accumulated statistics.
     */
    ProcessStat closeAndGetStatistics() {
        subscriber.dispose();
        return stat;
    }

    private boolean isRunning() {
        // используется в isRunningAndNoBreak
        boolean curRun = running;
        // Reports to refState only when running changes. Example: a switch from false to true
        // sends one state with true, and later calls send nothing until it flips back.
        if (curRun && !lastState || !curRun && lastState) {
            lastState = curRun;
            refState.accept(StateWorker.getStateWorker(num, lastState));
        }
        return curRun;
    }

    public boolean isRunningAndNoBreak() {
        return isRunning() && !breakOnce;
    }

    /**
     * Must be called before init, which subscribes to the subject passed here. The worker name is
     * prefix plus num, so "w" and 3 give "w3".
     */
    public void setup(final String prefix, final int num, final ItvDir itvDir,
                      final Subject<ProcessCommand> subject,
                      Function<ProcessRunInfo, WorkTicket> refGetTicketInfo,
                      Consumer<WorkTicket> refReturnTicket,
                      Consumer<StopReason> refStop,
                      Consumer<StateWorker> refState,
                      boolean running,
                      EventService eventService) {
        this.num = num;
        this.name = prefix + num;
        this.itvDir = itvDir;
        stat.setName(this.name);
        this.subject = subject;
        this.refGetTicketInfo = refGetTicketInfo;
        this.refReturnTicket = refReturnTicket;
        this.refStop = refStop;
        this.refState = refState;
        this.running = running;
        this.eventService = eventService;
    }

    public boolean isSystemError() {
        return isTicket() && ticket.isSystemError();
    }

    public void setSystemError(String errText) {
        if (isTicket()) {
            ticket.setSystemError(errText);
        }
    }

    /**
     * Null or blank text is replaced by a placeholder so the ticket is still marked as a system
     * error, and the ticket is returned as not processed.
     */
    public void returnTicketWithSystemError(String errText) {
        if (isTicket()) {
            ticket.setSystemError(errText == null || errText.isBlank() ? "<неизвестно>" : errText);
        }
        returnTicket(false);
    }

    public void returnTicket() {
        returnTicket(true);
    }

    /**
     * Counts the ticket as a success only when it was processed and has no system error, hands it
     * back through refReturnTicket and clears the break flag. Does nothing when no ticket is held.
     */
    public void returnTicket(boolean processed) {
        synchronized (ticketLock) {
            if (isTicket()) {
                stat.updateStat(ticket.getWorkMillis(), !ticket.isSystemError() && processed);
                refReturnTicket.accept(ticket);
                ticket = null;
                breakOnce = false;
            }
        }
    }

    /**
     * A held ticket is returned as processed before the next one is fetched with this worker's
     * name and direction. Both steps run under the lock, so no command can act between them.
     */
    public void receiveTicket() {
        synchronized (ticketLock) {
            if (isTicket()) {
                returnTicket();
            }
            ticket = refGetTicketInfo.apply(ProcessRunInfo.make(
                    getName(),
                    getItvDir()
            ));
        }
    }

    public boolean isTicket() {
        return ticket != null;
    }

    /**
     * Joins the id and generation number, so id "abc" with genId 5 gives "abc(5)"; returns null
     * when no ticket is held.
     */
    public String getTicketInfo() {
        if (isTicket()) {
            return ticket.getId() + String.format("(%d)", ticket.getGenId());
        }
        return null;
    }

    public String getTicketId() {
        if (isTicket()) {
            return ticket.getId();
        }
        return null;
    }

    public String getTicketStrId() {
        if (isTicket()) {
            return ticket.getStrId();
        }
        return null;
    }

    /**
     * Returns 0 when no ticket is held.
     */
    public int getTicketIntId() {
        if (isTicket()) {
            return ticket.getIntId();
        }
        return 0;
    }

    public FoivItv getTicketFoiv() {
        if (isTicket()) {
            return ticket.getFoivItv();
        }
        return null;
    }

    public ItvDir getTicketItvDir() {
        if (isTicket()) {
            return ticket.getItvDir();
        }
        return null;
    }

    /**
     * Without a subject, the worker is marked stopped and done at once and never receives
     * commands.
     */
    protected void init() {
        if (subject != null) {
            log.info("init '{}' subscribe", name);
            this.subscriber = subject
                    .subscribe(this::doCommand, this::doError, this::doComplete);
        } else {
            log.error("init '{}' no subscribed", name);
            running = false;
            done = true;
        }
    }

    protected void doCommand(ProcessCommand comm) {
        // The first switch only logs and the second changes state. START only resets statistics
        // and leaves running as setup or RESUME set it.
        switch (comm.getCommand()) {
            case START:
                log.info("doCommand '{}' ({}): {}", name, itvDir.toString(), comm.getCommand().toString());
                break;
            case SUSPEND:
            case RESUME:
            case STOP:
                log.info("doCommand '{}': {}", name, comm.getCommand().toString());
                break;
        }
        switch (comm.getCommand()) {
            case START:
                stat.reset();
                break;
            case SUSPEND:
                running = false;
                eventService.publishEventSync(new ProcessCommandEvent(this, num, name, WorkCommand.SUSPEND));
                break;
            case RESUME:
                running = true;
                eventService.publishEventSync(new ProcessCommandEvent(this, num, name, WorkCommand.RESUME));
                break;
            case STOP:
                running = false;
                done = true;
                eventService.publishEventSync(new ProcessCommandEvent(this, num, name, WorkCommand.STOP));
                subscriber.dispose();
                break;
            // Unlike STOP, this acts only on the worker whose num matches and publishes no event.
            case STOPNUM:
                if (getNum() == comm.getIntValue()) {
                    log.info("doCommand '{}': {} ({})", name, comm.getCommand().toString(), comm.getIntValue());
                    running = false;
                    done = true;
                    subscriber.dispose();
                }
                break;
            case BREAKID:
                // The comparison result is assigned, so a BREAKID for another ticket clears an
                // earlier break on this one. With no ticket held, the flag is left as it is.
                synchronized (ticketLock) {
                    if (isTicket()) {
                        breakOnce = getTicketStrId().equals(comm.getStrValue());
                        if (breakOnce) {
                            log.info("doCommand '{}': {} ({})", name, comm.getCommand().toString(), comm.getStrValue());
                        }
                    }
                }
                break;
        }
    }

    /**
     * A failed command stream ends the worker like STOP does, but publishes no event.
     */
    protected void doError(Throwable throwable) {
        log.error("doError '{}': {}", name, throwable.getMessage(), throwable);
        running = false;
        done = true;
        subscriber.dispose();
    }

    /**
     * A completed command stream ends the worker the same way as an error.
     */
    protected void doComplete() {
        log.info("doComplete '{}'", name);
        running = false;
        done = true;
        subscriber.dispose();
    }

    /**
     * A null error means a normal stop, and any text marks the stop as failed.
     */
    protected void onStop(String error) {
        StopReason stopReason = error == null ? StopReason.getOk(num) : StopReason.getFail(num, error);
        refStop.accept(stopReason);
    }

    /**
     * These helpers record into the current ticket's own statistics, not into stat, and do nothing
     * when no ticket is held.
     */
    protected void addNoPacketStat(long packTime) {
        if (!isTicket()) {
            return;
        }
        ticket.createOrGetTicketStat().addNoPacketStat(packTime);
    }

    protected void addPacketErrorStat(long packTime) {
        if (!isTicket()) {
            return;
        }
        ticket.createOrGetTicketStat().addPacketErrorStat(packTime);
    }

    protected void addPacketStat(long packSize, long packTime) {
        if (!isTicket()) {
            return;
        }
        ticket.createOrGetTicketStat().addPacketStat(packSize, packTime);
    }

    protected void addPacketContentStat(long packSize, int packFileCnt, long packFileSize, long packTime) {
        if (!isTicket()) {
            return;
        }
        ticket.createOrGetTicketStat().addPacketContentStat(packSize, packFileCnt, packFileSize, packTime);
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public ItvDir getItvDir() {
        return itvDir;
    }

    public boolean isDone() {
        return done;
    }
}
