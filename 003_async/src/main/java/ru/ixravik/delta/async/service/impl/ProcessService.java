/*
 * Keeps an in-memory registry of asynchronous processes keyed by a caller-supplied id. It starts
 * them through AsyncService and tracks progress, state and result so callers can poll, wait,
 * cancel, read and delete them. runProcess records a ProcessInfo before launching, then chains a
 * stage that turns a failure into a result through setCancelProcess and passes either outcome to
 * setEndProcess. Running processes report back through the AsyncProcessReporter methods, which
 * update the shared map entry; percent and info changes also notify the owner. Finished entries
 * stay in the map until getResult marks them deletable and deleteExited or deleteAllExited removes
 * them.
 */
package ru.ixravik.delta.async.service.impl;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.async.model.ProcessData;
import ru.ixravik.delta.async.model.ProcessResult;
import ru.ixravik.delta.async.service.AsyncProcessReporter;
import ru.ixravik.delta.async.util.AsyncProcessReportHelper;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.psd.db.service.UserRoleService;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

/**
 * A Spring service bean has singleton scope by default, so one processMap is shared by every
 * caller and by the reporter callbacks of every running process.
 */
@Service
public class ProcessService implements AsyncProcessReporter {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    /**
     * Means no progress has been reported yet. New entries start with it, unknown ids return it,
     * and setPercent maps any negative input to -1, which equals it.
     */
    public final static int PERCENT_DEFAULT = -1;

    @Autowired
    private AsyncService asyncService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private UserRoleService userRoleService;

    @Autowired
    private ConfigService configService;

    /**
     * Registry keyed by process id. runProcess puts into it without checking, so reusing an id
     * replaces the earlier entry.
     */
    private final ConcurrentMap<String, ProcessInfo> processMap = new ConcurrentHashMap<>();

    //----------------------------------------------------------------------------------------------------------------//

    public void runProcess(String processId, AsyncProcess process, Map<String, Object> args, boolean asDaemon) 
        throws AsyncProcessException
    {
        // The entry is put into processMap before anything is launched, so reporter callbacks and
        // completion handlers can already find it by id.
        ProcessInfo processInfo = new ProcessInfo();
        String title = process.getTitle();
        processInfo.setProcessId(processId);
        processInfo.setProcessOwner(userRoleService.getUser().getName());
        // Daemon if the caller asks for it, or for every process when the config flag async.daemon
        // is true.
        processInfo.setDaemon(asDaemon || configService.getAppDeltaKoConfigValueAsBoolean("async.daemon"));
        processInfo.setProcessTitle(title);
        processInfo.setBegTs(LocalDateTime.now());
        processInfo.setPercent(PERCENT_DEFAULT);
        processInfo.setArgs(args);
        processMap.put(processId, processInfo);
        try {
            // The report helper is built from this processId and this service, the
            // AsyncProcessReporter that owns the entry.
            processInfo.setProcess(asyncService.runAsync(process, args, AsyncProcessReportHelper.getInstance(processId, this)));
            // exceptionally converts a failure into an AsyncProcessResult via setCancelProcess.
            // thenApply then runs setEndProcess for both normal and recovered results, so the end
            // notification is sent either way.
            processInfo.setProcessGet(asyncService.runAsyncGet(processInfo.getProcess(), processId)
                .exceptionally(exc -> setCancelProcess(processId, exc))
                .thenApply(result -> setEndProcess(processId, result)));
        } catch (Exception e) {
            // A failed launch cancels whatever already started and drops the entry entirely. The
            // start notification is then never sent, and the caller gets only the message of the
            // failure.
            breakProcess(processId, e);
            throw new AsyncProcessException(e.getMessage());
        }
        // Sent only after both futures are in place.
        notificationService.sendMessage(NoticeTopic.ASYNC_START, title, getNoticeMap(processId, processInfo.getProcessOwner()));
    }

