package ru.ixravik.delta.psd.metadata.service;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;

/**
 * Рабочие каталоги загрузки метаданных: временные папки, флаг выполняемой модификации,
 * перенос файлов в каталог форм и откат перенесенных файлов при ошибке.
 */
@Service
public class MetaDirService {
    private static final Logger log = LoggerFactory.getLogger(MetaDirService.class);

    /** подкаталог временной папки плагина для загрузок метаданных */
    private static final String META_TEMP_DIR = "metadata";
    /** файл-флаг выполняемой модификации в рабочей папке */
    private static final String FLAG_FILE = "metadata.flag";
    /** папка отката в рабочей папке: saved - прежние версии файлов, added - файлы, которых не было */
    private static final String UNDO_DIR = "undo";
    private static final String UNDO_SAVED = "saved";
    private static final String UNDO_ADDED = "added";

    @Autowired
    private ConfigService configService;

    /** рабочая папка, в которой выставлен флаг модификации */
    private File flagDir;

    /**
     * Создает новую рабочую папку во временном каталоге плагина
     *
     * @return путь к папке, оканчивающийся разделителем
     */
    public String createTempMetaDir() throws IOException {
        Path root = Paths.get(configService.getPathTemp(), META_TEMP_DIR);
        Files.createDirectories(root);
        Path dir = Files.createTempDirectory(root, "md");
        log.info("createTempMetaDir: {}", dir);
        return dir.toAbsolutePath().toString() + File.separator;
    }

    /**
     * Выставляет флаг модификации в рабочей папке. Флаг снимается удалением файлов папки по
     * окончании модификации.
     *
     * @param dir рабочая папка
     * @return false, если флаг стоит в другой папке (выполняется другая модификация)
     */
    public synchronized boolean setFlag(File dir) throws IOException {
        File workDir = dir.getAbsoluteFile();
        if (flagDir != null && !flagDir.equals(workDir) && new File(flagDir, FLAG_FILE).exists()) {
            log.warn("setFlag: folder '{}' is busy with modification from '{}'", workDir, flagDir);
            return false;
        }
        Files.createDirectories(workDir.toPath());
        new File(workDir, FLAG_FILE).createNewFile();
        flagDir = workDir;
        return true;
    }

    /**
     * Путь из строки: URI вида file:///... или обычный путь
     */
    public File convertStringToFile(String uri) {
        try {
            URI fileUri = new URI(uri);
            if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                return Paths.get(fileUri).toFile();
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            log.trace("convertStringToFile: '{}' is not URI: {}", uri, e.getMessage());
        }
        return new File(uri);
    }

    /**
     * Удаляет файл или папку со всем содержимым
     */
    public static void deleteFile(File file) throws IOException {
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else {
            Files.deleteIfExists(file.toPath());
        }
    }

    /**
     * Удаляет файлы папки. Вложенные папки (например, еще не обработанные архивы из ZIP)
     * удаляются только при recursive.
     *
     * @param path      папка
     * @param recursive удалять и вложенные папки с содержимым
     */
    public void deleteAllFilesFolder(String path, boolean recursive) throws IOException {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (recursive || file.isFile()) {
                deleteFile(file);
            }
        }
    }

    /**
     * Переносит файл в каталог, создавая недостающие папки
     *
     * @param source    исходный файл
     * @param targetDir каталог назначения
     * @param fileName  имя (относительный путь) файла в каталоге назначения
     */
    public void moveFileAndCheckDir(File source, String targetDir, String fileName) throws IOException {
        Path target = Paths.get(targetDir, fileName);
        Files.createDirectories(target.getParent());
        Files.move(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        log.trace("moveFileAndCheckDir: '{}' -> '{}'", source, target);
    }

    /**
     * Запоминает состояние файла каталога форм до его замены: копию прежнего файла или отметку,
     * что файла не было. Сохраняется только первое состояние.
     *
     * @param tempDir    рабочая папка
     * @param sFormsList каталог форм
     * @param objectPath папка файла в каталоге форм
     * @param fileName   имя файла
     */
    public void saveForUndo(File tempDir, String sFormsList, String objectPath, String fileName) throws IOException {
        Path relative = Paths.get(objectPath, fileName);
        Path undo = tempDir.toPath().resolve(UNDO_DIR);
        Path saved = undo.resolve(UNDO_SAVED).resolve(relative);
        Path added = undo.resolve(UNDO_ADDED).resolve(relative);
        if (Files.exists(saved) || Files.exists(added)) {
            return;
        }
        Path original = Paths.get(sFormsList).resolve(relative);
        if (Files.isRegularFile(original)) {
            Files.createDirectories(saved.getParent());
            Files.copy(original, saved, StandardCopyOption.COPY_ATTRIBUTES);
        } else {
            Files.createDirectories(added.getParent());
            Files.createFile(added);
        }
    }

    /**
     * Удаляет папку отката в рабочей папке
     */
    public void deleteUndoDir(String pathName) throws IOException {
        deleteFile(new File(pathName, UNDO_DIR));
    }

    /**
     * Возвращает каталог форм в состояние, запомненное saveForUndo: восстанавливает прежние
     * файлы и удаляет добавленные
     *
     * @param tempDir    рабочая папка
     * @param sFormsList каталог форм
     */
    public void undoAllFiles(File tempDir, String sFormsList) {
        Path undo = tempDir.toPath().resolve(UNDO_DIR);
        Path forms = Paths.get(sFormsList);
        for (Path file : listUndoFiles(undo.resolve(UNDO_SAVED))) {
            Path target = forms.resolve(undo.resolve(UNDO_SAVED).relativize(file));
            try {
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                log.info("undoAllFiles: restored '{}'", target);
            } catch (IOException e) {
                log.error("undoAllFiles: error restoring '{}': {}", target, e.getMessage());
            }
        }
        for (Path file : listUndoFiles(undo.resolve(UNDO_ADDED))) {
            Path target = forms.resolve(undo.resolve(UNDO_ADDED).relativize(file));
            try {
                Files.deleteIfExists(target);
                log.info("undoAllFiles: removed '{}'", target);
            } catch (IOException e) {
                log.error("undoAllFiles: error removing '{}': {}", target, e.getMessage());
            }
        }
    }

    private static List<Path> listUndoFiles(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            return stream.filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (IOException e) {
            log.error("undoAllFiles: error reading '{}': {}", dir, e.getMessage());
            return List.of();
        }
    }
}
