/*
 * File-system helpers for extensions and base names, normalising relative paths, listing
 * directories as DirEntry records and reading the encoding declared by an XML document. They also
 * write lines with an optional backup of the previous file, delete files and directories with
 * errors ignored, and read the last-modification date from a DBF header. Several methods report
 * failure through null or an empty list, while writeLinesToFile throws FileException. getDirList
 * and the deletion methods rely on the private helpers hasDirs and deletaFile. DBF dates are
 * accepted only between minDate and maxDate.
 */
package ru.ixravik.delta.common.utulity;

import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;

import ru.ixravik.delta.common.dto.DirEntry;
import ru.ixravik.delta.common.utulity.exception.FileException;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Exclusive bounds for an accepted DBF modification date; isValidDbfDate rejects the two
     * boundary days themselves.
     */
    public static final LocalDate minDate = LocalDate.of(1990, Month.JANUARY, 1);
    public static final LocalDate maxDate = LocalDate.of(2050, Month.JANUARY, 1);

    public static String getFileExt(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    public static String getFileExtUpper(String fileName) {
        return getFileExt(fileName).toUpperCase();
    }

    public static String getFileBaseNameUpper(String fileName) {
        return FilenameUtils.getBaseName(fileName).toUpperCase();
    }

    /**
     * Turns backslashes into the platform separator and lower-cases the whole path, unless it
     * contains xsd in any case. On Unix, Forms\Doc.XML becomes forms/doc.xml, while
     * Schemas\Doc.XSD becomes Schemas/Doc.XSD.
     */
    public static String getMDPath(String path) {

        String sRet = path.replace("\\", File.separator);
        if (path.toLowerCase().contains("xsd")) {
            return sRet;
        } else {
            return sRet.toLowerCase();
        }
    }

    public static File getMDFile(String unchangedPath, String relativePath) {
        return new File(unchangedPath, getMDPath(relativePath));
    }

    /**
     * Lists the children of dir, or the file-system roots when dir is null or empty; a missing
     * path, a non-directory or an unreadable directory yields an empty list. With dirOnly set,
     * plain files are dropped. Directories sort first, then entries sort by upper-cased name, so
     * case does not affect the order.
     */
    public static List<DirEntry> getDirList(String dir, boolean dirOnly) {
        File[] files;

        List<DirEntry> dirEntries = new ArrayList<>();
        if (dir == null || dir.isEmpty()) {
            files = File.listRoots(); // file system roots
        } else {
            File startDir = new File(dir);
            if (startDir.exists() && startDir.isDirectory()) {
                files = startDir.listFiles();
                if (files == null) {
                    return dirEntries;
                }
            } else {
                return dirEntries;
            }
        }

        // Roots have an empty getName, so their absolute path is used as the display name. The
        // last flag lists each subdirectory once more to see whether it has subdirectories of its
        // own.
        dirEntries =
                Stream.of(files).filter(file -> !dirOnly || file.isDirectory())
                        .map(file -> new DirEntry(file.getName().isEmpty() ? file.getAbsolutePath() : file.getName(),
                                file.getAbsolutePath(),
                                file.isDirectory(),
                                file.isDirectory() && hasDirs(file.getAbsolutePath()))
                        )
                        .sorted(Comparator.comparing((DirEntry e) -> !e.isDir()).thenComparing(e -> e.getEntryName().toUpperCase()))
                        .collect(Collectors.toList());
        return dirEntries;
    }

    /**
     * Get encoding attribute from XML document in input stream
     *
     * @param inputStream Input stream XML
     * @return encoding attribute or null if invalid XML
     */
    public static String getXMLEncoding(InputStream inputStream) {

        // Returned when the declaration names no encoding or there is no declaration; only invalid
        // XML gives null.
        String encoding = "utf-8";

        final XMLInputFactory xmlif = XMLInputFactory.newInstance();
        xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        XMLStreamReader xmlr = null;
        try {
            xmlr = xmlif.createXMLStreamReader(inputStream);
            // A new reader starts at START_DOCUMENT, so the first pass of the loop normally reads
            // the declared encoding and stops without reading the rest of the document.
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
        } catch (XMLStreamException e) {
            return null;
        } finally {
            try {
                if (xmlr != null) {
                    // Closing the reader does not close the caller's stream; the caller remains
                    // responsible for closing it.
                    xmlr.close();
                }
            } catch (XMLStreamException ignored) {
            }
        }
        return encoding;
    }

    /**
     * Get attribute encoding from xml file
     *
     * @param xmlFile File with XML document
     * @return encoding attribute or null if invalid XML
     */
    public static String getXMLEncoding(File xmlFile) {
        String encoding = "utf-8";

        final XMLInputFactory xmlif = XMLInputFactory.newInstance();
        xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        xmlif.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        XMLStreamReader xmlr = null;
        // Unlike the stream overload, this one opens and closes the file itself; an unreadable
        // file is reported as null, just like invalid XML.
        try (FileReader fileReader = new FileReader(xmlFile)) {
            xmlr = xmlif.createXMLStreamReader(fileReader);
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
            try {
                if (xmlr != null) {
                    xmlr.close();
                }
            } catch (XMLStreamException ignored) {
            }
        }
        return encoding;
    }

    public static void writeLinesToFile(Path pathfile, List<String> lines, Charset cs) throws FileException {
        writeLinesToFile(pathfile, lines, cs, null);
    }


    /**
     * When renameSfx is set and the file exists, the old file is moved to its path plus the
     * suffix, replacing any earlier backup, before the new lines are written. With the suffix
     * .bak, out.csv is kept as out.csv.bak. Without a suffix the file is created or overwritten.
     */
    public static void writeLinesToFile(Path pathfile, List<String> lines, Charset cs, String renameSfx) throws FileException {
        if (renameSfx != null && pathfile.toFile().exists()) {
            Path oldPathfile = Path.of(pathfile.toString() + renameSfx);
            try {
                Files.move(pathfile, oldPathfile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new FileException(String.format("Ошибка переименования файла '%s': ", oldPathfile.toString()) + e.getMessage());
            }
        }
        try {
            Files.write(pathfile, lines, cs);
        } catch (IOException e) {
            throw new FileException(String.format("Ошибка записи файла '%s': ", pathfile.toString()) + e.getMessage());
        }
    }

    /**
     * Deletes depth first, children before their directory, because Files.delete refuses a
     * non-empty directory. Every failure is ignored, so an entry that cannot be deleted stays in
     * place, along with its ancestors, without any signal.
     */
    public static void delete(final File file) {
        if (file.isDirectory()) {
            String[] files = file.list();
            if (files == null || files.length == 0)
                deletaFile(file);
            else {
                for (String filename : files) {
                    delete(new File(file.getAbsolutePath() + File.separator + filename));
                }
                deletaFile(file);
            }
        } else {
            deletaFile(file);
        }
    }

    /**
     * Removes the file and then its parent directory. The parent disappears only if it is empty by
     * then, since deletaFile ignores the failure on a non-empty directory.
     */
    public static void delTempFileAndDir(File tempFile) {
        if (tempFile != null) {
            File tempDir = tempFile.getParentFile();
            if (tempFile.exists()) {
                deletaFile(tempFile);
            }
            if (tempDir != null) {
                deletaFile(tempDir);
            }
        }
    }

    /**
     * Places the date from getDbfLocalDate at midnight in the JVM's default time zone; returns
     * null when no valid date is found.
     */
    public static Date getDbfDate(InputStream inputStream) {

        LocalDate ld = getDbfLocalDate(inputStream);
        if (ld != null) {
            return Date.from(ld.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        } else {
            return null;
        }
    }

    /**
     * Reads the header with CP866 and returns null on any exception, or when neither century gives
     * a date inside the accepted range.
     */
    public static LocalDate getDbfLocalDate(InputStream inputStream) {
        try (DBFReader reader = new DBFReader(inputStream, Charset.forName("CP866"))) {
            Date mb = reader.getLastModificationDate();
            // correct the raw header year and month; a two-digit year may belong to the next century
            LocalDate ld = DateUtil.toLocalDate(mb);
            ld = ld.minusMonths(1);
            ld = ld.plusYears(1900);

            if (isValidDbfDate(ld)) {
                return ld;
            }
            // Second try, one century later. A converted year of 5 gives 1905, which is rejected,
            // and then 2005, which is accepted. A year of 105 is already accepted as 2005 on the
            // first try.
            ld = ld.plusYears(+100);
            if (isValidDbfDate(ld)) {
                return ld;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Opens and closes the file itself; a missing or unreadable file yields null.
     */
    public static Date getDbfDate(File dbfFile) {

        try (InputStream input = new FileInputStream(dbfFile)) {
            return getDbfDate(input);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Best-effort single delete: a missing file, a non-empty directory or a permission error is
     * ignored.
     */
    private static void deletaFile(final File file) {
        try {
            Files.delete(file.toPath());
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /**
     * True when the directory has at least one subdirectory; an unreadable path or a plain file
     * gives false, because listFiles then returns null.
     */
    private static boolean hasDirs(String dirName) {

        File[] files = new File(dirName).listFiles();
        if (files == null) {
            return false;
        }
        return (Stream.of(files).anyMatch(File::isDirectory));
    }

    private static boolean isValidDbfDate(LocalDate date) {
        return date.isAfter(minDate) && date.isBefore(maxDate);
    }
}
