package ru.ixravik.delta.foiv.common.utility;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;

import ru.ixravik.delta.foiv.common.dto.DirEntry;
import ru.ixravik.delta.foiv.common.exception.FileIOException;
import ru.ixravik.delta.foiv.common.storage.Storage;
import ru.ixravik.delta.foiv.common.storage.StorageItem;

/**
 * Функции работы с файлами
 */
public class FileUtil {

  private FileUtil() {
    /* not called */
  }

  /**
   * Получить имя файла.
   * @param pathName Имя файла с путем или без
   * @return Имя файла без пути
   */
  public static String getFileName(String pathName) {
    return FilenameUtils.getName(pathName);
  }

  /**
   * Получить расширение имени файла.
   * @param pathName Имя файла с путем или без
   * @return Расширение файла
   */
  public static String getFileExt(String pathName) {
    return FilenameUtils.getExtension(pathName);
  }

  public static String getFileExtUpper(String fileName) {
    return getFileExt(fileName).toUpperCase();
  }

  /**
   * Получить имя файла без пути и расширения.
   * @param pathName Имя файла с путем или без
   * @return Имя файла без расширения
   */
  public static String getFileBaseName(String pathName) {
    return FilenameUtils.getBaseName(pathName);
  }

  public static String getFileBaseNameUpper(String fileName) {
    return getFileBaseName(fileName).toUpperCase();
  }

  /**
   * Получить путь заданного файлу/каталога.
   * @param pathName Имя файла/каталога с путем или без
   * @return Путь файла/каталога
   */
  public static String getPath(String pathName) {
    // Normalizing first removes "." and ".." before the parent is taken. Example: "a/b/../c.txt"
    // normalizes to "a/c.txt" and yields "a". If ".." climbs above the root, normalize gives null
    // and so does the result.
    return FilenameUtils
        .getFullPathNoEndSeparator(FilenameUtils.normalize(pathName));
  }

  /**
   * Получить полный путь файла/каталога.
   * @param pathName Имя файла/каталога с путем или без
   * @return Путь файла/каталога
   */
  public static String getAbsPath(String pathName) {
    // This returns the parent directory of the absolute name, not the name itself. Example:
    // "data/in.xml" with working directory "/home/u" gives "/home/u/data".
    return getPath(Paths.get(pathName).toAbsolutePath().toString());
  }

  /**
   * Поиск/замена начала пути
   * @param path Заданный путь
   * @param injectElseResolve Признак что путь инжектируется (от обычного к литеральному), иначе разрешается (от литерального к обычному)
   * @return Путь с замененным началом, либо исходный путь
   */
  public static String resolveOrInjectPath(String path, boolean injectElseResolve) {
    // With the flag true the ENV_USERDIR prefix is swapped for ENV_USERDIR_LIT, and with it false
    // the swap goes the other way. Only a leading match is replaced, and only when both items are
    // set. The match compares characters, not path elements. Example: from "/opt/a" and to "X",
    // the path "/opt/a/cfg" becomes "X/cfg".
    String from = (String) Storage.getItem(injectElseResolve ? StorageItem.ENV_USERDIR : StorageItem.ENV_USERDIR_LIT);
    String to = (String) Storage.getItem(injectElseResolve ? StorageItem.ENV_USERDIR_LIT : StorageItem.ENV_USERDIR);
    if (from != null && to != null && path.startsWith(from)) {
      return to + path.substring(from.length());
    } else {
      return path;
    }    
  }

  public static String resolvePath(String path) {
    return resolveOrInjectPath(path, false);
  }

  public static String injectPath(String path) {
    return resolveOrInjectPath(path, true);
  }

  public static String canonicalPath(String path) {
    try {
      // Relative names resolve against the working directory. On IOException the input comes back
      // unchanged, so the result is not always canonical. InvalidPathException from Paths.get is
      // not caught here.
      return Paths.get(path).toFile().getCanonicalPath();
    } catch (IOException e) {
      return path;
    }
  }

  /**
   * Получить список файлов/каталогов заданного каталога
   * @param dir Каталог. Если null или пустой, вернуть список корневых каталогов файловой системы
   * @param dirOnly Вернуть только каталоги
   * @param subDir Проверять наличие подкаталогов (для каталогов). Иначе подкаталоги считаются всегда
   * @return Список описаний файлов/каталогов
   */
  public static List<DirEntry> getDirList(String dir, boolean dirOnly, boolean subDir) {
    // Returns an empty list, never null, when dir is not a readable directory. A null or empty dir
    // lists the file system roots instead.
    List<DirEntry> dirEntries = new ArrayList<>();
    File[] files;
    if (dir == null || dir.isEmpty()) {
      files = File.listRoots();
    } else {
      File startDir = new File(dir);
      if( !startDir.isDirectory() ) {
        return dirEntries;
      }
      files = startDir.listFiles();
      if (files == null) {
        return dirEntries;
      } 
    }    
    for (File file : files) {
      boolean isdir = file.isDirectory();
      if (!dirOnly || isdir) {
        String name = file.getName();
        String absname = file.getAbsolutePath();
        // File roots have an empty getName(), so the absolute path serves as their display name.
        // With subDir, the last flag is true only for directories that hold at least one
        // subdirectory, which costs one extra listing per directory. Without subDir, every
        // directory reports true.
        dirEntries.add(new DirEntry(
            name.isEmpty() ? absname : name,
            absname,
            isdir,
            subDir ? isdir && hasDirs(file.getAbsolutePath()) : isdir));
      }
    }
    // In the reversed Boolean order true comes first, so directories sort before files, then by
    // name ignoring case.
    dirEntries.sort(
        Comparator.comparing(DirEntry::isDir, Comparator.reverseOrder())
        .thenComparing(prod -> prod.getEntryName().toUpperCase()));
    return dirEntries;
  }