    /**
     * Decided from the launched future rather than the isExited flag. An unknown id, or a future
     * never set or cleared by the end handlers, counts as exited.
     */
    public boolean isExited(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return true;
        }
        if (processInfo.getProcess() == null) {
            return true;
        }
        return processInfo.getProcess().isDone();
    }

    /**
     * Uses the isExited flag set by the end handlers and ignores canDelete. Returns the removed
     * id, or null if the id is unknown or the process is still running.
     */
    public String deleteExited(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return null;
        }
        if (!processInfo.isExited()) {
            return null;
        }
        log.info("Process deleted: {}", processId);
        return processMap.remove(processId).getProcessId();
    }

    /**
     * Keeps exited entries whose result still needs reading (canDelete false) until getResult has
     * been called for them.
     */
    public void deleteAllExited() {
        processMap.entrySet().stream()
            .filter(e -> e.getValue().isExited() && e.getValue().isCanDelete())
            .forEach(e -> deleteExited(e.getKey()));
    }

    @Override
    public void setPercent(final String processId, final int percent) {
        ProcessInfo processInfo = processMap.get(processId);
        // Clamps to -1..100: for example 150 gives 100, -5 gives -1, and 42 stays 42.
        int value = percent < 0 ? -1 : Math.min(percent, 100);
        if (processInfo != null) {
            processInfo.setPercent(value);
            // The notification carries the clamped value as text, not the raw argument.
            notificationService.sendMessage(NoticeTopic.ASYNC_PERCENT, Integer.toString(value),
                getNoticeMap(processId, processInfo.getProcessOwner()));
        }
    }

    @Override
    public void setInfo(final String processId, final String info) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo != null) {
            processInfo.setInfo(info);
            notificationService.sendMessage(NoticeTopic.ASYNC_INFO, info,
                getNoticeMap(processId, processInfo.getProcessOwner()));
        }
    }

    /**
     * Unknown ids give PERCENT_DEFAULT, the same as a process that has not reported yet.
     */
    @Override
    public int getPercent(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo != null) {
            return processInfo.getPercent();
        }
        return PERCENT_DEFAULT;
    }

    /**
     * The flag set here is what waitResuming checks. Unknown ids are ignored silently, as in
     * setTitle and setDesc.
     */
    @Override
    public void setWaitResponse(final String processId, final boolean waitResponse) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return;
        }
        processInfo.setWaitResponse(waitResponse);
    }

    @Override
    public boolean getWaitResponse(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo != null) {
            return processInfo.isWaitResponse();
        }
        return false;
    }

    @Override
    public boolean isDaemon(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo != null) {
            return processInfo.isDaemon();
        }
        return false;
    }

    @Override
    public void setTitle(final String processId, final String title) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return;
        }
        processInfo.setProcessTitle(title);
    }

    public String getTitle(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return null;
        }
        return processInfo.getProcessTitle();
    }

    @Override
    public void setDesc(final String processId, final String desc) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return;
        }
        processInfo.setProcessDesc(desc);
    }

    /**
     * Does nothing for unknown, finished or already canceled entries. A set cancelTs makes
     * repeated calls skip the interrupt. isCanceled is set later by setCancelProcess, not here.
     */
    public void cancelProcess(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return;
        }
        if (processInfo.isExited() || processInfo.isCanceled()) {
            return;
        }
        if (processInfo.getCancelTs() == null) {
            processInfo.setCancelTs(LocalDateTime.now());
            Future<AsyncProcessResult> process = processInfo.getProcess();
            // res is logged false when the future is already gone or refuses to cancel.
            boolean res = process != null && process.cancel(true);
            log.info("Process canceled: {}/{}", processId, res);
        }
    }

    /**
     * Uses the same conditions cancelProcess checks, so entries it would skip are not visited.
     */
    public void cancelAllProcess() {
        processMap.entrySet().stream()
            .filter(e -> !e.getValue().isExited() && !e.getValue().isCanceled())
            .forEach(e -> cancelProcess(e.getKey()));
    }

    /**
     * A snapshot of the current entries; ConcurrentHashMap gives no iteration order.
     */
    public List<ProcessData> getProcessList() {
        return processMap.values().stream()
            .map(this::processInfoToData)
            .collect(Collectors.toList());
    }

    public ProcessData getProcessData(String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        if (processInfo == null) {
            return null;
        }
        return processInfoToData(processInfo);
    }

    /**
     * Sleeps once for the whole period instead of polling, then checks the flag again. A negative
     * millis becomes 0, so -10 checks immediately. Returns true when the flag was never set or was
     * cleared while sleeping.
     */
    public boolean waitResuming(String processId, long millis) {
        long realmillis = Math.max(millis, 0);
        log.info("Process waiting resuming ... {} / {}", realmillis, processId);
        ProcessInfo processInfo = processMap.get(processId);
        // Либо процесс не запущен, либо удалён
        if (processInfo == null) {
            return true;
        }
        // Процесс уже отпущен
        if (!processInfo.isWaitResponse()) {
            return true;
        }
        try {
            Thread.sleep(realmillis);
        } catch (InterruptedException e) {
            // Restores the interrupt status and falls through to return the flag's current state
            // early.
            Thread.currentThread().interrupt();
        }
        return !processInfo.isWaitResponse();
    }

    /**
     * Waits on processGet, which completes only after setEndProcess has run. After the end
     * handlers clear processGet, this returns true at once.
     */
    public boolean waitExiting(String processId, long millis) {
        long realmillis = Math.max(millis, 0);
        log.info("Process waiting exiting ... {} / {}", realmillis, processId);
        ProcessInfo processInfo = processMap.get(processId);
        // Либо процесс не запущен, либо удалён
        if (processInfo == null) {
            return true;
        }
        CompletableFuture<AsyncProcessResult> cf = processInfo.getProcessGet();
        if (cf == null) {
            return true;
        }
        try {
            cf.get(realmillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    private Map<String, Object> getNoticeMap(String processId, String processOwner) {
        // Map.of throws NullPointerException for a null value, so the id and owner name must both
        // be non-null.
        return Map.of("processId", processId, "processOwner", processOwner);
    }

    /**
     * Only the result's message is copied. toRead is true whenever any result exists, whatever its
     * needRead says.
     */
    private ProcessData processInfoToData(ProcessInfo processInfo) {
        return ProcessData.builder()
            .processId(processInfo.getProcessId())
            .processOwner(processInfo.getProcessOwner())
            .isDaemon(processInfo.isDaemon())
            .processTitle(processInfo.getProcessTitle())
            .processDesc(processInfo.getProcessDesc())
            .begTs(processInfo.getBegTs())
            .endTs(processInfo.getEndTs())
            .percent(processInfo.getPercent())
            .info(processInfo.getInfo())
            .result(processInfo.getResult() != null ? processInfo.getResult().getMessage() : null)
            .isWaitResponse(processInfo.isWaitResponse())
            .isExited(processInfo.isExited())
            .toRead(processInfo.getResult() != null)
            .canDelete(processInfo.isCanDelete())
            .cancelTs(processInfo.getCancelTs())
            .isCanceled(processInfo.isCanceled())
            .build();
    }

    /**
     * Used only for launch failures. Unlike cancellation, it removes the entry, so nothing is left
     * to read.
     */
    private void breakProcess(String processId, Exception exc) {
        ProcessInfo processInfo = processMap.get(processId);
        log.info("Process Break: {}", processId);
        log.debug("Process Break exc: {}", exc.getMessage());
        log.debug("Process Break exc cause: {}", exc.getCause() != null ? exc.getCause().getMessage() : "none");
        if (processInfo != null) {
            if (processInfo.getProcess() != null) {
                processInfo.getProcess().cancel(true);
                log.info("Process Break->{}", processInfo.toString());
            }
            processMap.remove(processId);
        }
    }

    // сюда вызов перейдёт в случае исключения
    private AsyncProcessResult setCancelProcess(String processId, Throwable exc) {
        String logid = "Process Set Cancel";
        ProcessInfo processInfo = processMap.get(processId);
        log.info("{}: {}", logid, processId);
        String message = null;
        boolean needRead = false;
        String resulttoread = null;
        // Classification looks at the cause of exc. With no cause, exc's own message is used and
        // the result is not marked for reading.
        Throwable cause = exc.getCause();
        if (cause == null) {
            message = exc.getMessage();
        } else if (cause instanceof CancellationException) {
            log.info("{} cause: {}", logid, cause.getClass().getSimpleName());
            // Fixed user-facing text for a cancellation; the stack trace is kept, but the result
            // is not marked for reading.
            message = "Прерван пользователем";
            needRead = false;
            resulttoread = ExceptionUtils.getStackTrace(cause);
            log.info(resulttoread);
        } else if (cause instanceof AsyncProcessException) {
            log.warn("{} cause: {}", logid, cause.getClass().getSimpleName());
            message = cause.getMessage();
            needRead = true;
            // An AsyncProcessException may carry a prepared result text. Its stack trace is used
            // only when that text is null. needRead true keeps the entry from being deletable
            // until the result is read.
            resulttoread = ((AsyncProcessException) cause).getResult();
            if (resulttoread == null) {
                resulttoread = ExceptionUtils.getStackTrace(cause);
            }
            log.warn(ExceptionUtils.getStackTrace(cause));
        } else {
            message = cause.getMessage();
            log.error("{} cause: {} {}", logid, cause.getClass().getTypeName(), message);
            needRead = false;
            resulttoread = ExceptionUtils.getStackTrace(cause);
            log.error(resulttoread);
        }
        AsyncProcessResult result = new AsyncProcessResult(message, resulttoread, needRead);
        if (processInfo != null) {
            // The result is set before the entry is marked exited, so a caller that sees it exited
            // also finds its result.
            processInfo.setResult(result);
            processInfo.setEndTs(LocalDateTime.now());
            processInfo.setExited(true);
            // isCanceled tells setEndProcess, which runs next in the chain, to keep this result
            // and end time.
            processInfo.setCanceled(true);
            // Clearing both futures makes isExited report finished and waitExiting return at once.
            processInfo.setProcessGet(null);
            processInfo.setProcess(null);
            log.info("Process Cancel->{}", processInfo.toString());
        }
        return result;
    }

    /**
     * For canceled entries, only canDelete and the notification are handled here. canDelete is
     * true when there is no result or its needRead is false. An AsyncProcessException result with
     * needRead true stays undeletable until getResult.
     */
    private AsyncProcessResult setEndProcess(String processId, AsyncProcessResult result) {
        ProcessInfo processInfo = processMap.get(processId);
        log.debug("Process Set End: {}", processId);
        if (processInfo != null) {
            if (!processInfo.isCanceled()) {
                processInfo.setEndTs(LocalDateTime.now());
                processInfo.setExited(true);
                processInfo.setResult(result);
                processInfo.setProcessGet(null);
                processInfo.setProcess(null);
            }
            processInfo.setCanDelete(processInfo.getResult() == null || !processInfo.getResult().isNeedRead());
            log.info("Process End->{}", processInfo.toString());
            notificationService.sendMessage(NoticeTopic.ASYNC_END, result != null ? result.getMessage() : null,
                getNoticeMap(processId, processInfo.getProcessOwner()));
        }
        log.trace("Process List: {}", getProcessList());
        return result;
    }

    /**
     * Failures are returned as a ProcessResult holding only a message, never thrown. A successful
     * read, or a read finding no result, sets canDelete, which makes the entry eligible for
     * deleteAllExited.
     */
    public ProcessResult getResult(final String processId) {
        ProcessInfo processInfo = processMap.get(processId);
        log.debug("Process Get Result: {}", processId);
        if (processInfo == null) {
            return new ProcessResult(String.format("Process '%s' not exists", processId));
        }
        if (!processInfo.isExited()) {
            return new ProcessResult(String.format("Process '%s' not exited", processId));
        }
        processInfo.setCanDelete(true);
        AsyncProcessResult result = processInfo.getResult();
        if (result == null) {
            return new ProcessResult(String.format("Process '%s' - Result not set", processId));
        }
        return new ProcessResult(processId, processInfo.getProcessTitle(), result);
    }

    @Getter
    @Setter
    static class ProcessInfo {
        /**
         * process is the future from runAsync, used for cancel and isDone. processGet is the
         * chained stage ending in setEndProcess. The end handlers set both to null.
         */
        private Future<AsyncProcessResult> process;
        private CompletableFuture<AsyncProcessResult> processGet;
        private String processId;
        private String processOwner;
        private boolean isDaemon;
        private String processTitle;
        private String processDesc;
        private Map<String, Object> args;
        private LocalDateTime begTs;
        private LocalDateTime endTs;
        private boolean isWaitResponse;
        /**
         * Set only by the end handlers, so it may lag behind process.isDone().
         */
        private boolean isExited;
        private boolean canDelete;
        private LocalDateTime cancelTs;
        private boolean isCanceled;
        /**
         * -1 until the process reports progress, otherwise 0..100.
         */
        private int percent;
        private String info;
        private AsyncProcessResult result;

        @Override
        public String toString() {
            // a still running process has no end time yet
            long millisec = Duration.between(begTs, endTs != null ? endTs : LocalDateTime.now()).toMillis();
            // Seconds are printed with milliseconds padded to three digits: 2345 ms gives 2.345s,
            // and 45 ms gives 0.045s.
            return String.format("ProcessInfo: %s %s %d.%03ds %d%% %s = %s", processId, processTitle,
                millisec / 1000L, millisec % 1000L, percent, info, result);
        }
    }
}
