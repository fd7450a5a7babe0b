/*
 * Moves files between directories and zip archives: zipDir packs a directory tree into entries
 * named by their path relative to the source, and unzip and unZip extract an archive into a
 * destination. Each entry or file is first checked with inPaths against a list of prefixes to
 * skip, and extraction also skips entries that would resolve outside the destination.
 */
package ru.ixravik.delta.launcher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Распаковать файл.
     */
    public static void unzip(Path zipFile, Path destination, List<Path> noUnzip) throws IOException {
        // Directories are created with Files.createDirectory and files copied without a replace
        // option, so an existing target or a missing parent makes extraction throw.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Entry names are relative, so exclusions must be relative too; e.g.
                // backend/plugins/x.jar matches the prefix backend/plugins and is skipped.
                if (inPaths(Path.of(zipEntry.getName()), noUnzip)) {
                    continue;
                }
                // Пропуск записей, выходящих за пределы целевой директории.
                if (!destination.resolve(zipEntry.getName()).normalize().startsWith(destination.normalize())) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    Files.createDirectory(Paths.get(destination + File.separator + zipEntry.getName()));
                } else {
                    // The archive is reopened as a zip file system for every file entry, and the
                    // entry's content is copied by name from it.
                    try (FileSystem fs = FileSystems.newFileSystem(zipFile, (ClassLoader) null)) {
                        Files.copy(fs.getPath(zipEntry.getName()), Paths.get(destination + File.separator + zipEntry.getName()));
                    }
                }
            }
        }
    }

    /**
     * Метод распаковки архива.
     */
    public static void unZip(Path fileZip, Path destination, List<Path> noUnzip) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(fileZip.toFile()))) {
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                if (inPaths(Path.of(entry.getName()), noUnzip)) {
                    continue;
                }
                // Пропуск записей, выходящих за пределы целевой директории.
                if (!destination.resolve(entry.getName()).normalize().startsWith(destination.normalize())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    File f = new File(destination + File.separator + entry.getName());
                    // Directories are made only from directory entries, so a file entry's folder
                    // must already exist or have come earlier; existing files are overwritten.
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                } else {
                    try (BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(destination + File.separator + entry.getName()));) {
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        // read returns -1 at the end of the current entry, so each pass copies
                        // exactly one entry, 1024 bytes at a time.
                        while ((read = zin.read(buffer)) != -1) {
                            bufout.write(buffer, 0, read);
                        }
                        zin.closeEntry();
                    }
                }
            }
        }


    }

    /**
     * Метод создания zip-архива.
     *
     * @param sourceDir   исходная директория.
     * @param zipFile     заготовка файла архива.
     * @param exclusionList список путей, которые следует исключить из архива.
     */
    public static void zipDir(Path sourceDir, Path zipFile, List<Path> exclusionList) {
        // Only regular files become entries, so empty directories are not stored; an unreadable
        // file is printed and skipped while the walk continues, and a failure opening the archive
        // is printed, not thrown.
        try (ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(zipFile.toFile()))) {
            Files.walkFileTree(sourceDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    try {
                        // The walked path is compared with the exclusions as it stands, so both
                        // must share the same root form; archive() derives all of them from
                        // user.dir.
                        if (!inPaths(file, exclusionList)) {
                            Path targetFile = sourceDir.relativize(file);
                            outputStream.putNextEntry(new ZipEntry(targetFile.toString()));
                            byte[] bytes = Files.readAllBytes(file);
                            outputStream.write(bytes, 0, bytes.length);
                            outputStream.closeEntry();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Проверка на предмет того, что путь - дочерний. Например, имеем: /home/someuser/Desktop/1/2
     * и проверяем /home/someuser/Desktop/1. Вернём true, т.к. проверяемый путь рут, и дочерний - найден.
     */
    private static boolean inPaths(Path checkPath, List<Path> rootPathList) {
        // Path.startsWith compares whole name elements, so backend/pluginsX does not match
        // backend/plugins; an empty list never matches.
        AtomicBoolean contains = new AtomicBoolean(false);
        rootPathList.forEach(rootPath -> {
            if (checkPath.startsWith(rootPath)) {
                contains.set(true);
            }
        });
        return contains.get();
    }
}
