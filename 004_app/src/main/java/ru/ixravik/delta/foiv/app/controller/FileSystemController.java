/*
 * Exposes read-only HTTP GET endpoints under /foiv/filesystem/v1 that let a client browse and
 * probe the file system of the host running the application. Directory listings and existence
 * checks are delegated to FileUtil, and the extension root path comes from the injected
 * ConfigService. The nearest-existing-directory lookup walks java.io.File parents directly.
 * Missing or unsuitable paths are reported with 204 No Content rather than an error status, so
 * callers must branch on the status code. Handlers keep no per-request state; the only field is
 * the injected service.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.common.dto.DirEntry;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.FileUtil;

@RestController
@RequestMapping("/foiv/filesystem/v1")
@Tag(name = "Файловая система", description = "Методы для получения списка файлов, проверки существования файлов " +
    "и других операций в файловой системе")
public class FileSystemController {
    private static final Logger log = LoggerFactory.getLogger(FileSystemController.class);

    /**
     * Injected through the sole constructor and read only by getUserDir.
     */
    private final ConfigService configService;

    public FileSystemController(ConfigService configService) {
        this.configService = configService;
    }


    @GetMapping(value = "/dirlist")
    @Operation(summary = "Список файлов в каталоге ФС",
            description = "Возврат списка описаний файлов в каталоге файловой системе")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Список описаний файлов в структуре DirEntry",
                    content = {@Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DirEntry.class)))}),
            @ApiResponse(responseCode = "204", description = "Указанный каталог не существует или не каталог",
                    content = {@Content()})
    })
    public ResponseEntity<List<DirEntry>> getDirList(
            @Parameter(description = "каталог ФС для получения списка, " +
                    "по умолчанию - корень ФС") @RequestParam(value = "dir", required = false, defaultValue = "") String dir,
            @Parameter(description = "признак получения только каталогов (по умолчанию) или файлов и каталогов") @RequestParam(value = "dirOnly",
                    required = false, defaultValue = "true") boolean dirOnly

    ) {
        log.debug("Request dir list '{}' {}", dir, dirOnly);
        // Only a non-empty dir is validated here; the empty default skips the check and is passed
        // unchanged to FileUtil.
        if ((dir != null) && !dir.isEmpty()) {
            File file = new File(dir);
            // isDirectory is false both for a missing path and for an existing regular file, so
            // either case yields 204 with no body.
            if (!file.isDirectory()) {
                log.warn("Request dir list '{}': NOT EXISTS or NO DIR", dir);
                return ResponseEntity.noContent().build();
            }
        }
        List<DirEntry> dirEntries = FileUtil.getDirList(dir, dirOnly, false);
        // The directory count only feeds the debug log line below; the response always carries the
        // full list.
        long dirs = dirEntries.stream().filter(DirEntry::isDir).count();
        log.debug("Request dir list return '{}/{}'", dirEntries.size(), dirs);
        return ResponseEntity.ok(dirEntries);
    }

    @GetMapping(value = "/userdir")
    @Operation(summary = "Получение корневого каталога расширения",
            description = "Возврат пути до корневого каталога расширения в виде строки")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Путь до корневого каталога расширения",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public String getUserDir() {

        // The value from ConfigService is returned as-is and sent as text/plain, as the declared
        // response states.
        return configService.getUserDir();
    }

    @GetMapping(value = "/file/separator")
    @Operation(summary = "Получение разделителя в пути ФС",
            description = "Возврат символа-разделителя элементов пути в файловой системе")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Символ-разделитель элементов пути ФС",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)})
    })
    public String getFileSeparator() {

        // This is the separator of the JVM's platform, for example "/" on Linux and "\" on
        // Windows, so clients can build paths valid for this host.
        return File.separator;
    }

    @GetMapping(value = "/file/exists")
    @Operation(summary = "Проверка существования файла ФС",
            description = "Возврат признака существования файла или каталога файловой системы")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Указанный файл или каталог существует"),
            @ApiResponse(responseCode = "204", description = "Указанный файл или каталог не существует или не заданы " +
                    "имя файла или атрибуты")
    })
    public ResponseEntity<Void> checkFile(
            @Parameter(description = "имя файла") @RequestParam(value = "filename", required = true) String filename,
            @Parameter(description = "признак каталога, по умолчанию - да") @RequestParam(value = "isDir",
                    required = false, defaultValue = "true") boolean isDir,
            @Parameter(description = "признак обычного файла, по умолчанию - нет") @RequestParam(value = "isFile",
                    required = false, defaultValue = "false") boolean isFile
    )
    {
        log.debug("Request file exists '{}' {} {}", filename, isDir, isFile);
        // Each flag enables one check, and the two results are ORed. With the defaults
        // (isDir=true, isFile=false), a name that points to a regular file gets 204. With both
        // flags false, the result is always 204.
        if ((isDir && FileUtil.isDirExists(filename)) ||
                (isFile && FileUtil.isFileExists(filename))) {
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "/dir/existing")
    @Operation(summary = "Проверить и получить существующий каталог максимальной глубины ФС",
            description = "Возврат пути до существующего каталога максимальной глубины по заданному пути ФС")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Путь до существующего каталога",
                    content = {@Content(mediaType = MediaType.TEXT_PLAIN_VALUE)}),
            @ApiResponse(responseCode = "204", description = "Указанный путь не корректен или каталогов по пути не существует",
        content = {@Content()})
    })
    public ResponseEntity<String> checkDirExisting(
            @Parameter(description = "путь в ФС") @RequestParam(value = "dirname", required = true) String dirname) {
        log.debug("Request dir existing '{}'", dirname);
        // The path is made absolute first so that a relative name resolves against the working
        // directory. Otherwise getParentFile would return null after the first segment of the
        // given text.
        File file = new File(dirname).getAbsoluteFile();
        try {
            // The loop climbs one level per iteration until it finds an existing directory. For
            // example, for /a/b/c.txt where only /a exists, c.txt and b fail and /a is returned in
            // canonical form. The loop ends when getParentFile returns null above the root.
            while (file != null) {
                if (file.isDirectory()) {
                    return ResponseEntity.ok().body(file.getCanonicalPath());
                } else {
                    file = file.getParentFile();
                }
            }
        } catch (IOException ignore) {
        }
        return ResponseEntity.noContent().build();
    }
}
