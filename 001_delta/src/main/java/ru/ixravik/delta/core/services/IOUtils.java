/*
 * Static helpers for the service layer: one reads a classpath resource through
 * SysUtils.getResourceFile and returns its bytes as an HTTP 200 body, or 404 when no stream comes
 * back. The transferFrom overloads copy a File, an uploaded MultipartFile or a raw InputStream
 * into a named file under a target directory. The File and MultipartFile overloads reject
 * zero-length input and open a stream, then pass it to the InputStream overload, which does the
 * channel copy. The MultipartFile overload without a name first derives a bare file name from the
 * client-supplied one.
 */
package ru.ixravik.delta.core.services;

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

class IOUtils {

    private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Перенаправление выводя ресурса
     */
    static ResponseEntity<?> redirectTo(String fileName) throws IOException {
        // A null stream means the resource was not found and falls through to the 404 branch; a
        // non-null one is closed by try-with-resources.
        try (InputStream inputStream = SysUtils.getResourceFile(fileName)) {
            if (inputStream != null) {
                // The whole resource is read into memory as the response body.
                return new ResponseEntity<>(inputStream.readAllBytes(), HttpStatus.OK);
            }
        }

        log.error("/redirectTo.error: не найден файл '{}'", fileName);
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    /**
     * Копирование потока в файл fileName в каталоге pathName
     */
    static File transferFrom(InputStream inputStream, String pathName, String fileName) throws IOException {
        // FileOutputStream opens in truncate mode, so an existing file of the same name in
        // pathName is overwritten.
        File file = new File(pathName, fileName);
        try (ReadableByteChannel readableByteChannel = Channels.newChannel(inputStream);
             FileOutputStream out = new FileOutputStream(file);
             FileChannel outputStream = out.getChannel()) {
            // A count of Long.MAX_VALUE means copy until the blocking source channel reaches end
            // of stream.
            outputStream.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
        }
        return file;
    }

    static File transferFrom(File file, File tempPath) throws IOException {
        // File.length also returns 0 for a missing file, so that case gets the same IOException.
        if (file.length() == 0) {
            throw new IOException("Передан пустой файл");
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            // The copy keeps the source file's own name under tempPath.
            return transferFrom(inputStream, tempPath.getPath(), file.getName());
        }
    }

    static File transferFrom(MultipartFile file, File tempPath, String fileName) throws IOException {
        if (file.getSize() == 0) {
            throw new IOException("Передан пустой файл");
        }
        try (InputStream inputStream = file.getInputStream()) {
            // The caller's fileName is used exactly as given, with no path stripping.
            return transferFrom(inputStream, tempPath.getPath(), fileName);
        }
    }

    static File transferFrom(MultipartFile file, File tempPath) throws IOException {
        String fileName = file.getOriginalFilename();
        // The client may send no original name, so the form field name is used instead.
        if (fileName == null) {
            fileName = file.getName();
            log.warn("transferFrom: original fileName is empty, default use field name '{}'", fileName);
        }
        else {
            // Отбрасывание пути из исходного имени файла
            int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
            // Taking the larger index handles both separators: "C:\docs\a.txt" gives 7 and yields
            // "a.txt", "dir/b.pdf" yields "b.pdf", and a bare "c.txt" gives -1 and is kept.
            if (index != -1) {
                fileName = fileName.substring(index + 1);
            }
        }

        // The empty-upload check happens in the three-argument overload.
        return transferFrom(file, tempPath, fileName);
    }
}
