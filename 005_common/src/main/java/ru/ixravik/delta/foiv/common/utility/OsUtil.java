package ru.ixravik.delta.foiv.common.utility;

import com.sun.jna.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Определение ОС и запуск процессов.
 */
public class OsUtil {

  private static final Logger log = LoggerFactory.getLogger(OsUtil.class);

  private OsUtil() {
    /* not called */
  }

  /**
   * Описание возвращаемого результата.
   */
  public static class ProcessResult {

    /**
     * exitCode holds the process exit value or a negative code: -100 ARJ not set, -101 start or
     * read error, -102 interrupted, -103 timeout. conOutput stays null when the process did not
     * start.
     */
    private int exitCode;
    private String runError;
    private List<String> conOutput;

    ProcessResult() {
      super();
    }

    ProcessResult(final int exitCode, final String runError) {
      super();
      this.exitCode = exitCode;
      this.runError = runError;
    }

    public int getExitCode() {
      return exitCode;
    }

    public String getRunError() {
      return runError;
    }

    public List<String> getConOutput() {
      return conOutput;
    }

    public void setExitCode(final int exitCode) {
      this.exitCode = exitCode;
    }

    public void setRunError(final String runError) {
      this.runError = runError;
    }

    public void setConOutput(final List<String> conOutput) {
      this.conOutput = conOutput;
    }

  }

  static final String WINEXEC = "arj32.exe";
  static final String LINEXEC = "arj";
  /**
   * These statics are shared by all callers. arjExecutable stays null until a check passes, while
   * arjSetExecutable keeps the last requested name even after a failed check.
   */
  static String arjExecutable = null;
  static String arjSetExecutable = "";

  /**
   * Определяет работу под управлением ОС Windows
   *
   * @return Вернет true при работе под управлением ОС Windows
   */
  public static boolean isOsWindows() {
    return Platform.isWindows();
  }

  /**
   * Определяет работу под управлением ОС Linux
   *
   * @return Вернет true при работе под управлением ОС Linux
   */
  public static boolean isOsLinux() {
    return Platform.isLinux();
  }

  /**
   * Возврат имени архиватора ARJ по умолчанию в зависимости от ОС
   *
   * @return Возвращается имя архиватора ARJ по умолчанию
   */
  public static String getDefaultArj() {
    if (isOsWindows()) {
      return WINEXEC;
    } else if (isOsLinux()) {
      return LINEXEC;
    }
    // On other systems the name is empty, and setArjExecutable checks that empty name.
    return "";
  }

  /**
   * Задание исполняемого файла с архиватором ARJ.
   * Если имя не задано, используется имя по умолчанию для ОС.
   * Архиватор считается установленным только при успешной проверке.
   *
   * @param arj Имя архиватора АРJ или путь к нему
   */
  public static void setArjExecutable(final String arj) {
    String arjname = arj;
    if (arjname == null || arjname.isEmpty()) {
      arjname = getDefaultArj();
    }
    arjSetExecutable = arjname;
    // The check runs the program synchronously and may wait up to 10 seconds.
    arjExecutable = checkArj(arjname) ? arjname : null;
  }

  /**
   * Вернуть полное имя исполняемого файла архиватора ARJ.
   * если он еще не определен - то вернуть исходное.
   *
   * @return Путь к исполняемому файлу архиватора ARJ или его имя (если задан неправильно)
   */
  public static String getArjExecutable() {
    // Falls back to the rejected name so that messages can show what was tried.
    return isArjSet() ? arjExecutable : arjSetExecutable;
  }

  /**
   * Признак правильной настройки ARJ-архивера.
   * @return Истина если ARJ-архивер проверен и готов к использованию
   */
  public static boolean isArjSet() {
    return arjExecutable != null;
  }

  /**
   * Выполнение архиватора ARJ с указанием набора параметров
   *
   * @param args Параметры для запуска архиватора ARJ
   * @return Результат запуска процесса для архиватора ARJ
   */
  public static ProcessResult runArj(final String... args) {
    if (!isArjSet()) {
      return new ProcessResult(-100, "Имя исполняемого файла ARJ не установлено");
    }

    return runProcess(arjExecutable, args);
  }

