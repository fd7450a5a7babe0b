/*
 * Caps the number of parallel task threads at the count set by DELTA_CORE_THREADS. begin takes a
 * semaphore permit, claims the first free slot in used, registers the new thread in running and
 * hierarchy, then starts it. The task thread must call end itself, which frees its slot and
 * returns the permit. waitingCompleteParallelExecuting blocks until every permit is back, and
 * getHierarchy turns the starter links into an id chain. With zero or no threads configured, the
 * semaphore and slot array are null.
 */
package ru.ixravik.delta.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;

class MainLogicMultiThreads {

    private static final Logger log = LoggerFactory.getLogger(MainLogicMultiThreads.class);
    private static boolean debug;
    private static int threads;
    private static final boolean multiThreads;

    private class Data {
        final int index;
        final String funcName;
        final String param;
        private Data(final int index, final String funcName, final String param) {
            this.index = index;
            this.funcName = funcName;
            this.param = param;
        }
    }

    /**
     * One permit and one slot per thread. A slot is set only after a permit is taken and is
     * cleared before the permit returns, so a permit holder always finds a free slot.
     */
    private final Semaphore available = threads > 0 ? new Semaphore(threads) : null;
    private final boolean[] used = threads > 0 ? new boolean[threads] : null;
    private final Thread mainThread;
    /**
     * Id of the thread that built this object, which getHierarchy returns in single-thread mode.
     */
    private final String currentThreadId = String.valueOf(Thread.currentThread().getId());
    private final Map<Long, Long> hierarchy = new HashMap<>();
    private final Map<Long, String> hierarchyCache = new HashMap<>();

    /**
     * Static and counted under the class lock, so it totals tasks started by all instances;
     * ShowStat logs it.
     */
    private static int statCountThreads = 0;

    private final Map<Thread, Data> running = new HashMap<>();

    static {
        final String value = System.getenv("DELTA_CORE_THREADS");
        // Only plain digits are accepted, and unset or malformed values mean single-thread mode;
        // the debug setting is read only when threads is above 0.
        if (value != null && value.matches("\\d+")) {
            threads = Integer.parseInt(value);
            if (threads > 0) {
                debug = SysUtils.getenv("DELTA_CORE_THREADS_DEBUG");
            } else {
                debug = false;
            }
        } else {
            threads = 0;
            debug = false;
        }
        if (threads != 0) {
            log.info("Core is multithreads mode with {} threads", threads);
        } else {
            log.info("Core is singlethread mode");
        }
        multiThreads = threads > 0;
    }

    MainLogicMultiThreads() {
        mainThread = Thread.currentThread();
        if (used != null) {
            for(int index = 0; index < used.length; ++index) {
                used[index] = false;
            }
        }
    }

    boolean isMainThread() {
        return Thread.currentThread().equals(mainThread);
    }

    /**
     * Returns the calling task thread's 1-based slot number, or 0 for any thread not started by
     * begin, such as the main thread.
     */
    int getId() {
        Data data;
        synchronized (this) {
            data = running.get(Thread.currentThread());
        }
        return data != null ? data.index + 1 : 0;
    }

    int begin(Runnable task, String funcName, String param) {
        if (debug && available.availablePermits() == 0) {
            log.info("{}({}) is wait free resource", funcName, param);
        }
        // Blocks until a slot frees; interrupts are ignored while waiting.
        available.acquireUninterruptibly();
        synchronized (MainLogicMultiThreads.class) {
            ++statCountThreads;
        }
        return getNextAvailableItem(task, funcName, param);
    }

    /**
     * Must run on the task thread: the lookup uses the current thread, so a call from any other
     * thread frees nothing and releases no permit.
     */
    void end() {
        if (setAvailableItem()) {
            this.available.release();
        }
    }

    void waitingCompleteParallelExecuting(String funcName, String param) throws InterruptedException {
        if (available != null && available.availablePermits() != threads) {
            if (debug) {
                log.info("{}({}) waiting for executing to complete", funcName, param);
            }
            // Taking all permits waits for every running task; they are given back at once so
            // later begin calls can proceed.
            this.available.acquire(threads);
            available.release(threads);

            if (debug) {
                log.info("{}({}) waiting completed, continuing to run", funcName, param);
            }
        }
    }

    /**
     * Cached per thread id; thread 12 started by 7, which was started by 1, yields "1;7;12".
     */
    String getHierarchy() {
        if (!multiThreads) {
            return currentThreadId;
        }
        final long threadId = Thread.currentThread().getId();
        String result;
        synchronized (this) {
            result = hierarchyCache.get(threadId);
            if (result == null) {
                result = getHierarchy(threadId);
                hierarchyCache.put(threadId, result);
            }
        }
        return result;
    }

    private String getHierarchy(Long id) {
        Long parentId = hierarchy.get(id);
        if (parentId == null) {
            return id.toString();
        }
        return String.format("%s;%d", getHierarchy(parentId), id);
    }

    private synchronized int getNextAvailableItem(Runnable task, String funcName, String param) {
        int index;
        for(index = 0; used[index]; ++index) { }
        used[index] = true;
        Thread thread = new Thread(task);
        if (debug) {
            log.info("{}({})#{} \"{}\" started", funcName, param, index + 1, thread.getName());
        }
        // Registered before start, so the new thread's getId, getHierarchy and end calls find its
        // entries.
        hierarchy.put(thread.getId(), Thread.currentThread().getId());
        running.put(thread, new Data(index, funcName, param));
        thread.start();
        return index + 1;
    }

    private synchronized boolean setAvailableItem() {
        Thread thread = Thread.currentThread();
        final Data data = running.get(thread);
        if (data != null) {
            if (debug) {
                log.info("{}({})#{} \"{}\" completed", data.funcName, data.param, data.index + 1, thread.getName());
            }
            used[data.index] = false;
            running.remove(Thread.currentThread());
            return true;
        }
        return false;
    }

    static void ShowStat() {
        log.info("threads={}; maxThreads={}", statCountThreads, threads);
    }

    static int getThreads() {
        return threads;
    }

    static boolean isMultiThreads() {
        return multiThreads;
    }
}
