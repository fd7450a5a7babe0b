/*
 * Reads archives in any format the 7-Zip binding detects and reports their file entries as
 * FileInfo objects. Each public method builds an archive path from a directory and a name, opens
 * it read-only through a RandomAccessFile stream, walks the item list and skips folders.
 * unpackFile copies the first matching entry whose extracted byte count equals its declared size
 * to disk, getArchFileList describes every entry, and getArchFileInfo describes one entry by name.
 * Entry dates go through getDateWithCheck, and failures are logged and recorded on the returned
 * FileInfo instead of being thrown.
 */
package ru.ixravik.delta.psd.nsi.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchive;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.nsi.dto.FileInfo;
import ru.ixravik.delta.psd.nsi.service.SevenZipArchiveService;

@Service
public class SevenZipArchiveServiceImpl implements SevenZipArchiveService {
    private final static Logger log = LoggerFactory.getLogger(SevenZipArchiveServiceImpl.class);
    /**
     * Cut-off for entry timestamps: an entry dated, for example, 1601-01-01 is before this date,
     * so it takes the archive file's modification time instead.
     */
    final static Date DATE1970 = DateUtil.toDate("1970-01-01");

    /**
     * Fills the archive-side fields first so that every return path, including a missing archive,
     * reports the source; valid starts false and becomes true only after a full extraction.
     */
    @Override
    public  FileInfo unpackFile(String pathname, String archname, String pathTo, String filename) {
        File archFile = Paths.get(pathname, archname).toFile();
        log.info("unpackFile, unpack '{}' from '{} to '{}'", filename, archFile.getAbsolutePath(), pathTo);

        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archFile.getPath());
        fileInfo.setSourceName(archFile.getName());
        fileInfo.setSourceLen(archFile.length());
        fileInfo.setSourceDate(new Date(archFile.lastModified()));
        fileInfo.setValid(false);

        if (!archFile.exists() || !archFile.isFile()) {
            log.warn("unpackFile, archive file not exists '{}'", archFile.getAbsolutePath());
            return fileInfo;
        }

        // Declared outside the try so the finally block can close the simple interface after the
        // resources of the try are closed.
        ISimpleInArchive simpleInArchive = null;
        try (
            RandomAccessFile randomAccessFile = new RandomAccessFile(archFile.getAbsoluteFile(), "r");
            IInArchive inArchive = SevenZip.openInArchive(null, // autodetect archive type
                new RandomAccessFileInStream(randomAccessFile));
        ) {
            simpleInArchive = inArchive.getSimpleInterface();
            // The format is read back from the opened archive because null was passed to
            // openInArchive, letting the library detect the type.
            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                // Matching uses only the last path element, so "a/x.txt" and "b/x.txt" both match
                // "x.txt", and the first one in archive order is tried first.
                String fname = Paths.get(patharchname).getFileName().toString();
                if (item.isFolder()) {
                    continue;
                }
                if (!fname.equals(filename)) {
                    continue; // skip
                }
 
                // The output name is the requested filename, so a later matching entry overwrites
                // the file written by an earlier one that failed the length check.
                File outFile = Paths.get(pathTo, filename).toFile();
                long reallen = 0;
                try (OutputStream out = new FileOutputStream(outFile);) {
                    reallen = saveItemToFile(item, out);
                }

                fileInfo.setFilePath(pathTo);
                fileInfo.setFileName(fname);
                fileInfo.setFileLen(reallen);
                fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                // Valid only when the counted bytes equal the size the archive declares; if a
                // write fails inside saveItemToFile its bytes are not counted, so the sizes differ
                // and the loop moves on to the next match.
                fileInfo.setValid(reallen == item.getSize());

                if (fileInfo.isValid()) {                  
                   break; // end
                }
                // else continue for other files
            }

