/*
 * Reports task progress to an AsyncProcessReport from a polling thread started in the constructor.
 * Worker code sets position, size and info, which are volatile so the poller sees the updates.
 * Once a second the poller sends the percentage and the info text, each only when it has changed.
 * clear interrupts the poller; apart from an unexpected error, that is the only way the loop ends.
 */
package ru.ixravik.delta.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;

class Progress {

    private static final Logger log = LoggerFactory.getLogger(Progress.class);

    private final String lcode;
    private final String group;
    private final Thread thread;

    private volatile String info;
    private volatile int position = 0;
    private volatile int size = 0;

    Progress(AsyncProcessReport asyncProcessReport, String lcode, String group, int size) {
        this.lcode = lcode;
        this.group = group;
        this.size = size;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                    int last_percent = 0;
                    String last_info = null;
                try {
                    for (;;) {
                        if (Progress.this.size != 0) {
                            // Computed in long so large positions don't overflow: position 50 of
                            // size 200 gives 25. While size is 0, no percentage is sent.
                            int percent = (int) ((long) Progress.this.position * 100 / Progress.this.size);
                            if (last_percent != percent) {
                                asyncProcessReport.setPercent(last_percent = percent);
                            }
                        }
                        if (Progress.this.info != null && !Progress.this.info.equals(last_info)) {
                            asyncProcessReport.setInfo(last_info = Progress.this.info);
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    log.error(e.getMessage());
                }
            }
        });
        thread.start();
        log.info("Send info messages from: " + thread.getName());
    }

    Progress(AsyncProcessReport asyncProcessReport, int size) {
        this(asyncProcessReport, "", "", size);
    }

    void clear() {
        thread.interrupt();
    }
    
    void stepIt(String lcode, String group) {
        // Counts steps only for the lcode and group given at construction; the shorter constructor
        // uses "" for both.
        if (this.lcode.equals(lcode) && this.group.equals(group)) {
            ++position;
        }
    }

    void stepIt(String lcode, String group, int position) {
        if (this.lcode.equals(lcode) && this.group.equals(group)) {
            this.position = position;
        }
    }

    void setInfo(final String info) {
        this.info = info;
    }

    String getInfo() {
        return info;
    }

    void setPosition(final int position) {
        this.position = position;
    }

    void setSize(final int size) {
        this.size = size;
    }
}
