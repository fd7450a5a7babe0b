/*
 * Progress channel given to a running process: it sets title, description, percent and info text,
 * and reads or sets a waiting-for-response flag.
 */
package ru.ixravik.delta.async.api;

public interface AsyncProcessReport {
    String getProcessId();
    void setTitle(final String title);
    void setDesc(final String desc);
    void setPercent(final int percent);
    void setInfo(final String info);
    int getPercent();
    void setWaitResponse(final boolean isWait);
    boolean isWaitResponse();
    boolean isDaemon();
}
