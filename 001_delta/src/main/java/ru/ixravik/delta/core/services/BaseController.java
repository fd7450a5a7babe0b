/*
 * Base class for controllers: it logs runtime info, saves uploaded files under a temp directory,
 * serves bundled resources and launches long-running AsyncProcess jobs. runAsync records each job
 * in a static map keyed by process id. It hands the job to AsyncProcessService, or, when
 * DELTA_CORE_SYNC is set, runs it on the calling thread while a waiting service process supplies
 * the id. clearAsyncResource removes finished entries. Debug flags are kept per user, and a
 * performance index measured after startup is logged beside a fresh one by showInfo.
 */
package ru.ixravik.delta.core.services;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.async.api.AsyncProcessException;
import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.async.api.AsyncProcessResult;
import ru.ixravik.delta.async.service.AsyncProcessService;
import ru.ixravik.delta.async.service.impl.ProcessService;
import ru.ixravik.delta.base.AtomicInteger;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;

/**
 * базовый класс контроллеров
 */

@Slf4j
class BaseController {

  @Autowired
  protected HttpServletRequest request;
  
  @Autowired
  private ConfigProperties configProperties;

  @Autowired
  private AsyncProcessService asyncProcessService;

  @Autowired
  private ProcessService processService;

  /**
   * Read once when the class loads; when true, runAsync runs jobs on the calling thread through
   * execute.
   */
  private static final boolean SYNC_EXECUTE = SysUtils.getenv("DELTA_CORE_SYNC");

  /**
   * Shared by all controller instances and threads. Entries remain until clearAsyncResource
   * removes them, and runAsync scans them to reject a duplicate job that is still running.
   */
  private static final Map<String,AsyncProcess> asyncProcesses = new ConcurrentHashMap<>();

  /**
   * Debug flag per user key from jdebugId; a key with no entry falls back to
   * MainLogic.isDefaultJDebug.
   */
  private static final Map<String,Boolean> jdebug = new ConcurrentHashMap<>();
  
  private static final AtomicInteger uniqueId = new AtomicInteger.MultiThread();

  /**
   * Resolved from the auth setting on the first jdebugId call; null means it has not been checked
   * yet.
   */
  private static Boolean oauth2;

  /** индекс производительности, замеренный при старте приложения */
  private static String perfomanceIndex;

  protected void showInfo() {
    var runtime = Runtime.getRuntime();
    var bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    var rt = ManagementFactory.getRuntimeMXBean();
    // Free memory is the heap not yet reserved plus the free part of the reserved heap; for
    // example, max 4096Mb, total 1024Mb and free 200Mb give 3272Mb.
    var free = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1024 / 1024;
    var jvm = runtime.maxMemory() / 1024 / 1024;
    var os = bean.getTotalPhysicalMemorySize() / 1024 / 1024;
    log.info("/INFO: {}/{}/PI:{}:{}/free:{}Mb/JVM:{}Mb/OS:{}Mb/{}/{} {} {}/{}"
      , Config.getPluginVersion(), Config.getMetaVersion(), getPerformanceIndex(), perfomanceIndex, free, jvm, os
      , System.getProperty("os.name"), rt.getVmVendor(), rt.getVmName(), rt.getVmVersion(), Charset.defaultCharset());
  }

  /**
   * getSession creates a session when the request has none, so an id is returned.
   */
  protected String getSessionId() {
    return request.getSession().getId();
  }

  /**
   * Joins the session id with a process-wide counter; for example, session ABC and counter 5 give
   * ABC/5 where the separator is a slash.
   */
  protected String getUniqueId() {
    return getSessionId() + File.separator + uniqueId.incrementAndGet();
  }

  static File getUploadFile(MultipartFile multipartFile, File tempPath, String fileName) throws IOException {
    if (multipartFile.getSize() == 0) throw new IOException("Передан пустой файл");
    File fileUpload = new File(tempPath, fileName);
    // Both paths are made canonical, so a name such as ../x that resolves outside the temp
    // directory, or a name that resolves to the directory itself, is refused; a null tempPath is
    // checked against the current directory.
    File baseDir = (tempPath != null ? tempPath : new File("")).getCanonicalFile();
    File targetFile = fileUpload.getCanonicalFile();
    if (!targetFile.toPath().startsWith(baseDir.toPath()) || targetFile.equals(baseDir)) {
      throw new IOException("Недопустимое имя файла: " + fileName);
    }
    try(
      ReadableByteChannel readableByteChannel = Channels.newChannel(multipartFile.getInputStream());
      FileOutputStream outputStream = new FileOutputStream(fileUpload);
      FileChannel fileChannel = outputStream.getChannel())
    {
      // Asks for up to Long.MAX_VALUE bytes from position 0, so the whole stream is copied.
      fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
    }
    return fileUpload;
  }

  static File getUploadFile(MultipartFile multipartFile, File tempPath) throws IOException {
    String fileName = multipartFile.getOriginalFilename();
    // With no original name, the form field name is used unchanged.
    if (fileName == null) {
      fileName = multipartFile.getName();
      log.warn("original fileName is empty, default use field name '{}'", fileName);
    } else {
      // Keeps only the last segment after either separator, so C:\docs\a.xml becomes a.xml; the
      // three-argument overload still checks the result.
      int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
      if (index != -1) fileName = fileName.substring(index + 1);
    }
    return getUploadFile(multipartFile, tempPath, fileName);
  }

  static ResponseEntity<?> redirectTo(String fileName) throws IOException {
    InputStream inputStream = SysUtils.getResourceFile(fileName);
    // The stream is closed after reading; a missing resource gives 404 with an empty body rather
    // than an exception.
    if (inputStream != null) try (inputStream) { return new ResponseEntity<>(inputStream.readAllBytes(), HttpStatus.OK); }
    log.error("/redirectTo.error: не найден файл '{}'", fileName);
    return new ResponseEntity<>(HttpStatus.NOT_FOUND);
  }