  /*
   * Функция запуска процесса
   *
   * \param command Команда запуска системного процесса исполнения
   * \param args Список параметров системного процесса исполнения
   * \return Результат исполнения процесса
   */
  public static ProcessResult runProcess(final String command, final String... args) {
    return runProcess(command, 0, args);
  }

  public static ProcessResult runProcess(final String command, final int maxsec, final String... args) {
    ProcessBuilder builder = new ProcessBuilder();
    ProcessResult result = new ProcessResult();

    // Параметры вызова: список
    List<String> osCmd = new ArrayList<>();
    // The command and its arguments are passed as separate elements, so no shell parses them.
    osCmd.add(command);
    if (args != null) {
      osCmd.addAll(Arrays.asList(args));
    }
    builder.command(osCmd);
    log.debug("Run command ({}сек): {}", maxsec, osCmd.toString());

    Process process = null;
    try {
      process = builder.start();
      final Process started = process;
      // stdout is read and stderr is drained in background threads, so the process cannot block on
      // a full pipe and the timeout counts from the start.
      FutureTask<List<String>> outReader = new FutureTask<>(
          () -> IOUtils.readLines(started.getInputStream(), Charset.defaultCharset()));
      startDaemon(outReader);
      startDaemon(() -> drainErrors(started));
      // A maxsec of zero or less waits with no limit.
      if (maxsec <= 0) {
        result.setExitCode(process.waitFor());
        result.setConOutput(outReader.get());
      } else {
        boolean ok = process.waitFor(maxsec, TimeUnit.SECONDS);
        if (ok) {
          result.setExitCode(process.exitValue());
          result.setConOutput(outReader.get());
        } else {
          result.setExitCode(-103);
          result.setRunError("Run process timeout");
          result.setConOutput(new ArrayList<>());
        }
      }

    } catch (IOException e) {
      result.setExitCode(-101);
      result.setRunError(e.getMessage());
    } catch (ExecutionException e) {
      result.setExitCode(-101);
      result.setRunError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    } catch (InterruptedException e) {
      result.setExitCode(-102);
      result.setRunError(e.getMessage());
      // Restores the interrupt flag so callers still see the interruption.
      Thread.currentThread().interrupt();
    } finally {
      if (process != null) {
        // Also kills a process that timed out; after a normal exit this has no effect.
        process.destroy();
      }
    }
    return result;
  }

  private static void startDaemon(final Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }

  private static void drainErrors(final Process process) {
    byte[] buf = new byte[4096];
    try (InputStream err = process.getErrorStream()) {
      while (err.read(buf) >= 0) {
        // discard
      }
    } catch (IOException e) {
      log.trace("Process error stream: {}", e.getMessage());
    }
  }

  /**
   * Проверить возможность исполнения ARJ-архивера
   *
   * @param arj Путь и имя исполняемого файла ARJ-архиватора
   * @return Вернется true при корректном определении ARJ-архиватора
   */
  private static boolean checkArj(final String arj) {
    // Вызов с параметром "i", в выводе ожидается текст ARJ
    log.trace("Check Arj: {}", arj);
    // The check passes only with exit code 0 and an output line containing "arj" in any letter
    // case.
    ProcessResult res = runProcess(arj, 10, "i");
    boolean ok = true;
    if (res.getExitCode() != 0) {
      log.warn("Check Arj ({}): {}", res.getExitCode(), res.getRunError() != null ? res.getRunError() : "");
      return false;
    } else {
      log.debug("Check Arj ({}): {}", res.getExitCode(), res.getRunError() != null ? res.getRunError() : "");
    }

    if (res.getConOutput() == null) {
      log.warn("Check Arj: no output");
      ok = false;
    }
    // Наличие текста ARJ в выводе
    ok = ok && res.getConOutput() != null && res.getConOutput().stream().anyMatch(s -> s.toLowerCase().contains("arj"));
    if (!ok) {
      log.warn("Check Arj: no text");
    }
    return ok;
  }

}
