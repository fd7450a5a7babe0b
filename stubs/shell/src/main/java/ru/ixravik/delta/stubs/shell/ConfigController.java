package ru.ixravik.delta.stubs.shell;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the shell stand-in: the configuration the shell holds and the plugins read (profile,
 * user info, plugin params, sign keys), the plugin tokens it issues, and what it downloaded from
 * the central office (metadata archives, classifier archives) in the folder downloadDir.
 */
@RestController
public class ConfigController {

    private static final DateTimeFormatter FROM_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final ShellSettings settings;
    private final ObjectMapper mapper;
    /** Tokens issued here, so that a renewal is granted only against one of them. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public ConfigController(ShellSettings settings, ObjectMapper mapper) {
        this.settings = settings;
        this.mapper = mapper;
    }

    @GetMapping("/ping")
    public String ping() {
        return "pong";
    }

    @GetMapping("/profile")
    public Result profile() {
        return Result.ok(settings.get("profile"));
    }

    @GetMapping("/profile/signatura-system-keys-and-certs")
    public JsonNode signKeys() {
        return settings.get("signKeys");
    }

    @GetMapping("/security/userinfo")
    public Result userInfo() {
        return Result.ok(settings.get("userinfo"));
    }

    @GetMapping("/params/{pluginId}/active-catalogs")
    public Result activeCatalogs(@PathVariable String pluginId) {
        return Result.ok(settings.params(pluginId, "activeCatalogs"));
    }

    @GetMapping("/params/{pluginId}/catalog")
    public Result catalog(@PathVariable String pluginId) {
        return Result.ok(settings.params(pluginId, "catalog"));
    }

    @GetMapping("/params/{pluginId}/email")
    public Result email(@PathVariable String pluginId) {
        return Result.ok(settings.params(pluginId, "email"));
    }

    @GetMapping("/params/cabinet")
    public Result cabinet() {
        return Result.ok(settings.get("cabinet"));
    }

    /**
     * The first token of a plugin; a token is Base64 of a JSON object whose validity is
     * [year, month, day, hour, minute, second, nano].
     */
    @GetMapping("/plugin-manager/initial-token")
    public Result initialToken(@RequestParam String pluginName) {
        return Result.ok(issueToken(pluginName));
    }

    /**
     * A fresh token, against a token issued here (X-Delta-Token) or, without one, for the
     * administrator.
     */
    @GetMapping("/plugin-manager/delta-token")
    public Result deltaToken(@RequestParam String pluginName,
                             @RequestHeader(value = "X-Delta-Token", required = false) String token) {
        if (token != null && !tokens.contains(token)) {
            return Result.error("Токен не выдавался оболочкой");
        }
        return Result.ok(issueToken(pluginName));
    }

    private String issueToken(String pluginName) {
        LocalDateTime v = LocalDateTime.now().plusMinutes(settings.get("tokenValidityMinutes").asLong(480));
        ObjectNode json = mapper.createObjectNode().put("pluginName", pluginName);
        json.putArray("validity").add(v.getYear()).add(v.getMonthValue()).add(v.getDayOfMonth())
                .add(v.getHour()).add(v.getMinute()).add(v.getSecond()).add(v.getNano());
        String token = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
        tokens.add(token);
        return token;
    }

    /**
     * Metadata archives of the plugin named in the body, found as
     * downloadDir/metadata/&lt;plugin&gt;-meta-*.zip.
     */
    @PostMapping("/update/plugin-metadata")
    public Result pluginMetadata(@RequestBody String pluginName) throws IOException {
        List<Map<String, String>> archives = new ArrayList<>();
        for (Path file : list(settings.downloadDir().resolve("metadata"))) {
            String name = file.getFileName().toString().toLowerCase();
            if (name.startsWith(pluginName.trim().toLowerCase() + "-meta-") && name.endsWith(".zip")) {
                archives.add(Map.of("pathMetadata", file.toAbsolutePath().toString()));
            }
        }
        return Result.ok(archives);
    }

    /**
     * The Readme*.docx entries of a downloaded archive (downloadDir/&lt;component&gt;/&lt;archive&gt;).
     */
    @PostMapping("/update/plugin/ReadMe")
    public Result readMe(@RequestParam String pluginName, @RequestParam String component,
                         @RequestParam String archive) throws IOException {
        Path file = settings.downloadDir().resolve(component).resolve(Path.of(archive).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            return Result.error("Архив не найден: " + file);
        }
        try (ZipFile zip = new ZipFile(file.toFile())) {
            List<String> readme = zip.stream().map(e -> e.getName())
                    .filter(n -> n.contains("Readme") && n.toLowerCase().endsWith(".docx")).toList();
            return readme.isEmpty() ? Result.error("В архиве нет файла Readme*.docx") : Result.ok(readme);
        }
    }

    @GetMapping("/classifiers/list")
    public Result classifiers() {
        return Result.ok(settings.get("classifiers"));
    }

    /**
     * Classifier archives downloaded since fromTime, named
     * downloadDir/classifiers/&lt;refName&gt;_&lt;dd.MM.yyyy&gt;.&lt;ext&gt;.
     */
    @GetMapping("/classifiers/files")
    public Result classifierFiles(@RequestParam String fromTime) throws IOException {
        long from = LocalDateTime.parse(fromTime, FROM_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<ObjectNode> files = new ArrayList<>();
        for (Path file : list(settings.downloadDir().resolve("classifiers"))) {
            String base = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
            int sep = base.lastIndexOf('_');
            if (sep > 0 && Files.getLastModifiedTime(file).toMillis() >= from) {
                String refName = base.substring(0, sep);
                String title = "";
                for (JsonNode c : settings.get("classifiers")) {
                    if (refName.equals(c.path("refName").asText())) {
                        title = c.path("nameRus").asText();
                    }
                }
                files.add(mapper.createObjectNode().put("refName", refName).put("nameRus", title)
                        .put("dateVersion", base.substring(sep + 1)).put("isDownloaded", true));
            }
        }
        return Result.ok(files);
    }

    @GetMapping("/classifiers/arj")
    public ResponseEntity<Resource> classifierArchive(@RequestParam String refname, @RequestParam String dateversion) throws IOException {
        for (Path file : list(settings.downloadDir().resolve("classifiers"))) {
            if (file.getFileName().toString().startsWith(refname + "_" + dateversion + ".")) {
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(file.getFileName().toString()).build().toString())
                        .contentLength(Files.size(file)).contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .body(new FileSystemResource(file));
            }
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * The files of a folder, by name; none when it is no folder.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
