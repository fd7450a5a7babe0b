/*
 * Runs the working ticket loop of a process. While not done, it takes a ticket, hands the work to
 * StreamProcessService together with callbacks into this process's run state and statistics, then
 * returns the ticket. With no ticket, or when suspended, it sleeps a multiple of the base delay.
 * The ticket's direction picks the handler: answerHandler for outgoing, requestHandler otherwise.
 * An interrupt ends the loop, other failures are stored as the first system error, and statistics
 * are returned after onStop.
 */
package ru.ixravik.delta.foiv.process.base.task;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.model.ProcessStat;
import ru.ixravik.delta.foiv.processing.dto.PacketStat;
import ru.ixravik.delta.foiv.processing.service.StreamProcessService;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;

public class ProcessHandler extends ProcessBase {
    private final static Logger log = LoggerFactory.getLogger(ProcessHandler.class);
    private final static int DEFBASE = 30_000;
    private final static int MINBASE = 10_000;
    private final static int MAXBASE = 60_000;

    /**
     * Sleep unit: the wait for a ticket lasts basedelayms, and the suspended wait lasts three
     * times that.
     */
    final int basedelayms;
    final static int suspendFactor = 3;
    final static int ticketFactor = 1;

    MultiProfileParService multiProfileParService;
    StreamProcessService streamProcessService;

    public ProcessHandler(int basedelay,
                          MultiProfileParService multiProfileParService,
                          StreamProcessService streamProcessService) {
        // Zero selects the 30000 ms default, and any value is then clamped to 10000..60000.
        // Example: 5000 becomes 10000, 0 becomes 30000, 90000 becomes 60000.
        this.basedelayms = limitInt(basedelay == 0 ? DEFBASE : basedelay, MINBASE, MAXBASE);
        this.multiProfileParService = multiProfileParService;
        this.streamProcessService = streamProcessService;
    }

    private static int limitInt(int val, int min, int max) {
        return Math.min(Math.max(val, min), max);
    }

    /**
     * Unpacks a PacketStat into the base method's four values, so this overload can be passed to
     * the stream service as a Consumer<PacketStat>.
     */
    public void addPacketContentStat(PacketStat parms) {
        addPacketContentStat(parms.getPackSize(), parms.getPackFileCnt(), parms.getPackFileSize(), parms.getPackTime());
    }

    @Override
    public ProcessStat call() throws BankIdCheckException, MismatchedItvParType, MultiProfileException {
        log.info("start '{}'", getName());
        init();
        int ticketCnt = 0;
        String errMsg = null;
        while (!isDone()) {
            try {
                // Each pass handles at most one ticket, or sleeps when the process is stopped or
                // broken.
                if (isRunningAndNoBreak()) { // !isStop && !isBreak
                    log.debug("{} state running", getName());
                    try {
                        Thread.sleep(0); // for test
                        receiveTicket();
                        if (isTicket()) {
                            ++ticketCnt;
                            log.info("{} ({}) get ticket (#{}): {}", getName(), getItvDir(), ticketCnt, getTicketInfo());
                            String strId = getTicketStrId();

                            // These method references let the service check the run state, record
                            // a system error and add statistics on this process while it handles
                            // the ticket.
                            Supplier<Boolean> isRunningAndNoBreak = this::isRunningAndNoBreak;
                            Consumer<String> setSystemError = this::setSystemError;
                            Consumer<Long> addPacketErrorStat = this::addPacketErrorStat;
                            BiConsumer<Long, Long> addPacketStat = this::addPacketStat;
                            Consumer<PacketStat> addPacketContentStat = this::addPacketContentStat;
                            Consumer<Long> addNoPacketStat = this::addNoPacketStat;
                            // Outgoing tickets go to answerHandler; every other direction goes to
                            // requestHandler.
                            if (getTicketItvDir().isOut()) {
                                streamProcessService.answerHandler(getTicketFoiv(), strId, isRunningAndNoBreak, setSystemError, addPacketErrorStat, addPacketStat, addPacketContentStat, addNoPacketStat);
                            } else {
                                streamProcessService.requestHandler(getTicketFoiv(), strId, isRunningAndNoBreak, setSystemError, addPacketErrorStat, addPacketStat, addPacketContentStat, addNoPacketStat);
                            }
                            log.trace("{} end get ticket: {}", getName(), getTicketId());
                        } else {
                            log.debug("{} wait ticket", getName());
                            // Waits basedelayms, 30000 ms by default, before asking for a ticket
                            // again.
                            Thread.sleep(basedelayms * ticketFactor); // waiting ticket
                            log.trace("{} end wait ticket", getName());
                        }

                    } catch (InterruptedException e) {
                        log.warn("{} Interrupted", getName());
                        Thread.currentThread().interrupt();
                        errMsg = String.format("%s: обработка прервана", getName());
                        break;
                    } catch (Throwable t) {
                        // A failure from the service keeps the loop running, and only the first
                        // system error message is kept.
                        log.warn("{} exception: {}", getName(), t.getMessage(), t);
                        if (!isSystemError()) {
                            setSystemError(String.format("%s: ошибка '%s'", getName(), t.getMessage()));
                        }
                    } finally {
                        // Unlike the error path in the test process, every ticket is returned
                        // normally here, including on the interrupt break and on passes with no
                        // ticket.
                        returnTicket();
                    }
                    log.trace("{} end running", getName());
                } else {
                    log.debug("{} state suspend", getName());
                    // Suspended wait of three base delays, 90000 ms by default; an interrupt here
                    // is caught by the outer handler.
                    Thread.sleep(basedelayms * suspendFactor);
                    log.trace("{} end suspend", getName());
                }
            } catch (InterruptedException e) {
                log.warn("{} Interrupted", getName());
                Thread.currentThread().interrupt();
                errMsg = String.format("%s: обработка прервана", getName());
                break;
            }
        }
        log.info("stop '{}' ", getName());
        // errMsg is null when the loop ends through isDone rather than an interrupt.
        onStop(errMsg);
        return closeAndGetStatistics();
    }
}