  protected String runAsync(AsyncProcess asyncProcess, boolean daemon, boolean async) throws AsyncProcessException {
    // The duplicate check uses AsyncProcess.equals and skips exited processes, so an equal job may
    // start again once the earlier one has exited.
    for (var entry: asyncProcesses.entrySet()) {
      if (!isExitedAsync(entry.getKey()) && asyncProcess.equals(entry.getValue())) throw new AsyncProcessException("Процесс с указанными параметрами уже существует");
    }
    String processId;
    if (SYNC_EXECUTE) {
      // The callback records and starts the job as soon as the service has given an id, before
      // execute runs the job on this thread.
      processId = execute(asyncProcess, new Consumer<>() {
        @Override
        public void accept(String id) {
          asyncProcesses.put(id, asyncProcess);
          log.info("ИД: {}", id);
          asyncProcess.start();
        }
      });
    } else {
      // The daemon flag only chooses the service method; the entry is recorded and start() is
      // called after the id comes back.
      processId = daemon
              ? asyncProcessService.runAsyncProcessDaemon(asyncProcess, null)
              : asyncProcessService.runAsyncProcess(asyncProcess, null);
      asyncProcesses.put(processId, asyncProcess);
      log.info("ИД: {}{}", processId, (daemon ? " (daemon)" : ""));
      asyncProcess.start();
    }
    // A blocking call waits in one-second steps, first for the service process to exit and then
    // for the job's own running flag to clear, and then removes the entry.
    if (async) return processId;
    while (!isExitedAsync(processId)) SysUtils.sleep(1_000);
    while (asyncProcess.isRunning()) SysUtils.sleep(1_000);
    clearAsyncResource(processId);
    return processId;
  }

  private String execute(AsyncProcess asyncProcess, Consumer<String> callback) throws AsyncProcessException {
    // A one-element array lets the anonymous process read a flag this method changes; while the
    // flag is true, that process sleeps in ten-second steps and is not exited.
    final boolean[] waitExecuted = { true };
    try {
      final String processId = asyncProcessService.runAsyncProcess(new ru.ixravik.delta.async.api.AsyncProcess() {
        public String getTitle() {
          return asyncProcess.getTitle();
        }

        public AsyncProcessResult start(Map<String, Object> map, AsyncProcessReport asyncProcessReport) throws Exception {
          while (waitExecuted[0]) SysUtils.sleep(10_000);
          return new AsyncProcessResult("");
        }
      }, null);
      callback.accept(processId);
      // Runs the job here with a null parameter map and a report that only supplies the process id
      // and ignores every progress update.
      asyncProcess.start(null, new AsyncProcessReport() {

        public int getPercent() {
          return 0;
        }

        @Override
        public String getProcessId() {
          return processId;
        }

        public boolean isDaemon() {
          return false;
        }

        public boolean isWaitResponse() {
          return false;
        }

        @Override
        public void setDesc(String desc) {
        }

        @Override
        public void setInfo(String info) {
        }

        @Override
        public void setPercent(int percent) {
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public void setWaitResponse(boolean wait) {
        }
      });
      // The flag is cleared on success and on failure alike, so the waiting service process
      // returns an empty result within about ten seconds.
      waitExecuted[0] = false;
      return processId;
    } catch (Exception e) {
      waitExecuted[0] = false;
      log.info("execute: {}", e.getMessage());
      throw new AsyncProcessException(e.getMessage(), e);
    }
  }

  protected AsyncProcess getAsync(String processId) {
    return asyncProcesses.get(processId);
  }

  protected boolean isExitedAsync(String processId) {
    return asyncProcessService.isExited(processId);
  }

  protected void clearAsyncResource(String processId) {
    // Fetches the result from the service before dropping the local entry; in sync mode the exited
    // service process is deleted as well.
    asyncProcessService.getResult(processId);
    asyncProcesses.remove(processId);
    if (SYNC_EXECUTE) processService.deleteExited(processId);
  }

  protected boolean jdebug() {
    Boolean value = jdebug.get(jdebugId());
    return value == null ? MainLogic.isDefaultJDebug() : value;
  }

  protected void jdebug(boolean value) {
    jdebug.put(jdebugId(), value);
  }

  private String jdebugId() {
    // Computed once and shared by all instances; under oauth2 the key is the JWT id claim of the
    // current principal, otherwise it is the session id.
    if (oauth2 == null) oauth2 = "oauth2".equalsIgnoreCase(configProperties.getAuth());
    return oauth2
     ? ((Jwt) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getId()
    : getSessionId();
  }

  private static String getPerformanceIndex() {
    try(var highPriorityThread = new HighPriorityThread()) {
      var times = System.nanoTime();
      // Times SHA-1 over one mebibyte of zero bytes inside a HighPriorityThread block. The elapsed
      // nanoseconds divided by 100,000 give tenths of a millisecond, so 2.5 ms yields "25". If
      // SHA-1 is unavailable, the result is "0".
      var digest = MessageDigest.getInstance("SHA-1");
      var bytes = new byte[1024 * 1024];
      Arrays.fill(bytes, (byte) 0);
      digest.update(bytes);
      digest.digest();
      return String.valueOf((System.nanoTime() - times) / 100_000);
    } catch (NoSuchAlgorithmException e) {
      // nop
    }
    return "0";
  }

  @EventListener(ApplicationReadyEvent.class)
  private void initialize() {
    // Runs three seconds after the ready event; the result stays in a static field that showInfo
    // logs beside a freshly measured value.
    SysUtils.sleep(3_000);
    perfomanceIndex = getPerformanceIndex();
  }
}
