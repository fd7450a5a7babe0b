package ru.ixravik.delta.stubs.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the shell stand-in: transport packages. Outgoing packages (/tpkgout-api) are built from
 * the files the plugin uploads, or from the files of registry reports (personal cabinet, TK), and
 * sending one writes its file into the package's route when that route is a directory (exchange
 * by directory) and marks it sent. Incoming packages (/tpkgin-api) are the files found in the
 * route directory whose names start with the requested prefix; their inner files are the entries
 * of the zip. Asynchronous orders (/orders) are carried out at once and keep their result.
 */
@RestController
public class PackageController {

    private static final Logger log = LoggerFactory.getLogger(PackageController.class);

    /** Package state set here: created from reports, and sent (one of the plugin's sent states). */
    private static final int CREATED = 1;
    private static final int SENT = 2;
    /** State of a received inner file: accepted (the plugin treats 1 and 4 as error and refusal). */
    private static final int ACCEPTED = 2;
    /** Order state once carried out (0 and 1 are the waiting states). */
    private static final int ORDER_DONE = 2;

    /** A package: its description, its inner files by name, and the envelope when the plugin made it. */
    private static class Pkg {
        ObjectNode dto;
        final Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] envelope;
    }

    private final Map<Long, Pkg> outgoing = new ConcurrentSkipListMap<>();
    private final Map<Long, Pkg> incoming = new ConcurrentSkipListMap<>();
    private final Map<Long, ObjectNode> orders = new ConcurrentHashMap<>();
    private final Set<String> received = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();
    private final ObjectMapper mapper;
    private final ReportController reports;
    private final NotificationController notifications;

    public PackageController(ObjectMapper mapper, ReportController reports, NotificationController notifications) {
        this.mapper = mapper;
        this.reports = reports;
        this.notifications = notifications;
    }

    @PostMapping("/tpkgout-api/create")
    public Result create(@RequestPart ObjectNode tpkgOutApiDto, @RequestPart List<MultipartFile> innerFiles) throws IOException {
        return Result.ok(newPackage(tpkgOutApiDto, innerFiles, null).dto.get("id"));
    }

    @PostMapping("/tpkgout-api/create-send")
    public Result createSend(@RequestPart ObjectNode tpkgOutApiDto, @RequestPart List<MultipartFile> innerFiles) throws IOException {
        Pkg pkg = newPackage(tpkgOutApiDto, innerFiles, null);
        send(pkg, null, null, null);
        return Result.ok(pkg.dto.get("id"));
    }

    /**
     * The plugin made the envelope itself (file); the inner files come along.
     */
    @PostMapping("/tpkgout-api/add-send")
    public Result addSend(@RequestPart ObjectNode tpkgOutApiDto, @RequestPart MultipartFile file,
                          @RequestPart List<MultipartFile> innerFiles) throws IOException {
        Pkg pkg = newPackage(tpkgOutApiDto, innerFiles, file.getBytes());
        send(pkg, null, null, null);
        return Result.ok(pkg.dto.get("id"));
    }

    @PostMapping("/tpkgout-api/inner-file")
    public Result addInnerFile(@RequestParam Long tpkgOutId, @RequestPart ArrayNode tpkgOutFileApiDto,
                               @RequestPart List<MultipartFile> innerFiles) throws IOException {
        Pkg pkg = outgoing.get(tpkgOutId);
        if (pkg == null) {
            return Result.error("Нет пакета ТА с ИД " + tpkgOutId);
        }
        return Result.ok(addFiles(pkg, tpkgOutFileApiDto, innerFiles));
    }

    private Pkg newPackage(ObjectNode dto, List<MultipartFile> innerFiles, byte[] envelope) throws IOException {
        Pkg pkg = new Pkg();
        long id = ids.incrementAndGet();
        pkg.dto = dto.put("id", id).put("dateCreate", LocalDateTime.now().toString());
        pkg.envelope = envelope;
        JsonNode fileDtos = dto.remove("tpkgOutFileApiDtoList");
        dto.putArray("tpkgOutFileApiDtoList");
        addFiles(pkg, fileDtos instanceof ArrayNode list ? list : mapper.createArrayNode(), innerFiles);
        outgoing.put(id, pkg);
        log.info("outgoing package {} created: {}", id, dto.path("fileName").asText());
        return pkg;
    }

    /**
     * Each uploaded file joins the package with its description (matched by file name) under the
     * name the shell gives it: the new encrypted name when one is asked for, else its own.
     */
    private synchronized List<Long> addFiles(Pkg pkg, ArrayNode fileDtos, List<MultipartFile> innerFiles) throws IOException {
        List<Long> fileIds = new ArrayList<>();
        for (MultipartFile file : innerFiles) {
            ObjectNode fileDto = null;
            for (JsonNode d : fileDtos) {
                if (d.path("fileName").asText().equals(file.getOriginalFilename())) {
                    fileDto = (ObjectNode) d;
                }
            }
            if (fileDto == null) {
                fileDto = mapper.createObjectNode().put("fileName", file.getOriginalFilename());
            }
            String newName = fileDto.path("cryptParams").path("newEncryptedName").asText("");
            String name = newName.isEmpty() ? file.getOriginalFilename() : newName;
            long fileId = ids.incrementAndGet();
            fileDto.put("id", fileId).put("tpkgId", pkg.dto.get("id").asLong()).put("fileName", name);
            pkg.dto.withArray("tpkgOutFileApiDtoList").add(fileDto);
            pkg.files.put(name, file.getBytes());
            fileIds.add(fileId);
        }
        return fileIds;
    }

    @PostMapping({"/tpkgout-api/send", "/tpkgout-api/pack-send"})
    public Result send(@RequestParam Long tpkgOutId, @RequestParam(required = false) Integer dispatchMethod,
                       @RequestParam(required = false) String subject, @RequestParam(required = false) String routeOut) throws IOException {
        Pkg pkg = outgoing.get(tpkgOutId);
        if (pkg == null) {
            return Result.error("Нет пакета ТА с ИД " + tpkgOutId);
        }
        send(pkg, dispatchMethod, subject, routeOut);
        return Result.ok(pkg.dto);
    }

    @PostMapping({"/orders/tpkgout-api/send", "/orders/pack-send"})
    public Result sendOrder(@RequestParam Long tpkgOutId, @RequestParam(required = false) Integer dispatchMethod,
                            @RequestParam(required = false) String subject, @RequestParam(required = false) String routeOut) throws IOException {
        return order(send(tpkgOutId, dispatchMethod, subject, routeOut));
    }

    private void send(Pkg pkg, Integer dispatchMethod, String subject, String route) throws IOException {
        ObjectNode dto = pkg.dto;
        if (dispatchMethod != null) {
            dto.put("dispatchMethodId", dispatchMethod);
        }
        if (subject != null) {
            dto.put("msgSubject", subject);
        }
        if (route != null) {
            dto.put("pcRoute", route);
        }
        String dir = dto.path("pcRoute").asText("");
        if (!dir.isEmpty() && Files.isDirectory(Path.of(dir))) {
            Files.write(Path.of(dir, fileName(pkg)), body(pkg));
        }
        dto.put("stateId", SENT).put("dateSend", LocalDateTime.now().toString());
        log.info("outgoing package {} sent: {} route '{}'", dto.get("id"), fileName(pkg), dir);
    }

    @GetMapping("/tpkgout-api/{id:\\d+}")
    public ResponseEntity<ObjectNode> packageInfo(@PathVariable Long id) {
        Pkg pkg = outgoing.get(id);
        return pkg == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(pkg.dto);
    }

    @GetMapping("/tpkgout-api/download-packages")
    public ResponseEntity<byte[]> downloadOutgoing(@RequestParam Long ids) throws IOException {
        return download(outgoing.get(ids));
    }

    /**
     * The outgoing files that the receipt in an incoming package names.
     */
    @GetMapping("/tpkgout-api/tpkgoutfile")
    public Result receiptFiles(@RequestParam Long tpkgInId, @RequestParam String receiptFileName) throws IOException {
        Pkg in = incoming.get(tpkgInId);
        byte[] receipt = in == null ? null : in.files.get(receiptFileName);
        if (receipt == null) {
            return Result.error("Квитанция " + receiptFileName + " не найдена");
        }
        String text = new String(receipt, StandardCharsets.ISO_8859_1);
        List<JsonNode> files = new ArrayList<>();
        for (Pkg pkg : outgoing.values()) {
            for (JsonNode fileDto : pkg.dto.path("tpkgOutFileApiDtoList")) {
                if (text.contains(fileDto.path("fileName").asText().replaceFirst("\\..*$", ""))) {
                    files.add(fileDto);
                }
            }
        }
        return Result.ok(files);
    }

    /**
     * Files in the route directory whose names start with the prefix (or one of the prefixes) and
     * that were not received before.
     */
    @GetMapping("/tpkgin-api/receive")
    public Result receive(@RequestParam Map<String, String> params) throws IOException {
        List<Long> newIds = new ArrayList<>();
        String prefixes = params.getOrDefault("prefixes", params.getOrDefault("prefix", ""));
        for (Path file : ConfigController.list(Path.of(params.getOrDefault("route", "")))) {
            String name = file.getFileName().toString();
            String key = file.toAbsolutePath() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file);
            if (Stream.of(prefixes.split(",")).anyMatch(p -> !p.isBlank() && name.toUpperCase().startsWith(p.trim().toUpperCase()))
                    && received.add(key)) {
                newIds.add(register(file, params));
            }
        }
        return Result.ok(newIds);
    }

    @PostMapping("/orders/tpkgin-api/receive")
    public Result receiveOrder(@RequestParam Map<String, String> params) throws IOException {
        return order(receive(params));
    }

    private long register(Path file, Map<String, String> params) throws IOException {
        Pkg pkg = new Pkg();
        long id = ids.incrementAndGet();
        pkg.envelope = Files.readAllBytes(file);
        pkg.dto = mapper.createObjectNode().put("id", id).put("fileName", file.getFileName().toString())
                .put("typeId", number(params.get("typeId"))).put("taskId", number(params.get("taskId")))
                .put("receiveMethodId", number(params.get("receiveMethodId"))).put("route", params.get("route"))
                .put("dateCreate", LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()).toString())
                .put("dateReceive", LocalDateTime.now().toString());
        ArrayNode fileDtos = pkg.dto.putArray("tpkgInFileApiDtoList");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg.envelope))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) {
                    pkg.files.put(entry.getName(), zip.readAllBytes());
                    fileDtos.addObject().put("id", ids.incrementAndGet()).put("tpkgId", id)
                            .put("fileName", entry.getName()).put("stateId", ACCEPTED);
                }
            }
        } catch (IOException e) {
            log.warn("incoming package {} is not a zip, no inner files: {}", file, e.getMessage());
        }
        incoming.put(id, pkg);
        log.info("incoming package {} received: {}", id, file);
        return id;
    }

    private static Integer number(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    @GetMapping("/tpkgin-api")
    public Result incomingInfo(@RequestParam List<Long> ids) {
        List<ObjectNode> dtos = new ArrayList<>();
        for (Long id : ids) {
            if (incoming.containsKey(id)) {
                dtos.add(incoming.get(id).dto);
            }
        }
        return Result.ok(dtos);
    }

    @GetMapping("/tpkgin-api/download")
    public ResponseEntity<byte[]> downloadIncoming(@RequestParam Long ids) throws IOException {
        return download(incoming.get(ids));
    }

    private ResponseEntity<byte[]> download(Pkg pkg) throws IOException {
        if (pkg == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileName(pkg)).build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM).body(body(pkg));
    }

    private static String fileName(Pkg pkg) {
        return pkg.dto.path("fileName").asText("TK_" + pkg.dto.path("id").asText() + ".zip");
    }

    /**
     * The envelope the plugin made, else a zip of the inner files.
     */
    private static byte[] body(Pkg pkg) throws IOException {
        if (pkg.envelope != null) {
            return pkg.envelope;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : pkg.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * A package (TK, or TA for the personal cabinet) from the files of registry reports; the
     * reports become packed.
     */
    @PostMapping({"/personal-cabinet/v3/create-ta-lk-from-db", "/personal-cabinet/v3/create-ta-lk-from-db-with-signers",
            "/transport-package-out/create-tk-from-db/from-plugin"})
    public Result packReports(@RequestParam List<Long> ids, @RequestParam Integer packageOptionId,
                              @RequestParam(required = false) List<String> signers) throws IOException {
        if (!ids.stream().allMatch(reports.reports::containsKey)) {
            return Result.error("Нет отчёта с ИД из " + ids);
        }
        Pkg pkg = new Pkg();
        long id = this.ids.incrementAndGet();
        pkg.dto = mapper.createObjectNode().put("id", id).put("fileName", "TK_" + id + ".zip").put("stateId", CREATED)
                .put("packageOptionId", packageOptionId).put("dateCreate", LocalDateTime.now().toString());
        pkg.dto.set("reportIds", mapper.valueToTree(ids));
        pkg.dto.set("signers", mapper.valueToTree(signers));
        for (Long reportId : ids) {
            ObjectNode report = reports.reports.get(reportId);
            Path file = Path.of(report.path("fileDir").asText(""), report.path("fileName").asText(""));
            if (Files.isRegularFile(file)) {
                pkg.files.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
            report.put("statusReportEnum", "PACKED");
        }
        outgoing.put(id, pkg);
        log.info("outgoing package {} made of reports {}", id, ids);
        return Result.ok(List.of(id));
    }

    @PostMapping("/personal-cabinet/ui/send")
    public Result sendToCabinet(@RequestParam List<Long> taIds, @RequestParam(required = false) String subject) throws IOException {
        if (!taIds.stream().allMatch(outgoing::containsKey)) {
            return Result.error("Нет пакета ТА с ИД из " + taIds);
        }
        for (Long id : taIds) {
            send(outgoing.get(id), 3, subject, null);
        }
        return Result.ok(taIds);
    }

    @PostMapping("/email/message/packages/v2")
    public Result sendByEmail(@RequestParam List<Long> ids, @RequestParam(required = false) String subject,
                              @RequestParam(required = false) String content) throws IOException {
        if (!ids.stream().allMatch(outgoing::containsKey)) {
            return Result.error("Нет пакета ТА с ИД из " + ids);
        }
        ObjectNode mail = mapper.createObjectNode().put("subj", subject).put("text", content);
        mail.set("packageIds", mapper.valueToTree(ids));
        notifications.mails.add(mail);
        for (Long id : ids) {
            send(outgoing.get(id), 2, subject, null);
        }
        return Result.ok(notifications.mails.size());
    }

    private Result order(Result result) throws JsonProcessingException {
        long id = ids.incrementAndGet();
        ObjectNode order = mapper.createObjectNode().put("id", id).put("result", mapper.writeValueAsString(result));
        order.putObject("orderState").put("id", ORDER_DONE);
        orders.put(id, order);
        return Result.ok(order);
    }

    @GetMapping("/orders/{id:\\d+}")
    public Result orderInfo(@PathVariable Long id) {
        ObjectNode order = orders.get(id);
        return order == null ? Result.error("Нет заявки с ИД " + id) : Result.ok(order);
    }
}
