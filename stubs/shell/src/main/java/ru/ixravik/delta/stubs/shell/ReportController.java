package ru.ixravik.delta.stubs.shell;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the shell stand-in: the report registry (/report-reestr-api). Reports, their attaches
 * and out-types are kept in memory as the plugin sends them, under increasing ids; a report is
 * found again by id or by form code, BIC, report date and plugin id.
 */
@RestController
@RequestMapping("/report-reestr-api")
public class ReportController {

    private static final DateTimeFormatter SHELL_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    final Map<Long, ObjectNode> reports = new ConcurrentSkipListMap<>();
    private final Map<Long, ObjectNode> attaches = new ConcurrentSkipListMap<>();
    private final Map<Long, ObjectNode> outTypes = new ConcurrentSkipListMap<>();
    /** Report id of each attach and out-type (they share one id sequence). */
    private final Map<Long, Long> owner = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final ShellSettings settings;

    public ReportController(ShellSettings settings) {
        this.settings = settings;
    }

    @PostMapping("/report")
    public Long createReport(@RequestBody ObjectNode report) {
        long id = ids.incrementAndGet();
        reports.put(id, report.put("id", id));
        return id;
    }

    @PutMapping("/report")
    public ResponseEntity<ObjectNode> updateReport(@RequestBody ObjectNode report) {
        long id = report.path("id").asLong();
        if (!reports.containsKey(id)) {
            return ResponseEntity.notFound().build();
        }
        reports.put(id, report);
        return ResponseEntity.ok(report);
    }

    @GetMapping("/report")
    public ResponseEntity<ObjectNode> getReport(@RequestParam Long reportId) {
        return ResponseEntity.of(Optional.ofNullable(reports.get(reportId)));
    }

    @GetMapping("/report/seek-by-4")
    public ResponseEntity<ObjectNode> seekBy4(@RequestParam String formCode, @RequestParam String bic,
                                              @RequestParam String dateReport, @RequestParam(required = false) String pluginId) {
        return ResponseEntity.of(Optional.ofNullable(find(formCode, bic, dateReport, pluginId)));
    }

    /**
     * True when the report exists and was formed (or packed after that).
     */
    @GetMapping("/is-formed-by-4")
    public Boolean isFormedBy4(@RequestParam String formCode, @RequestParam String bic,
                               @RequestParam String dateReport, @RequestParam(required = false) String pluginId) {
        ObjectNode report = find(formCode, bic, dateReport, pluginId);
        String status = report == null ? "" : report.path("statusReportEnum").asText();
        return status.equals("FORMED") || status.equals("PACKED");
    }

    private ObjectNode find(String formCode, String bic, String dateReport, String pluginId) {
        LocalDate date = LocalDate.parse(dateReport, SHELL_DATE);
        for (ObjectNode report : reports.values()) {
            if (formCode.equals(report.path("formCode").asText()) && bic.equals(report.path("bic").asText())
                    && date.equals(toDate(report.path("dateReport")))
                    && (pluginId == null || report.path("pluginId").isMissingNode() || report.path("pluginId").isNull()
                        || pluginId.equals(report.path("pluginId").asText()))) {
                return report;
            }
        }
        return null;
    }

    /**
     * A date as the plugin's Jackson writes it: [year, month, day] or "yyyy-MM-dd".
     */
    static LocalDate toDate(JsonNode date) {
        if (date.isArray()) {
            return LocalDate.of(date.get(0).asInt(), date.get(1).asInt(), date.get(2).asInt());
        }
        return date.isTextual() ? LocalDate.parse(date.asText().substring(0, 10)) : null;
    }

    @DeleteMapping
    public ResponseEntity<Void> deleteReport(@RequestParam Long reportId) {
        if (reports.remove(reportId) == null) {
            return ResponseEntity.notFound().build();
        }
        owner.entrySet().removeIf(e -> {
            boolean mine = e.getValue().equals(reportId);
            if (mine) {
                attaches.remove(e.getKey());
                outTypes.remove(e.getKey());
            }
            return mine;
        });
        return ResponseEntity.ok().build();
    }

    @PostMapping("/attach")
    public ResponseEntity<Long> createAttach(@RequestParam Long reportId, @RequestBody ObjectNode attach) {
        return create(reportId, attach, attaches);
    }

