/*
 * Declares the application's scheduled-task and async-task thread pools and shuts both down when
 * the context closes. The bean methods store each pool in a field, and the ContextClosedEvent
 * listener reads those fields to log active thread counts, shut the pools down and log the counts
 * again. It prints "unknown" for a pool that was never created. The async executor carries the
 * submitting thread's security context into each task, and a separate bean sets the security
 * context holder to thread-local mode, which this hand-off relies on.
 */
package ru.ixravik.delta.foiv.app.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@EnableScheduling
@EnableAsync
@Configuration
public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Printed in place of a count while the matching field is still null.
     */
    final String UNK="unknown";

    ThreadPoolTaskScheduler scheduler;

    ThreadPoolTaskExecutor executor;

    /**
     * With wait-for-completion and a 10-second await set on both pools, each shutdown call can
     * block up to 10 seconds while running tasks finish, so the second log line shows what is
     * still active after that wait.
     */
    @EventListener(ContextClosedEvent.class)
    public void onContextClosed() {
        log.debug("Async Task Executor/Scheduler active before: {}/{}",
                executor != null ? executor.getActiveCount() : UNK,
                scheduler != null ? scheduler.getActiveCount() : UNK);
        if (executor != null) {
            executor.shutdown();
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        log.debug("Async Task Executor/Scheduler active after: {}/{}",
                executor != null ? executor.getActiveCount() : UNK,
                scheduler != null ? scheduler.getActiveCount() : UNK);
    }

    @Bean(name = "taskScheduler")
    public TaskScheduler scheduler() {
        log.debug("Creating Task Scheduler");
        scheduler = new ThreadPoolTaskScheduler();
        // Three threads run all work given to this scheduler; a fourth task that falls due waits
        // until one of them is free.
        scheduler.setPoolSize(3);
        scheduler.setThreadNamePrefix("S\u0441hedulerProc-");
        scheduler.setWaitForTasksToCompleteOnShutdown(true);
        scheduler.setAwaitTerminationSeconds(10);

        return scheduler;
    }

    @Bean(name = "taskExecutor")
    public TaskExecutor executor() {
        log.debug("Creating Async Task Executor");
        executor = new ThreadPoolTaskExecutor();

        // Up to 5 threads run tasks, after which tasks queue up to 100; only when the queue is
        // full does the pool grow toward 20 threads, and a task that arrives with 20 busy threads
        // and 100 queued is rejected.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("Async-");
        // decorate runs on the submitting thread, so the captured context is the caller's; it is
        // set on the worker for the task and cleared in finally so that a reused pool thread does
        // not carry it into the next task.
        executor.setTaskDecorator(task -> {
            SecurityContext context = SecurityContextHolder.getContext();
            return () -> {
                SecurityContextHolder.setContext(context);
                try {
                    task.run();
                } finally {
                    SecurityContextHolder.clearContext();
                }
            };
        });
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(10);

        return executor;
    }

    @Bean
    public InitializingBean initializingBean() {
        // Thread-local mode: a new thread does not copy its creator's security context. The async
        // executor hands each task the context of the thread that submits it and clears it afterwards.
        return () -> SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_THREADLOCAL);
    }
}
