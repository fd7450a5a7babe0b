/*
 * Declares thread pool setup, fixed-delay scheduling of ProcessingTaskBase tasks, stopping or
 * cancelling them, pool shutdown and a text report on the scheduler.
 */
package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.task.ProcessingTaskBase;

public interface ScheduledTaskService {

    void setupPool(int poolSize, int awaitTime, boolean allowCoreThreadTimeout);

    /**
     * fixedDelay is a plain int, and the time unit is left to implementations.
     */
    void startProcessingTaskWithFixedDelay(ProcessingTaskBase task, int fixedDelay);

    void stopAllProcessingTask();

    void stopAllProcessingTask(boolean mayInterruptIfRunning);

    void shutdownPoolTask(boolean awaitTermination);

    String getProcessingSchedulerInfo();

    void cancelAllTask();

}
