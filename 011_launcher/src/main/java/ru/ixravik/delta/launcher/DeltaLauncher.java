/*
 * Starts a bundled backend. main first copies the splash image out of backend/lib, then lets
 * UpdateUtil.updateShell unpack any pending update zip, then swaps backend/lib_src in as
 * backend/lib. After that it either runs the command in DELTA_START_CMD or has start build a java
 * command line. start reads delta.config, merging in delta.config.old when present, to pick the
 * server port and JVM options, and the presence of backend/lib decides between a single-jar launch
 * and a PropertiesLauncher launch with lib on the loader path. Any IOException or
 * InterruptedException reaching main is printed and appended to an error log in the working
 * directory.
 */
package ru.ixravik.delta.launcher;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class DeltaLauncher {
    private static int WAIT_MAX = 600000;
    /**
     * Port used when delta.config is absent or has no server.port; start overwrites it with the
     * configured value.
     */
    private static Integer DELTA_PORT = 8080;
    private static final String CONFIG_FILE = "delta.config";
    private static final String OLD_CONFIG_FILE = "delta.config.old";
    private static final String SERVER_PORT_PARAMETER_NAME = "server.port";
    private static final String JVM_OPT_PARAMETER_NAME = "delta.jvm-options";
    private static final int CHECK_INTERVAL = 2000;
    private static final String DELTA_PROTOCOL = "http";
    private static final String DELTA_HOST = "localhost";
    private static final String DELTA_CHECK_PATH = "/ping";
    private static final Path SPLASH_SRC_PATH = Path.of("backend", "lib", "main_logo.png");
    private static final Path SPLASH_TARGET_PATH = Path.of("backend", "main_logo.png");
    private static final Path LIB_SRC_PATH = Path.of("backend", "lib_src");
    private static final Path LIB_TARGET_PATH = Path.of("backend", "lib");
    /**
     * Filled in by start from delta.jvm-options and spliced unchanged into every command string,
     * so options separated by spaces reach java as separate arguments through the shell.
     */
    private static String JVM_OPT = "";
    private static String WINDOWS_START = "";
    private static String LINUX_START = "";
    private static String WINDOWS_START_DIFF = "";
    private static String LINUX_START_DIFF = "";
    private static final String LIB_DIR = "backend/lib";

    public static void main(String[] args) {
        try {
            // Runs before the update and the library swap, so the splash comes from the current
            // backend/lib; if that file is missing the copy throws, nothing after it runs, and the
            // failure goes to the error log.
            Files.copy(SPLASH_SRC_PATH, SPLASH_TARGET_PATH, REPLACE_EXISTING);
            UpdateUtil.updateShell();
            updateLibs();
            // A non-empty DELTA_START_CMD replaces the built command entirely, so delta.config is
            // not read; Runtime.exec(String) splits it on whitespace and runs it without a shell.
            String appStartCmd = System.getenv("DELTA_START_CMD");
            if (appStartCmd != null && appStartCmd.length() > 0) {
                Runtime.getRuntime().exec(appStartCmd);
            }
            else {
                start();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // Log names follow error_yyyyMMdd_HHmmss.log and the writer opens in append mode, so
            // two failures within the same second share one file.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Calendar cal = Calendar.getInstance();
            String timeStamp = dateFormat.format(cal.getTime());
            try (Writer w = new FileWriter("error_" + timeStamp + ".log", true);
                 BufferedWriter fw = new BufferedWriter(w);
                 PrintWriter out = new PrintWriter(fw)) {
                e.printStackTrace(out);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when delta.config.old is absent, which start and moveOldProperties treat as
     * nothing to merge.
     */
    private static Properties getOldConfig() throws IOException {
        File file = new File(OLD_CONFIG_FILE);
        if (!file.exists()) {
            return null;
        }
        Properties config = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            config.load(fis);
        }
        return config;
    }

    /**
     * Перенос настроек из старого файла новый файл.
     *
     * @param oldConfig файл из которого переносятся настройки.
     * @param newConfig файл, в который переносятся настройки.
     * @throws IOException при ошибке работы с файлами.
     */
    public static void moveOldProperties(Properties oldConfig, Properties newConfig) throws IOException {
        if (oldConfig == null || oldConfig.isEmpty()) {
            return;
        }
        // An empty new file is replaced wholesale by the old one, and newConfig stays empty, so
        // start copies the old values into it itself.
        if (newConfig == null || newConfig.isEmpty()) {
            // Нет новых настроек - вернуть старые.
            returnOldConfig();
            return;
        }
        // Old values overwrite new ones for every key present in both, while keys only in the new
        // file are kept; e.g. new {server.port=8080, a=1} plus old {server.port=9090} gives
        // {server.port=9090, a=1}, which is written to delta.config before the old file is
        // deleted.
        newConfig.putAll(oldConfig);
        try (FileOutputStream fosConfig = new FileOutputStream(CONFIG_FILE)) {
            newConfig.store(fosConfig, "");
            File file = new File(OLD_CONFIG_FILE);
            file.delete();
        }
    }

    /**
     * Возвращение предыдущей версии файла настроек.
     */
    private static void returnOldConfig() throws IOException {
        // REPLACE_EXISTING lets the move overwrite an existing delta.config, and afterwards
        // delta.config.old no longer exists.
        Files.move(Path.of(OLD_CONFIG_FILE), Path.of(CONFIG_FILE), REPLACE_EXISTING);
    }

    private static void start() throws IOException, InterruptedException {
        Properties properties = new Properties();
        Properties oldProperties = getOldConfig();
        File file = new File(CONFIG_FILE);
        // After the rename, delta.config holds the old values, so moveOldProperties receives the
        // same values on both sides and writes them back.
        if (!file.exists() && oldProperties != null) {
            // Файла настроек нет, но есть файл со старыми настройками.
            returnOldConfig();
            file = new File(CONFIG_FILE);
        }
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                // Перенести старые настройки, если есть.
                moveOldProperties(oldProperties, properties);
                if (properties.isEmpty() && oldProperties != null) {
                    properties.putAll(oldProperties);
                }
                // A non-numeric server.port makes Integer.valueOf throw NumberFormatException,
                // which is not among the exceptions main catches.
                DELTA_PORT = Integer.valueOf(properties.getProperty(SERVER_PORT_PARAMETER_NAME, DELTA_PORT.toString()));
                JVM_OPT = properties.getProperty(JVM_OPT_PARAMETER_NAME, "");
            }
        }
        WINDOWS_START = "cd backend && SET PATH=jdk;jdk\\bin;%PATH% && jdk\\bin\\java.exe " + JVM_OPT + " -splash:main_logo.png -jar delta.jar --server.port=";
        LINUX_START = "cd backend && export PATH=jdk:jdk/bin:$PATH && jdk/bin/./java " + JVM_OPT + " -splash:main_logo.png -jar delta.jar  --server.port=";
        WINDOWS_START_DIFF = "cd backend && SET PATH=jdk;jdk\\bin;%PATH% && jdk\\bin\\java.exe " + JVM_OPT + " -splash:main_logo.png -cp delta.jar -Dloader.path=lib org.springframework.boot.loader.PropertiesLauncher --server.port=";
        LINUX_START_DIFF = "cd backend && export PATH=jdk:jdk/bin:$PATH && jdk/bin/./java " + JVM_OPT + " -splash:main_logo.png -cp delta.jar -Dloader.path=lib org.springframework.boot.loader.PropertiesLauncher --server.port=";
        ProcessBuilder builder = null;
        File libDir = new File(LIB_DIR);
        String linuxCmd = "";
        String windowsCmd = "";
        if (libDir.exists() && libDir.isDirectory()) {
            // Используем лаунчер для запуска.
            linuxCmd = LINUX_START_DIFF;
            windowsCmd = WINDOWS_START_DIFF;
        } else {
            // запускам в старом формате (всё приложение в одном jar)
            linuxCmd = LINUX_START;
            windowsCmd = WINDOWS_START;
        }
        // Any os.name not starting with linux, ignoring case, gets the cmd.exe form; the port is
        // appended to the template, e.g. 8080 gives a command ending in --server.port=8080.
        if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
            builder = new ProcessBuilder("bash", "-c", linuxCmd + DELTA_PORT.toString());
        } else {
            builder = new ProcessBuilder("cmd.exe", "/c", windowsCmd + DELTA_PORT.toString());
        }
        // builder.start returns at once; the launcher neither waits for the child nor reads its
        // merged output.
        builder.redirectErrorStream(true);
        try {
            builder.start();
        } catch (IOException e) {
            // A start failure is printed and passed on, so main writes an error log for it.
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Метод удаления папки
     */
    private static boolean deleteDirectory(File directoryToBeDeleted) {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there; failures deeper in the tree show only as the top-level delete returning
        // false.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }

    /**
     * Retries up to 30 times with CHECK_INTERVAL between attempts (30 × 2000 ms, about a minute)
     * while the old directory cannot be removed; if every attempt fails it returns quietly and
     * start uses whatever backend/lib remains.
     */
    private static void updateLibs() {
        if (!Files.exists(LIB_SRC_PATH)) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            try {
                System.out.println("Trying to remove obsolete libraries");
                // Only a successful delete or a missing target lets the move proceed, because
                // moving onto a non-empty directory fails even with REPLACE_EXISTING.
                if (deleteDirectory(LIB_TARGET_PATH.toFile()) || !Files.exists(LIB_TARGET_PATH)) {
                    System.out.println("Trying to copy new libraries");
                    Files.move(LIB_SRC_PATH, LIB_TARGET_PATH, REPLACE_EXISTING);
                    System.out.println("The libraries were updated successfully.");
                    return;
                }
                else {
                    throw new IOException("Library directory is busy. Waiting...");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