    @GetMapping("/attach")
    public ResponseEntity<ObjectNode> getAttach(@RequestParam Long repAttachId) {
        return ResponseEntity.of(Optional.ofNullable(attaches.get(repAttachId)));
    }

    @GetMapping("/attaches")
    public List<ObjectNode> getAttaches(@RequestParam Long reportId) {
        return ofReport(reportId, attaches);
    }

    @PutMapping("/attach")
    public ResponseEntity<ObjectNode> updateAttach(@RequestBody ObjectNode attach) {
        return update(attach, attaches);
    }

    @DeleteMapping("/attach")
    public ResponseEntity<Void> deleteAttach(@RequestParam Long repAttachId) {
        return delete(repAttachId, attaches);
    }

    @PostMapping("/out-type")
    public ResponseEntity<Long> createOutType(@RequestParam Long reportId, @RequestBody ObjectNode outType) {
        return create(reportId, outType, outTypes);
    }

    @GetMapping("/out-type")
    public ResponseEntity<ObjectNode> getOutType(@RequestParam Long repOutTypeId) {
        return ResponseEntity.of(Optional.ofNullable(outTypes.get(repOutTypeId)));
    }

    @GetMapping("/out-types")
    public List<ObjectNode> getOutTypes(@RequestParam Long reportId) {
        return ofReport(reportId, outTypes);
    }

    @PutMapping("/out-type")
    public ResponseEntity<ObjectNode> updateOutType(@RequestBody ObjectNode outType) {
        return update(outType, outTypes);
    }

    @DeleteMapping("/out-type")
    public ResponseEntity<Void> deleteOutType(@RequestParam Long repOutTypeId) {
        return delete(repOutTypeId, outTypes);
    }

    private ResponseEntity<Long> create(Long reportId, ObjectNode item, Map<Long, ObjectNode> store) {
        if (!reports.containsKey(reportId)) {
            return ResponseEntity.notFound().build();
        }
        long id = ids.incrementAndGet();
        owner.put(id, reportId);
        store.put(id, item.put("id", id));
        return ResponseEntity.ok(id);
    }

    private List<ObjectNode> ofReport(Long reportId, Map<Long, ObjectNode> store) {
        List<ObjectNode> items = new ArrayList<>();
        store.forEach((id, item) -> {
            if (reportId.equals(owner.get(id))) {
                items.add(item);
            }
        });
        return items;
    }

    private ResponseEntity<ObjectNode> update(ObjectNode item, Map<Long, ObjectNode> store) {
        long id = item.path("id").asLong();
        if (!store.containsKey(id)) {
            return ResponseEntity.notFound().build();
        }
        store.put(id, item);
        return ResponseEntity.ok(item);
    }

    private ResponseEntity<Void> delete(Long id, Map<Long, ObjectNode> store) {
        if (store.remove(id) == null) {
            return ResponseEntity.notFound().build();
        }
        owner.remove(id);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/rep-statuses")
    public JsonNode repStatuses() {
        return settings.get("repStatuses");
    }

    @GetMapping("/tpkg-out-types")
    public JsonNode tpkgOutTypes() {
        return settings.get("tpkgOutTypes");
    }

    /**
     * Body: [{user, formCodes, bics, dateReportAfter}]. Each named user gets access to exactly the
     * reports of those form codes and BICs (dated after dateReportAfter when given) and loses it to
     * the others.
     */
    @PutMapping("/change-reports-access")
    public Result changeReportsAccess(@RequestBody List<ObjectNode> accessList) {
        for (ObjectNode access : accessList) {
            String user = access.path("user").asText();
            JsonNode after = access.path("dateReportAfter");
            for (ObjectNode report : reports.values()) {
                List<String> users = new ArrayList<>();
                report.path("usersAccess").forEach(u -> users.add(u.asText()));
                users.remove(user);
                LocalDate date = toDate(report.path("dateReport"));
                if (contains(access.path("formCodes"), report.path("formCode").asText())
                        && contains(access.path("bics"), report.path("bic").asText())
                        && (after.isNull() || after.isMissingNode() || (date != null && date.isAfter(toDate(after))))) {
                    users.add(user);
                }
                report.putArray("usersAccess").addAll(users.stream().map(report::textNode).toList());
            }
        }
        return Result.ok(null);
    }

    private static boolean contains(JsonNode list, String value) {
        for (JsonNode item : list) {
            if (Objects.equals(item.asText(), value)) {
                return true;
            }
        }
        return false;
    }
}
