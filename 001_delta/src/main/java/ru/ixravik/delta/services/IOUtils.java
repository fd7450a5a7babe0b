/*
 * Serves a bundled resource as an HTTP response, and writes uploaded or local files into a target
 * directory. Every file variant ends in the stream copy, which creates or overwrites the file
 * named in the target directory. The File and MultipartFile variants reject empty input. For
 * uploads the name comes from the client's file name, reduced to its last path segment, before the
 * copy runs.
 */
package ru.ixravik.delta.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.base.SysUtils;

public class IOUtils {
    private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

    /**
     * The whole resource is read into memory and returned with 200; a missing resource gives 404
     * with no body.
     */
    public static ResponseEntity<?> redirectTo(String name) throws IOException {
        try (InputStream inBody = SysUtils.getResourceFile(name)) {
            if (inBody != null) {
                return new ResponseEntity<>(inBody.readAllBytes(), HttpStatus.OK);
            }
        }
        log.error("/redirectTo.error: не найден файл '{}'", name);
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    public static File transferFrom(InputStream is, String pathName, String fileName) throws IOException {
        File outFile = new File(pathName, fileName);
        // Closing the channel made from is also closes is.
        try (ReadableByteChannel rbc = Channels.newChannel(is);
             FileOutputStream fos = new FileOutputStream(outFile);
             FileChannel fchan = fos.getChannel();
        ) {
            // Long.MAX_VALUE serves as the count, so the copy is not capped at any fixed size.
            fchan.transferFrom(rbc, 0, Long.MAX_VALUE);
        }
        return outFile;
    }

    /**
     * Keeps the source file's name and refuses a zero-length file.
     */
    static File transferFrom(File file, File destPath) throws IOException {
        if (file.length() == 0) {
            throw new IOException("Передан пустой файл");
        }
        try (InputStream is = new FileInputStream(file)) {
            return transferFrom(is, destPath.getPath(), file.getName());
        }
    }

    public static File transferFrom(MultipartFile multi, File destPath, String fileName) throws IOException {
        if (multi.getSize() == 0) {
            throw new IOException("Передан пустой файл");
        }
        try (InputStream is = multi.getInputStream()) {
            return transferFrom(is, destPath.getPath(), fileName);
        }
    }

    public static File transferFrom(MultipartFile multi, File destPath) throws IOException {
        // A null client name falls back to the form field name. Either way the name is cut to its
        // last segment, and an empty result, "." or ".." is refused. For example, "dir/" is
        // refused.
        String sFileName = multi.getOriginalFilename();
        if (sFileName == null) {
            sFileName = baseName(multi.getName());
            log.warn("transferFrom: original fileName is empty, default use field name '{}'", sFileName);
        } else {
            sFileName = baseName(sFileName);
        }
        if (sFileName.isEmpty() || ".".equals(sFileName) || "..".equals(sFileName)) {
            throw new IOException("Недопустимое имя файла: '" + sFileName + "'");
        }
        return transferFrom(multi, destPath, sFileName);
    }

    private static String baseName(String name) {
        // Both separators are checked: "C:\docs\a.txt" and "x/a.txt" both give "a.txt".
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return pos == -1 ? name : name.substring(pos + 1);
    }
}
