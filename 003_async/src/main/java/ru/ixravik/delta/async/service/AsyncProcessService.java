/*
 * Spring service that starts processes and answers status queries about them. Each run method
 * picks a random UUID as the new id. It hands the process, its args and a daemon flag to
 * ProcessService.runProcess, then returns the id. Callers keep that id for every later query,
 * which this class passes straight to ProcessService.
 */
package ru.ixravik.delta.async.service;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.async.api.AsyncProcess;
import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.model.ProcessResult;
import ru.ixravik.delta.async.service.impl.ProcessService;

@Service
public class AsyncProcessService {
  
  @Autowired
  private ProcessService processService;

  public String runAsyncProcess(AsyncProcess process, Map<String, Object> args) throws AsyncProcessException {
    // The id exists before the process starts, so it is known to the process and is the handle
    // returned to the caller.
    String processId = UUID.randomUUID().toString();
    processService.runProcess(processId, process, args, false);
    return processId;
  }

  public String runAsyncProcessDaemon(AsyncProcess process, Map<String, Object> args) throws AsyncProcessException {
    String processId = UUID.randomUUID().toString();
    processService.runProcess(processId, process, args, true);
    return processId;
  }
  
  public boolean isDaemon(String processId) {
    return processService.isDaemon(processId);
  }
  
  /**
   * Suspended here means the process's wait-for-response flag is set.
   */
  public boolean isSuspended(String processId) {
    return processService.getWaitResponse(processId);
  }
  
  /**
   * Passes the wait limit in milliseconds through; the boolean comes from
   * ProcessService.waitResuming.
   */
  public boolean waitResuming(String processId, long millis) {
    return processService.waitResuming(processId, millis);
  }
  
  public boolean isExited(String processId) {
    return processService.isExited(processId);
  }

  /**
   * Waits up to millis; the boolean comes from ProcessService.waitExiting.
   */
  public boolean waitExiting(String processId, long millis) {
    return processService.waitExiting(processId, millis);
  }

  public int getPercent(String processId) {
    return processService.getPercent(processId);
  }

  public ProcessResult getResult(String processId) {
    return processService.getResult(processId);
  }
}
