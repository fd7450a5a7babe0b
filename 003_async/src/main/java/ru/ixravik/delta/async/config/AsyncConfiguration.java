/*
 * Builds the thread pool for @Async work and wraps it so each task runs with the submitting
 * thread's security context. The raw pool bean is created first and injected by qualifier into the
 * wrapper, which is registered under the name taskExecutor.
 */
package ru.ixravik.delta.async.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AsyncConfiguration.class);

    @Bean
    public ThreadPoolTaskExecutor taskExecutorConfig() {
        log.debug("Creating Async Task Executor");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The pool keeps 20 threads, queues up to 100 tasks and grows toward 40 threads only after
        // the queue is full; past that, submissions are rejected.
        executor.setCorePoolSize(20);
        executor.setMaxPoolSize(40);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("AsyncProcess-");
        // On shutdown, running tasks get up to 10 seconds to finish.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(10);
        return executor;
    }

    @Bean(name = "taskExecutor")
    public DelegatingSecurityContextAsyncTaskExecutor taskExecutor(@Qualifier("taskExecutorConfig") ThreadPoolTaskExecutor delegate) {
        log.debug("Creating Async Task Delegate");
        return new DelegatingSecurityContextAsyncTaskExecutor(delegate);
    }
}
