/*
 * Simulates ticket processing to exercise the process framework. call() loops until the base
 * reports done. When running and a ticket arrives, it records fake timing and size statistics from
 * random numbers, sleeps random delays and returns the ticket. With no ticket, or when suspended,
 * it sleeps a multiple of the base delay. Delays come from the constructors' clamped settings; the
 * map constructor also sets larger wait factors and a set of ticket ids that are returned with a
 * system error. An interrupt ends the loop and its message is passed to onStop.
 */
package ru.ixravik.delta.foiv.process.base.task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

import ru.ixravik.delta.foiv.common.utility.StringUtil;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;
import ru.ixravik.delta.foiv.process.base.model.ProcessStat;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;

// class for test purpose
public class ProcessExample extends ProcessBase {
    private final static Logger log = LoggerFactory.getLogger(ProcessExample.class);
    public final static String MINDELNAME = "mindel";
    public final static String MAXDELNAME = "maxdel";
    public final static String BASEDELNAME = "basedel";
    private final static int DEFMIN = 30;
    private final static int DEFMAX = 100;
    private final static int DEFBASE = 50;

    /**
     * Map-constructor bounds. Min delay is 1000..59000 (default 5000). Max delay is at least
     * min+1000 and at most 60000 (default 25000). Base delay is 5000..20000 (default 10000).
     */
    private final static int DEFMINTEST = 5_000;
    private final static int DEFMAXTEST = 25_000;
    private final static int MINTEST = 1_000;
    private final static int MAXTEST = 60_000;
    private final static int DEFBASETEST = 10_000;
    private final static int MINBASETEST = 5_000;
    private final static int MAXBASETEST = 20_000;
    /**
     * Random processing delays are drawn from [mindelayms, maxdelayms), while basedelayms scales
     * the idle and suspended waits.
     */
    private final int mindelayms;
    private final int maxdelayms;
    private final int basedelayms;
    /**
     * Multiplier of basedelayms while suspended: 2 unless the map constructor sets 5.
     */
    int suspendFactor = 2;
    /**
     * Multiplier of basedelayms while no ticket arrives: 1 unless the map constructor sets 2.
     */
    int ticketFactor = 1;
    /**
     * Ticket ids returned with a system error instead of a normal return; only the map constructor
     * fills it.
     */
    Set<String> systemErrorTids = new HashSet<>();
    /**
     * Used only to log the bank name per ticket; the int constructors leave it null, which turns
     * that logging off.
     */
    MultiProfileParService multiProfileParService;

    public ProcessExample() {
        // The defaults 30, 100 and 50 ms all fall inside the 0..5000 clamp, so they pass through
        // unchanged.
        this(DEFMIN, DEFMAX, DEFBASE);
    }

    /*
     * Пример возможных парметров
     * mindel=5000 maxdel=25000 basedel=10000
     */
    public ProcessExample(Map<String, String> pars, MultiProfileParService multiProfileParService, String sysErrTids) {
        // A missing or unparsable value falls back to its default before clamping. Min is capped
        // at 59000, so max, whose floor is min+1000, always stays above it. Example: mindel=70000
        // becomes 59000, and the default max of 25000 is lifted to 60000.
        this.mindelayms = limitInt(pars.containsKey(MINDELNAME) ? strtoint(pars.get(MINDELNAME), DEFMINTEST) : DEFMINTEST, MINTEST, MAXTEST - MINTEST);
        this.maxdelayms = limitInt(pars.containsKey(MAXDELNAME) ? strtoint(pars.get(MAXDELNAME), DEFMAXTEST) : DEFMAXTEST, mindelayms + MINTEST, MAXTEST);
        // The base delay is clamped on its own, with no tie to min or max.
        this.basedelayms = limitInt(pars.containsKey(BASEDELNAME) ? strtoint(pars.get(BASEDELNAME), DEFBASETEST) : DEFBASETEST, MINBASETEST, MAXBASETEST);
        this.suspendFactor = 5;
        this.ticketFactor = 2;
        this.multiProfileParService = multiProfileParService;
        Set<String> tids = StringUtil.getSetFromString(sysErrTids, ",", true);
        // The set is copied only when non-null; otherwise no ticket triggers a system-error
        // return.
        if (tids != null) {
            this.systemErrorTids.addAll(tids);
        }
    }

