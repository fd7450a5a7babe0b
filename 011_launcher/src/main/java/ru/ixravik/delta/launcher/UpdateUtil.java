package ru.ixravik.delta.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Класс, производящий обновление программы.
 */
public class UpdateUtil {
    /**
     * Путь к папке в которую скачиваются файлы обновлений
     */
    private static final Path updatePath = Path.of(ConfigProperties.getUpdateDir());
    /**
     * Путь к папке, куда разворачивается архив с обновлением программы.
     */
    private static final Path projectPath = Path.of(ConfigProperties.getProjectDir());

    /**
     * Обновление программы из архива обновления с последующей очисткой папки обновлений.
     */
    public static void updateShell() {
        // The update folder is emptied in every case: when no archive is found, when several are
        // found, or when unpacking or init fails.
        try {
            File updateFile = getUpdateFile();
            if (updateFile != null) {
                update(updateFile);
                // init runs only after a successful unpack.
                UpdateUtil.startInit();
            }
        } catch (IOException | ExecutionException e) {
            e.printStackTrace();
        } finally {
            try {
                UpdateUtil.cleanDir(UpdateUtil.updatePath.toFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Получение целевого дистрибутива обновления.
     * Файл может иметь любое наименование, но должен быть только один файл.
     */
    private static File getUpdateFile() throws IOException {
        // Exactly one .zip is required. With zero or several, no update is applied and the finally
        // block in updateShell deletes them all.
        File[] files = UpdateUtil.updatePath.toFile().listFiles(pathname -> pathname.getName().endsWith(".zip"));
        if (files == null || files.length != 1) {
            return null;
        }
        return files[0];
    }

    /**
     * Метод создания архива текущей версии ПО.
     */
    private static void archive() throws IOException {
        Files.createDirectories(Path.of(ConfigProperties.getArchDir()));
        List<Path> noArch = new ArrayList<>();
        // The archive folder and the update folder are left out so archives do not include earlier
        // archives or the pending update.
        noArch.add(Path.of(ConfigProperties.getArchDir()));
        noArch.add(UpdateUtil.updatePath);
        String archName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss")) + ".zip";
        ZipUtils.zipDir(Path.of(ConfigProperties.getProjectDir()), Path.of(ConfigProperties.getArchDir(), archName), noArch);
    }

    /**
     * Разворачивание дистрибутива на базе приложения.
     *
     * @param updateFile zip-файл обновления.
     * @throws IOException при ошибке распаковки.
     */
    private static void update(File updateFile) throws IOException {
        List<Path> noArch = new ArrayList<>();
        // These paths, relative to the project root, are never written from the archive: database
        // data, plugins, delta.exe and delta_run.jar.
        noArch.add(Path.of("backend", "sqldb", "data"));
        noArch.add(Path.of("backend", "plugins"));
        noArch.add(Path.of("delta.exe"));
        noArch.add(Path.of("delta_run.jar"));
        ZipUtils.unZip(updateFile.toPath(), projectPath, noArch);
    }

    /**
     * Запуск скрипта обнвления
     */
    private static void startInit() throws ExecutionException {
        SystemUtils.executeBatch("init.bat", "init.sh");
    }

    /**
     * Метод очистки директории.
     */
    public static void cleanDir(File dir) throws IOException {
        // The directory itself is kept; only its contents go. A null or unlistable directory is a
        // no-op.
        boolean isClean = true;
        if (dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        isClean = false;
                    }
                } else if (file.isDirectory()) {
                    // If anything inside remains, the recursion throws before this delete, and the
                    // rest of the outer listing is left untouched.
                    cleanDir(file);
                    if (!file.delete()) {
                        isClean = false;
                    }
                }
            }
        }
        if (!isClean) {
            throw new IOException("No all files deleted.");
        }

    }
}