            // Reached both when no entry had the name and when every matching entry failed the
            // length check; the message is the same in both cases.
            if (!fileInfo.isValid()) {
                fileInfo.setMsg(String.format("Файл '%s' в архиве не найден", filename));
            }
        } catch (Exception e) {
            // An extraction failure or an open error lands here, leaving valid false and carrying
            // the exception text as the message.
            log.error("unpackFile, unpack file error", e);
            fileInfo.setMsg(e.getMessage());
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException e) {
                // ignore          
            }
        }

        log.trace("unpackFile, unpack file info: {}", fileInfo.toString());
        if(fileInfo.isValid()) {
            log.info("Unpacked '{}' length '{}'", fileInfo.getFileName(), fileInfo.getFileLen());
        } else {
            log.error("unpackFile, unpack failed, error '{}'", fileInfo.getMsg());
        }
        return fileInfo;
    }


    /**
     * Returns an empty list when the archive is missing, and whatever entries were collected
     * before an error if opening or reading fails partway.
     */
    @Override
    public List<FileInfo> getArchFileList(String pathname, String archname) {
        List<FileInfo> list = new ArrayList<>();
        File archFile = Paths.get(pathname, archname).toFile();
        if (!archFile.exists() || !archFile.isFile()) {
            return list;
        } 
        ISimpleInArchive simpleInArchive = null;
        try (
            RandomAccessFile randomAccessFile = new RandomAccessFile(archFile.getAbsoluteFile(), "r");
            IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
        ) {
            simpleInArchive = inArchive.getSimpleInterface();
            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String name = item.getPath();
                String fname = Paths.get(name).getFileName().toString();
                Path fpath = Paths.get(name).getParent();

                if (item.isFolder()) continue;

                FileInfo file = new FileInfo();
                // Entries at the archive root have no parent path, so "." stands for the root;
                // "docs/a.txt" gives path "docs" and name "a.txt".
                file.setFilePath(fpath == null ? "." : fpath.toString());
                file.setSourcePath(archFile.getPath());
                file.setSourceName(archFile.getName());
                file.setSourceLen(archFile.length());
                file.setSourceDate(new Date(archFile.lastModified()));
                file.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());
                file.setFileName(fname);
                // Uses the size declared in the archive, since nothing is extracted here.
                file.setFileLen(item.getSize());
                file.setFileDate(getDateWithCheck(item.getLastWriteTime(), file.getSourceDate()));

                list.add(file);
            }
        } catch (Exception e) {
            log.error("Open ARCH file: ", e);
        } finally {
            try {
                if (simpleInArchive != null) simpleInArchive.close();
            } catch (SevenZipException e) {
                // ignore               
           }
        }        
        return list;
    }


    /**
     * Like unpackFile but reads only entry metadata, so validity means the name was found rather
     * than that the bytes were checked.
     */
    @Override
    public  FileInfo getArchFileInfo(String pathname, String archname, String filename) {
        File archFile = Paths.get(pathname, archname).toFile();
        log.debug("SevenZip get file info '{}' from '{}' in '{}'", filename, archname, pathname);

        FileInfo fileInfo = new FileInfo();
        fileInfo.setSourcePath(archFile.getPath());
        fileInfo.setSourceName(archFile.getName());
        fileInfo.setSourceLen(archFile.length());
        fileInfo.setSourceDate(new Date(archFile.lastModified()));
        fileInfo.setValid(false);
        // Preset so that a missing archive or a name with no match already carries a reason; it is
        // left in place when the entry is found, and only an exception replaces it.
        fileInfo.setMsg(String.format("File '%s' not found", filename));

        if (!archFile.exists() || !archFile.isFile()) {
            log.warn("SevenZip get file info: archive not exists '{}'", archFile.getAbsolutePath());
            return fileInfo;
        }
        try (
            RandomAccessFile randomAccessFile = new RandomAccessFile(archFile.getAbsoluteFile(), "r");
            IInArchive inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
        ) {
            ISimpleInArchive simpleInArchive = inArchive.getSimpleInterface();
            fileInfo.setSourceType(inArchive.getArchiveFormat().toString().toUpperCase());

            for (ISimpleInArchiveItem item : simpleInArchive.getArchiveItems()) {
                String patharchname = item.getPath();
                String fname = Paths.get(patharchname).getFileName().toString();
                if (item.isFolder()) continue;
                if (!fname.equals(filename)) continue;
 
                fileInfo.setFileName(fname);
                fileInfo.setFileLen(item.getSize());
                fileInfo.setFileDate(getDateWithCheck(item.getLastWriteTime(), fileInfo.getSourceDate()));
                // The first non-folder entry with that base name wins, regardless of its
                // directory.
                fileInfo.setValid(true);
                break;
            }
        } catch (Exception e) {
            log.error("SevenZip get file info error: ", e);
            fileInfo.setMsg(e.getMessage());
        } 
        
        if (!fileInfo.isValid()) {
            log.warn("SevenZip get file info: not valid '{}'", fileInfo.getMsg());
        }
        return fileInfo;
    }

    /**
     * Streams an entry into out and returns the byte count, throwing when the library reports
     * anything other than OK so unpackFile treats it as an error.
     */
    private long saveItemToFile(ISimpleInArchiveItem item, OutputStream out) throws SevenZipException {
       // A one-element array because the lambda can only capture effectively final locals yet must
       // accumulate the count.
       long[] len = new long[] {0};
       ExtractOperationResult result = item.extractSlow(data -> {
            try {
                out.write(data);
                len[0] += data.length;
            } catch (IOException e) {
                log.error("Save to file: ", e);
            }
            // Reports every chunk as consumed, so extraction continues even after a write error;
            // only the returned count shows the loss.
            return data.length;
        });
        // A non-OK result such as a CRC or data error becomes an exception carrying the result
        // name, which unpackFile stores as the message.
        if(result == ExtractOperationResult.OK) {
            return len[0];
        } else {
            throw new SevenZipException(result.toString());
        }
    }


    private Date getDateWithCheck(Date date, Date other) {
        // Missing item dates and dates before 1970 fall back to the given date, which callers pass
        // as the archive file's own modification time.
        return (date == null || date.before(DATE1970)) ? other : date;
    }
}