    public ProcessExample(int mindelayms, int maxdelayms, int basedelayms) {
        final int minMs = 0;
        final int maxMs = 5000;
        // Here every value is clamped to 0..5000 ms, and max and base cannot fall below the
        // clamped min. Example: (-10, 20, 10) gives min 0, max 20, base 10.
        this.mindelayms = limitInt(mindelayms, minMs, maxMs);
        this.maxdelayms = limitInt(maxdelayms, this.mindelayms, maxMs);
        this.basedelayms = limitInt(basedelayms, this.mindelayms, maxMs);
    }

    Random random = new Random();

    private long getDelayMs() {
        return getDelayMs(1);
    }

    private long getDelayMs(long factor) {
        // Draws uniformly from [mindelayms, maxdelayms) and scales by factor; with the map
        // constructor's defaults this gives 5000..24999 ms.
        return factor * (random.nextInt(Math.abs(this.maxdelayms - this.mindelayms)) + this.mindelayms);
    }

    private int getRandomInt(int min, int max) {
        // Returns a value in [min, max); for example, getRandomInt(100, 200) yields 100..199.
        return random.nextInt(Math.abs(max - min)) + min;
    }

    // when not interruptible, an interrupted sleep finishes the remaining time before rethrowing
    private void delayMs(long ms, boolean interrupt) throws InterruptedException {
        long beg = System.currentTimeMillis();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            if (!interrupt) {
                // Throwing the exception has already cleared the interrupt flag, so this sleep
                // runs out the remainder unless interrupted again.
                long remain = ms - (System.currentTimeMillis() - beg);
                if (remain > 0) {
                    Thread.sleep(remain);
                }
            }
            // Rethrown in both modes, so the caller always learns of the interrupt, only later
            // when the sleep is not interruptible.
            throw e;
        }
    }

    private static int strtoint(String val, int defval) {
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defval;
        }
    }

    private static int limitInt(int val, int min, int max) {
        // Clamps val to [min, max]; if min exceeds max, max wins because it is applied last.
        return Math.min(Math.max(val, min), max);
    }

    @Override
    public ProcessStat call() {
        log.info("start '{}'", getName());
        init();
        int ticketCnt = 0;
        String errMsg = null;
        while (!isDone()) {
            try {
                // Each pass either handles at most one ticket or, when stopped or broken, sleeps
                // basedelayms times suspendFactor.
                if (isRunningAndNoBreak()) { // !isStop && !isBreak
                    log.debug("{} state running", getName());
                    try {
                        Thread.sleep(0); // for test only
                        receiveTicket();
                        if (isTicket()) {
                            ++ticketCnt;
                            log.info("{} ({}) get ticket (#{}): {}", getName(), getItvDir(), ticketCnt, getTicketInfo());
                            long ticketTime = System.currentTimeMillis();
                            String strId = getTicketStrId();
                            logInfoFromProfile(strId, "begin processing");
                            //put trace code here (get header)
                            final long pauseTime = 1;
                            getTicketIntId();
                            getTicketFoiv();
                            getTicketItvDir();
                            // Ticket counts not divisible by 3 record packet statistics; every
                            // third ticket records only a no-packet entry, with pauseTime adding
                            // one millisecond.
                            if (!isStat(ticketCnt)) {
                                addNoPacketStat(System.currentTimeMillis() - ticketTime + pauseTime);
                            }
                            if (isStat(ticketCnt)) {
                                addPacketStat(getRandomInt(100, 200), System.currentTimeMillis() - ticketTime);
                            }
                            // This first pause can be cut short by an interrupt. The second pause
                            // runs only if the process is still running, and once started it lasts
                            // its full length even when interrupted.
                            delayMs(getDelayMs(), true); // sleep
                            if (isStat(ticketCnt)) {
                                addPacketErrorStat(System.currentTimeMillis() - ticketTime);
                            }
                            if (!isRunningAndNoBreak()) {
                                log.debug("{} suspended", getName());
                            } else {
                                delayMs(getDelayMs(), false); // sleep again
                            }
                            if (isStat(ticketCnt)) {
                                addPacketContentStat(getRandomInt(200, 300), getRandomInt(10, 20), getRandomInt(1000, 2000), System.currentTimeMillis() - ticketTime);
                            }
                            log.trace("{} end get ticket: {}", getName(), getTicketId());
                            logInfoFromProfile(strId, "end processing");
                        } else {
                            log.debug("{} wait ticket", getName());
                            // With the map constructor's defaults this waits 10000 times 2, which
                            // is 20000 ms.
                            delayMs(this.basedelayms * ticketFactor, true); // waiting ticket
                            log.trace("{} end wait ticket", getName());
                        }
                        String filestop = getName() + ".stop"; // a file named '<name>.stop' triggers a test exception
                        if (Files.exists(Path.of(filestop))) {
                            Files.delete(Path.of(filestop));
                            log.trace("{} test exception", getName());
                            throw new ProcessManagerException("Test exception");
                        }
                    } catch (InterruptedException e) {
                        log.warn("{} Interrupted", getName());
                        // The interrupt flag is restored and the message kept for onStop; the
                        // break still passes through the finally below.
                        Thread.currentThread().interrupt();
                        errMsg = String.format("%s: обработка прервана", getName());
                        break;
                    } catch (Throwable t) {
                        // Any other failure, including the test exception, keeps the loop going,
                        // and only the first system error message is stored.
                        log.warn("{} exception: {}", getName(), t.getMessage(), t);
                        if (!isSystemError()) {
                            setSystemError(String.format("%s: ошибка '%s'", getName(), t.getMessage()));
                        }
                    } finally {
                        // Runs on every running pass, including after the break. A ticket whose id
                        // is in systemErrorTids is returned with a system error; otherwise
                        // returnTicket is called, also when no ticket was taken.
                        if (isTicket() && this.systemErrorTids.contains(getTicketId())) {
                            log.warn("{} return with system error {}", getName(), getTicketId());
                            returnTicketWithSystemError("test system error " + getTicketId());
                        } else {
                            returnTicket();
                        }
                    }
                    log.trace("{} end running", getName());
                } else {
                    log.debug("{} state suspend", getName());
                    // Interruptible suspended wait; with the map constructor's defaults it is
                    // 10000 times 5, which is 50000 ms.
                    delayMs(this.basedelayms * suspendFactor, true);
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
        // errMsg stays null when the loop ends through isDone rather than an interrupt.
        onStop(errMsg);
        return closeAndGetStatistics();
    }

    /**
     * Logs the current Spring Security principal at debug level, writing the text null when there
     * is no context, authentication or principal.
     */
    private void putSecCtx() {
        String principal = "null";
        SecurityContext context = SecurityContextHolder.getContext();
        if (context != null) {
            Authentication authentication = context.getAuthentication();
            if (authentication != null) {
                Object prnc = authentication.getPrincipal();
                if (prnc != null) {
                    principal = (String) prnc;
                }
            }
        }
        log.debug("===== SEC CTX =====");
        log.debug("===== PRNC: {} =====", principal);
        log.debug("===== SEC CTX =====");
    }

    /**
     * Logs at trace level the bank name looked up by the ticket's string id; skipped when no
     * service was given.
     */
    private void logInfoFromProfile(String strId, String prefix) throws MultiProfileException, MismatchedItvParType {
        if (this.multiProfileParService != null) {
            log.trace("{} {}: Bank name: {}", getName(), prefix, this.multiProfileParService.getBankStringPar(strId, BankPar.FNAME));
        }
    }

    private boolean isStat(int ticketCnt) {
        // Example: tickets 1 and 2 give true, ticket 3 gives false, ticket 4 gives true.
        return ticketCnt % 3 != 0;
    }
}
