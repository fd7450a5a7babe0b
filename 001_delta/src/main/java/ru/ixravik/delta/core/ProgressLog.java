/*
 * Logs a heartbeat while a long job runs. A background thread, named after the thread that creates
 * it, wakes every 15 minutes and logs the current Progress info (if the supplier returns one) with
 * threadList's size. close interrupts the thread, so try-with-resources stops the logging when the
 * job's block exits.
 */
package ru.ixravik.delta.core;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProgressLog implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ProgressLog.class);
    private static final int TIMEOUT = 15 * 60 * 1000 /* 15 min */;

    private final Thread thread;

    ProgressLog(Supplier<Progress> callback, ThreadList threadList) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (;;) {
                        Thread.sleep(TIMEOUT);
                        final Progress progress = callback.get();
                        log.info("info={}; count={}", progress != null ? progress.getInfo() : null, threadList.size());
                    }
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    log.error(e.getMessage());
                }
            }
        }, Thread.currentThread().getName() + ", " + getClass().getSimpleName());
        thread.start();
    }

    @Override
    public void close() {
        thread.interrupt();
    }

}
