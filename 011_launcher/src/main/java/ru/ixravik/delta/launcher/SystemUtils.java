/*
 * Runs external commands. executeBatch uses isLinux to pick a script, and executeProcess starts it
 * with stderr merged into stdout and collects the output. A non-zero exit code or a start failure
 * becomes an ExecutionException.
 */
package ru.ixravik.delta.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * Системные утилиты
 */
public class SystemUtils {

    /**
     * Метод проверяет имеет ли хост NIX систему
     */
    public static boolean isLinux() {
        if (System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            return true;
        }
        return false;
    }

    /**
     * Выполнение команды в процесе.
     */
    public static void executeProcess(ProcessBuilder procBuilder, Charset charset) throws ExecutionException {
        procBuilder.redirectErrorStream(true);
        try {
            final Process process = procBuilder.start();
            // Output is read in full before waiting for the process to exit, and reported only
            // when the exit code is non-zero.
            final String errorText;
            // Draining the output before waitFor keeps the child from blocking on a full pipe; the
            // collected text becomes the exception message only when the exit code is non-zero.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
                errorText = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
            }
            final int result = process.waitFor();
            if (result != 0
            ) {
                throw new ExecutionException(errorText, null);
            }
        } catch (IOException | InterruptedException e) {
            throw new ExecutionException(e);
        }

    }

    /**
     * Метод выполнения bat-файла.
     */
    public static void executeBatch(String windowsCmd, String linuxCmd) throws ExecutionException {
        if (SystemUtils.isLinux()) {
            File file = Path.of(linuxCmd).toFile();
            // A missing script is skipped without error; on Linux the file is made executable and
            // run as ./name from the working directory, with output decoded as UTF-8.
            if (file.exists() && file.isFile()) {
                SystemUtils.executeProcess(new ProcessBuilder("bash", "-c", "chmod a+x " + file.getName() + " && " +
                        "" + "./" + linuxCmd), Charset.forName("UTF-8"));
            }
        } else {
            File file = Path.of(windowsCmd).toFile();
            if (file.exists() && file.isFile()) {
                // Windows output is decoded with the IBM866 console code page.
                SystemUtils.executeProcess(new ProcessBuilder("cmd.exe", "/c", windowsCmd), Charset.forName("866"));
            }
        }
    }
}