  /**
   * Определение кодировки XML-файла по верхней части файла, указанной в &lt;?xml encoding=&gt;
   * @param xmlFile XML-файл
   * @return Кодировка файла (по умолчанию utf-8), null при ошибке чтения
   */
  public static String getXMLEncoding(File xmlFile) {
    String encoding = "utf-8";
    XMLInputFactory xmlif = XMLInputFactory.newInstance();
    xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    XMLStreamReader xmlr = null;
    try (FileReader fileReader = new FileReader(xmlFile)) {
      xmlr = xmlif.createXMLStreamReader(fileReader);
      // The reader starts at START_DOCUMENT, so the loop normally stops on its first pass and only
      // the declaration is read. Without an encoding attribute the default "utf-8" stays.
      int eventType = xmlr.getEventType();
      while (xmlr.hasNext()) {
        if (eventType == XMLStreamConstants.START_DOCUMENT) {
          String possibleEncoding = xmlr.getCharacterEncodingScheme();
          if (possibleEncoding != null) {
            encoding = possibleEncoding;
          }
          break;
        }
        eventType = xmlr.next();
      }      
    } catch (IOException | XMLStreamException e) {
      return null;
    } finally {
      // XMLStreamReader.close does not close the FileReader; try-with-resources closes that.
      if (xmlr != null) {
        try {
          xmlr.close();
        } catch (XMLStreamException e) {
          // При закрытии проигнорировать ошибку
        }
      }
    }
    return encoding;
  }

  /**
   * Запись строк в файл
   * @param pathfile Файл вывода
   * @param lines Список строк
   * @param cs Кодировка файла
   * @throws FileIOException IO-error
   */
  public static void writeLinesToFile(Path pathfile, List<String> lines, Charset cs) throws FileIOException {
    writeLinesToFile(pathfile, lines, cs, null);
  }

  /**
   * Запись строк в файл
   * @param pathfile Файл вывода
   * @param lines Список строк
   * @param cs Кодировка файла
   * @param renameSfx Если содержит значение, переименовать существующий файл с указанным суффиксом
   * @throws FileIOException IO-error
   */
  public static void writeLinesToFile(Path pathfile, List<String> lines, Charset cs, String renameSfx) throws FileIOException {
    // The rename happens only for a non-blank suffix and an existing file, and an older backup of
    // the same name is overwritten. Example: "out.txt" with ".bak" becomes "out.txt.bak". If the
    // rename fails, nothing is written.
    if (renameSfx != null && !renameSfx.isBlank() && pathfile.toFile().exists()) {
      Path oldPathfile = Path.of(pathfile.toString() + renameSfx);
      try {
        Files.move(pathfile, oldPathfile, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new FileIOException(
            String.format("Ошибка переименования файла '%s': %s", oldPathfile.toString(), e.getMessage()));
      }
    }
    try {
      // Creates or truncates the file and writes the platform line separator after each line.
      Files.write(pathfile, lines, cs);
    } catch (IOException e) {
      throw new FileIOException(String.format("Ошибка записи файла '%s': %s", pathfile.toString(), e.getMessage()));
    }
  }

  /**
   * Children are removed before their directory, because Files.delete fails on a non-empty
   * directory. Failures are ignored, so part of a tree can remain.
   */
  public static void delete(final File file) {
    if (file.isDirectory()) {
      String[] files = file.list();
      // Если каталог не пуст (файлы или подкаталоги)
      if (files != null && files.length != 0) {
        for (String filename : files) {
          delete(new File(file.getAbsolutePath() + File.separator + filename));
        }
        // Удалить и сам каталог после удаления файлов
        deleteFile(file);
      }
      else{
        deleteFile(file);
      }
    } else{
      deleteFile(file);
    }
  }


  public static boolean isFileExists(String filename) {
    if (filename == null || filename.isEmpty()) {
      return false;
    }
    try {
      // An invalid path string gives false instead of an exception; null or empty also gives
      // false.
      Path path = Paths.get(canonicalPath(filename));
      return Files.isRegularFile(path);
    } catch (InvalidPathException ipe) {
      return false;
    }
  }

  public static boolean isDirExists(String dirname) {
    if (dirname == null || dirname.isEmpty()) {
      return false;
    }
    try {
      Path path = Paths.get(canonicalPath(dirname));
      return Files.isDirectory(path);
    } catch (InvalidPathException ipe) {
      return false;
    }
  }

  public static boolean createDir(String dir) {
    if (dir == null || dir.isEmpty()) {
      return false;
    }
    // An existing directory counts as success. mkdirs creates missing parents and returns false
    // when a regular file holds the name or creation fails.
    String canonDir = canonicalPath(dir);
    if (isDirExists(canonDir)) {
      return true;
    }
    try {
      Path path = Paths.get(canonDir);
      return path.toFile().mkdirs();
    } catch (InvalidPathException | SecurityException ise) {
      return false;
    }
  }

  private static void deleteFile(final File file) {
    try {
      // Catches every exception, including a missing file or a non-empty directory.
      Files.delete(file.toPath());
    } catch (Exception e) {
      // Ошибка удаления игнорируется
    }
  }

  private static boolean hasDirs(String dirName) {
    // listFiles returns null for a non-directory or on an I/O error, and that counts as having no
    // subdirectories.
    File[] files = new File(dirName).listFiles();
    if (files == null) {
      return false;
    }
    return Stream.of(files).anyMatch(File::isDirectory);
  }

}
