/*
 * Runs a process's start call and the wait for its outcome on Spring's async executor. runAsync
 * produces a plain Future. runAsyncGet blocks a worker thread on that Future and hands back its
 * value as a CompletableFuture, so callers can chain on completion.
 */
package ru.ixravik.delta.async.service.impl;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;

@Service
public class AsyncService {
  private static final Logger log = LoggerFactory.getLogger(AsyncService.class);

  @Async
  public Future<AsyncProcessResult> runAsync(
          AsyncProcess process, Map<String, Object> args, AsyncProcessReport report) throws Exception {
    log.info("Async started in {} for {} with {}", Thread.currentThread().getName(), process.getTitle(), report.getProcessId());
    // start runs to completion on the worker thread, and its value is wrapped so it can be
    // returned as a Future.
    return new AsyncResult<>(process.start(args, report));
  }

  @Async
  public CompletableFuture<AsyncProcessResult> runAsyncGet(
          Future<AsyncProcessResult> future, String processId) throws Exception {
    log.info("Async Result started in {} for {}", Thread.currentThread().getName(), processId);
    // Blocks this executor thread until the process finishes; a failure inside the process
    // surfaces here as the exception from get.
    AsyncProcessResult result = future.get();
    return CompletableFuture.completedFuture(result);
  }
}
