/*
 * Client for a remote report registry reached over HTTP through the RestTemplate that
 * SecurityService supplies. Most methods build a URL from the configured shell base URL, a fixed
 * path and query parameters, then make one call. They turn HttpStatusCodeException into the
 * method's typed exception, a null result or false. The updateOrCreate overloads chain the lookup
 * by form code, BIC and report date into createReport or updateReport, so they depend on that
 * lookup returning null for a 404. The packaging methods unwrap the Result envelope into a list of
 * package ids with the shared Jackson mapper. The only state is the injected configuration, the
 * security service and that mapper, and none of them is changed after construction.
 */
package ru.ixravik.delta.psd.shellapi.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepAttachesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepOutTypesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetRepStatusesException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetTpkgOutTypesException;
import ru.ixravik.delta.psd.shellapi.exception.report.PackageReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.PackageReportForPersonalCabinetException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateRepAttachException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateRepOutTypeException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateReportException;
import ru.ixravik.delta.psd.shellapi.model.Result;
import ru.ixravik.delta.psd.shellapi.model.report.RepAttach;
import ru.ixravik.delta.psd.shellapi.model.report.RepOutType;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatus;
import ru.ixravik.delta.psd.shellapi.model.report.RepStatuses;
import ru.ixravik.delta.psd.shellapi.model.report.Report;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutOptions;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutType;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutTypes;

/**
 * Реализация сервиса по работе с отчётностью.
 */
@Service
public class ReportServiceImpl implements ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

    /**
     * SLF4J templates shared by all calls; REQUEST_URL is prefixed with the HTTP verb in some
     * methods, so "GET " + REQUEST_URL becomes "GET request url: {}" before the placeholder is
     * filled.
     */
    private static final String RESPONSE_ERROR = "response error: {}";
    private static final String REQUEST_URL = "request url: {}";
    /**
     * Query parameter name used by the report, attachment and out-type calls that scope their
     * request to one report.
     */
    private static final String REPORT_ID = "reportId";

    /**
     * Built here with default configuration rather than injected. Only the packaging methods use
     * it, to convert the loosely typed Result data into a List of Integer.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Supplies the shell base URL prefixed to every endpoint, plus the plugin id and version
     * stamped onto reports before they are sent.
     */
    private final ConfigProperties props;
    /**
     * getRestTemplate() is called afresh for each request, so every remote call goes through
     * whatever template this service hands out at that moment.
     */
    private final SecurityService securityService;

    public ReportServiceImpl(ConfigProperties props, SecurityService securityService) {
        this.props = props;
        this.securityService = securityService;
    }

    @Override
    public Long createReport(Report report) throws CreateReportException {
        // Delegates with an empty path, so the request still carries the filePath parameter, just
        // with an empty value.
        return createReport(report, "");
    }

    @Override
    public Long createReport(Report report, String filePath) throws CreateReportException {
        // A null report is rejected with the checked exception before anything is stamped or sent.
        if (report == null) {
            throw new CreateReportException("Пустой объект report");
        }

        // The passed object is mutated: plugin id, version and both timestamps overwrite whatever
        // the caller set. This includes a dateCreate chosen by the caller.
        report.setPluginId(props.getPluginId());
        report.setPluginVersion(props.getPluginVersion());
        // Two separate now() calls, so dateCreate and dateModif can differ by a few microseconds.
        report.setDateCreate(LocalDateTime.now());
        report.setDateModif(LocalDateTime.now());

        String url = props.getShellUrl() + "/report-reestr-api/report";
        // fromHttpUrl parses the base URL and throws IllegalArgumentException if the configured
        // shell URL is not a valid http(s) address.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("filePath", filePath);

        HttpEntity<Report> requestEntity = new HttpEntity<>(report);

        log.debug("POST " + REQUEST_URL, builder.toUriString());
        // Trace level dumps the whole report through its toString, which can be large.
        log.trace(report.toString());

        ResponseEntity<Long> response;
        try {
            // The builder is encoded as UTF-8 and passed as a java.net.URI. RestTemplate sends a
            // URI unchanged, so a non-ASCII filePath is percent-encoded exactly once.
            response = securityService.getRestTemplate()
                    .postForEntity(builder.encode(StandardCharsets.UTF_8).build().toUri(), requestEntity, Long.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new CreateReportException(e);
        }
        log.trace("response success: createReport = " + response.getBody());
        // The server may answer with an empty body, in which case the returned id is null.
        return response.getBody();
    }

    @Override
    public Report getReport(Long reportId) throws GetReportException {
        String url = props.getShellUrl() + "/report-reestr-api/report";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam(REPORT_ID, reportId);

        log.debug("GET " + REQUEST_URL, builder.toUriString());

        ResponseEntity<Report> response;
        try {
            response = securityService.getRestTemplate()
                    .getForEntity(builder.toUriString(), Report.class);
        } catch (HttpStatusCodeException e) {
            // Mapping 404 to null lets callers tell "no such report" from a failed call, which
            // raises GetReportException.
            if (e.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                log.trace("response success: getReport = null");
                return null;
            }
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetReportException(e);
        }
        log.trace("response success: getReport = " + response.getBody());
        return response.getBody();
    }

    @Override
    public Report getReport(String formCode, String bic, LocalDate dateReport) throws GetReportException {
        // The check comes first because the format call below would otherwise fail with a
        // NullPointerException. The unchecked exception is not part of the declared throws.
        if (dateReport == null) {
            throw new IllegalArgumentException("dateReport shouldn't be null");
        }
        String url = props.getShellUrl() + "/report-reestr-api/report/seek-by-4";
        // The date goes out as day.month.year with two-digit day and month and a four-digit year,
        // the form the seek endpoint is called with here.
        String date = dateReport.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("formCode", formCode)
                .queryParam("bic", bic)
                .queryParam("dateReport", date)
                .queryParam("pluginId", props.getPluginId());

        log.debug("GET " + REQUEST_URL, builder.toUriString());

        ResponseEntity<Report> response;
        try {
            response = securityService.getRestTemplate()
                    .getForEntity(builder.toUriString(), Report.class);
        } catch (HttpStatusCodeException e) {
            // This null is what the updateOrCreate overloads rely on to choose between create and
            // update.
            if (e.getStatusCode().equals(HttpStatus.NOT_FOUND)) {
                log.trace("response success: getReport = null");
                return null;
            }
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetReportException(e);
        }
        log.trace("response success: getReport = " + response.getBody());
        return response.getBody();
    }

    @Override
    public Report updateReport(Report report) throws UpdateReportException {
        // Sends an empty filePath parameter, mirroring the single-argument createReport.
        return updateReport(report, "");
    }

    @Override
    public Report updateReport(Report report, String filePath) throws UpdateReportException {
        if (report == null) {
            throw new UpdateReportException("Пустой объект report");
        }

        report.setPluginId(props.getPluginId());
        report.setPluginVersion(props.getPluginVersion());
        report.setDateModif(LocalDateTime.now());

        String url = props.getShellUrl() + "/report-reestr-api/report";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("filePath", filePath);

        HttpEntity<Report> requestEntity = new HttpEntity<>(report);

        log.debug("PUT " + REQUEST_URL, builder.toUriString());
        log.trace(report.toString());

        ResponseEntity<Report> response;
        try {
            // The PUT uses the encoded URI form for the same reason as the POST in createReport.
            // The response body is the report as the server returns it.
            response = securityService.getRestTemplate()
                    .exchange(builder.encode(StandardCharsets.UTF_8).build().toUri(),
                            HttpMethod.PUT, requestEntity, Report.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new UpdateReportException(e);
        }
        log.trace("response success: updateReport = " + response.getBody());
        return response.getBody();
    }

    @Override
    public Long updateOrCreate(Report report) throws UpdateReportException {
        if (report == null) {
            throw new UpdateReportException("Пустой объект report");
        }
        try {
            // On a match the stored id is copied so the PUT targets that record. A missing
            // dateCreate is taken from the stored report. UpdateReportException from
            // updateReport passes through unwrapped. A null report date throws
            // IllegalArgumentException instead.
            Report existingReport = getReport(report.getFormCode(), report.getBic(), report.getDateReport());
            // Null means the lookup got a 404, so a new report is created and its server-assigned
            // id returned.
            if (existingReport == null) {
                return createReport(report);
            } else {
                report.setId(existingReport.getId());
                if (report.getDateCreate() == null) {
                    report.setDateCreate(existingReport.getDateCreate());
                }
                // The Report returned by the PUT is discarded. The id returned is the one copied
                // from the stored record.
                updateReport(report);
                return report.getId();
            }
        } catch(GetReportException | CreateReportException e) {
            log.error(e.toString());
            throw new UpdateReportException(e);
        }
    }

    /**
     * Builds a fresh Report from individual fields and upserts it keyed by form code, BIC and
     * date. Stored fields not set here are not carried over, apart from id and dateCreate.
     */
    @Override
    public Long updateOrCreate(String formCode, String bic, LocalDate dateReport,
                               String repName, String filePath, String okud,
                               List<TpkgOutTypes> types, RepStatuses status) throws UpdateReportException {
        File file;
        // Null or empty filePath leaves both fileName and fileDir null. The path itself is not
        // sent as the filePath parameter, because createReport and updateReport are called without
        // it.
        if (filePath != null && !filePath.equals("")) {
            file = new File(filePath);
        } else {
            file = null;
        }

        Report report = Report.builder()
                .formCode(formCode)
                .bic(bic)
                .dateReport(dateReport)
                .repName(repName)
                .okud(okud)
                .outTypesEnum(types)
                .fileName(file == null ? null : file.getName())
                .fileDir(file == null ? null : file.getParent())
                .statusReportEnum(status)
                .build();
        try {
            Report existingReport = getReport(formCode, bic, dateReport);
            if (existingReport == null) {
                return createReport(report);
            } else {
                report.setId(existingReport.getId());
                // Copied unconditionally because the freshly built report has no creation date of
                // its own.
                report.setDateCreate(existingReport.getDateCreate());
                updateReport(report);
                return report.getId();
            }
        } catch(GetReportException | CreateReportException e) {
            log.error(e.toString());
            throw new UpdateReportException(e);
        }
    }

    /**
     * Changes only the status. An existing report is fetched and sent back with every other field
     * intact, and a missing one is created with just the key fields and the status.
     */
    @Override
    public Long updateOrCreate(String formCode, String bic, LocalDate dateReport, RepStatuses repStatus) throws UpdateReportException {
        try {
            Report report = getReport(formCode, bic, dateReport);
            if (report == null) {
                // The dates set in this builder are overwritten by createReport, which stamps both
                // timestamps again.
                Report newReport = Report.builder()
                        .dateReport(dateReport)
                        .dateCreate(LocalDateTime.now())
                        .dateModif(LocalDateTime.now())
                        .formCode(formCode)
                        .bic(bic)
                        .statusReportEnum(repStatus)
                        .build();
                return createReport(newReport);
            } else {
                // The stored object is modified in place and then PUT back, with plugin id,
                // version and dateModif refreshed by updateReport.
                report.setStatusReportEnum(repStatus);
                updateReport(report);
                return report.getId();
            }
        } catch (GetReportException | CreateReportException | UpdateReportException e) {
            log.error(e.toString());
            throw new UpdateReportException(e);
        }
    }

    @Override
    public boolean deleteReport(Long reportId) {
        // The DELETE is sent to the API root path with reportId as the only parameter.
        String url = props.getShellUrl() + "/report-reestr-api";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("reportId", reportId);

        log.debug("DELETE " + REQUEST_URL, builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.DELETE, null, Void.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            return false;
        }
        log.trace("response success: deleteReport = " + response);
        return response.getStatusCode().is2xxSuccessful();
    }

    @Override
    public Long createRepAttach(Long reportId, RepAttach repAttach) throws CreateRepAttachException {
        if (repAttach == null) {
            throw new CreateRepAttachException("Пустой объект repAttach");
        }

        String url = props.getShellUrl() + "/report-reestr-api/attach";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam(REPORT_ID, reportId);

        HttpEntity<RepAttach> requestEntity = new HttpEntity<>(repAttach);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<Long> response;
        try {
            // The string URI overload lets RestTemplate expand and encode the URL itself, unlike
            // the report POST that passes a pre-encoded URI.
            response = securityService.getRestTemplate()
                    .postForEntity(builder.toUriString(), requestEntity, Long.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new CreateRepAttachException(e);
        }
        log.trace("response success: createRepAttach = " + response.getBody());
        return response.getBody();
    }

    @Override
    public RepAttach getRepAttach(Long repAttachId) throws GetRepAttachException {
        String url = props.getShellUrl() + "/report-reestr-api/attach";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("repAttachId", repAttachId);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<RepAttach> response;
        try {
            response = securityService.getRestTemplate()
                    .getForEntity(builder.toUriString(), RepAttach.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetRepAttachException(e);
        }
        log.trace("response success: getRepAttach = " + response.getBody());
        return response.getBody();
    }

    @Override
    public List<RepAttach> getRepAttaches(Long reportId) throws GetRepAttachesException {
        String url = props.getShellUrl() + "/report-reestr-api/attaches";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam(REPORT_ID, reportId);

        log.debug("request url: {}", builder.toUriString());

        // The anonymous subclass keeps the generic element type at runtime, so list elements are
        // deserialized as RepAttach rather than as plain maps.
        ParameterizedTypeReference<List<RepAttach>> responseType =
                new ParameterizedTypeReference<List<RepAttach>>() {};

        ResponseEntity<List<RepAttach>> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.GET, null, responseType);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetRepAttachesException(e);
        }
        log.trace("response success: getRepAttaches = " + response.getBody());
        return response.getBody();
    }

    @Override
    public RepAttach updateRepAttach(RepAttach repAttach) throws UpdateRepAttachException {
        if (repAttach == null) {
            throw new UpdateRepAttachException("Пустой объект repAttach");
        }

        String url = props.getShellUrl() + "/report-reestr-api/attach";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        HttpEntity<RepAttach> requestEntity = new HttpEntity<>(repAttach);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<RepAttach> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.PUT, requestEntity, RepAttach.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new UpdateRepAttachException(e);
        }
        log.trace("response success: updateRepAttach = " + response.getBody());
        return response.getBody();
    }

    @Override
    public boolean deleteRepAttach(Long repAttachId) {
        String url = props.getShellUrl() + "/report-reestr-api/attach";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("repAttachId", repAttachId);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.DELETE, null, Void.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            return false;
        }
        log.trace("response success: deleteRepAttach = " + response);
        return response.getStatusCode().is2xxSuccessful();
    }

    @Override
    public Long createRepOutType(Long reportId, RepOutType repOutType) throws CreateRepOutTypeException {
        if (repOutType == null) {
            throw new CreateRepOutTypeException("Пустой объект repOutType");
        }

        String url = props.getShellUrl() + "/report-reestr-api/out-type";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam(REPORT_ID, reportId);

        HttpEntity<RepOutType> requestEntity = new HttpEntity<>(repOutType);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<Long> response;
        try {
            response = securityService.getRestTemplate()
                    .postForEntity(builder.toUriString(), requestEntity, Long.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new CreateRepOutTypeException(e);
        }
        log.trace("response success: createRepOutType = " + response.getBody());
        return response.getBody();
    }

    @Override
    public RepOutType getRepOutType(Long repOutTypeId) throws GetRepOutTypeException {
        String url = props.getShellUrl() + "/report-reestr-api/out-type";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("repOutTypeId", repOutTypeId);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<RepOutType> response;
        try {
            response = securityService.getRestTemplate()
                    .getForEntity(builder.toUriString(), RepOutType.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetRepOutTypeException(e);
        }
        log.trace("response success: getRepOutType = " + response.getBody());
        return response.getBody();
    }

    @Override
    public List<RepOutType> getRepOutTypes(Long reportId) throws GetRepOutTypesException {
        String url = props.getShellUrl() + "/report-reestr-api/out-types";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam(REPORT_ID, reportId);

        log.debug("request url: {}", builder.toUriString());

        // Type token needed so the JSON array is bound to RepOutType elements.
        ParameterizedTypeReference<List<RepOutType>> responseType =
                new ParameterizedTypeReference<List<RepOutType>>() {};

        ResponseEntity<List<RepOutType>> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.GET, null, responseType);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetRepOutTypesException(e);
        }
        log.trace("response success: getRepOutTypes = " + response.getBody());
        return response.getBody();
    }

    @Override
    public RepOutType updateRepOutType(RepOutType repOutType) throws UpdateRepOutTypeException {
        if (repOutType == null) {
            throw new UpdateRepOutTypeException("Пустой объект repOutType");
        }

        String url = props.getShellUrl() + "/report-reestr-api/out-type";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        HttpEntity<RepOutType> requestEntity = new HttpEntity<>(repOutType);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<RepOutType> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.PUT, requestEntity, RepOutType.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new UpdateRepOutTypeException(e);
        }
        log.trace("response success: updateRepOutType = " + response.getBody());
        return response.getBody();
    }

    @Override
    public boolean deleteRepOutType(Long repOutTypeId) {
        String url = props.getShellUrl() + "/report-reestr-api/out-type";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("repOutTypeId", repOutTypeId);

        log.debug("request url: {}", builder.toUriString());

        ResponseEntity<Void> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.DELETE, null, Void.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            return false;
        }
        log.trace("response success: deleteRepOutType = " + response);
        return response.getStatusCode().is2xxSuccessful();
    }

    @Override
    public List<RepStatus> getRepStatuses() throws GetRepStatusesException {
        String url = props.getShellUrl() + "/report-reestr-api/rep-statuses";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        log.debug("request url: {}", builder.toUriString());

        ParameterizedTypeReference<List<RepStatus>> responseType =
                new ParameterizedTypeReference<List<RepStatus>>() {};

        ResponseEntity<List<RepStatus>> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.GET, null, responseType);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetRepStatusesException(e);
        }
        log.trace("response success: getRepStatuses = " + response.getBody());
        return response.getBody();
    }

    @Override
    public List<TpkgOutType> getTpkgOutTypes() throws GetTpkgOutTypesException {
        String url = props.getShellUrl() + "/report-reestr-api/tpkg-out-types";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        log.debug("request url: {}", builder.toUriString());

        ParameterizedTypeReference<List<TpkgOutType>> responseType =
                new ParameterizedTypeReference<List<TpkgOutType>>() {};

        ResponseEntity<List<TpkgOutType>> response;
        try {
            response = securityService.getRestTemplate()
                    .exchange(builder.toUriString(), HttpMethod.GET, null, responseType);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new GetTpkgOutTypesException(e);
        }

        log.trace("response success: getTpkgOutTypes = " + response.getBody());
        return response.getBody();
    }

    @Override
    public List<Integer> packageReportForPersonalCabinet(Long id,
                                                         TpkgOutOptions packageOption,
                                                         String[] signatoriesList) throws PackageReportForPersonalCabinetException {
        // Only id is checked; a null packageOption fails with a NullPointerException when its id
        // is read below.
        if (id == null) {
            log.error("packageReportForPersonalCabinet empty id.");
            throw new PackageReportForPersonalCabinetException("Пустой id.");
        }

        String url = props.getShellUrl() + "/personal-cabinet/v3/create-ta-lk-from-db-with-signers";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("ids", Arrays.asList(id))
                .queryParam("packageOptionId", packageOption.getId())
                .queryParam("signers", (Object[]) signatoriesList);

        log.debug("request url: {}", builder.toUriString());

        Result result = null;
        try {
            // POST with no body; all input travels in the query string. postForObject returns just
            // the deserialized Result.
            result = securityService.getRestTemplate().postForObject(
                    builder.toUriString(), null, Result.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new PackageReportForPersonalCabinetException(e);
        }
        log.trace("response success: packageReportForPersonalCabinet = " + result);

        // A non-zero resultCode is treated as failure even when the HTTP status was 2xx. The
        // exception text carries the Result's toString.
        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new PackageReportForPersonalCabinetException("Empty response. " + result);
        }
        // The diamond infers List of Integer from the assignment. Data that cannot be converted
        // makes Jackson throw IllegalArgumentException, which is not wrapped here.
        List<Integer> packageIds = mapper.convertValue(result.getData(),
                new TypeReference<>() {});

        // An empty id list counts as failure too, so a successful return always holds at least one
        // package id.
        if (packageIds == null || packageIds.isEmpty()) {
            throw new PackageReportForPersonalCabinetException("Empty response. " + result);
        }

        return packageIds;
    }

    @Override
    public List<Integer> packageReportForPersonalCabinet(Long id,
                                                         TpkgOutOptions packageOption
                                                         ) throws PackageReportForPersonalCabinetException {
        if (id == null) {
            log.error("packageReportForPersonalCabinet empty id.");
            throw new PackageReportForPersonalCabinetException("Пустой id.");
        }

        String url = props.getShellUrl() + "/personal-cabinet/v3/create-ta-lk-from-db";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("ids", Arrays.asList(id))
                .queryParam("packageOptionId", packageOption.getId());

        log.debug("request url: {}", builder.toUriString());

        Result result = null;
        try {
            result = securityService.getRestTemplate().postForObject(
                    builder.toUriString(), null, Result.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new PackageReportForPersonalCabinetException(e);
        }
        log.trace("response success: packageReportForPersonalCabinet = " + result);

        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new PackageReportForPersonalCabinetException("Empty response. " + result);
        }
        List<Integer> packageIds = mapper.convertValue(result.getData(),
                new TypeReference<>() {});

        if (packageIds == null || packageIds.isEmpty()) {
            throw new PackageReportForPersonalCabinetException("Empty response. " + result);
        }

        return packageIds;
    }

    @Override
    public void sendPackageToPersonalCabinet(List<Integer> taIds, String subject) throws Exception {
        log.info("SendLK: taIds={}; subject='{}'", taIds, subject);
        if (taIds == null || taIds.isEmpty()) {
            throw new Exception("Пустой список id");
        }

        String url = props.getShellUrl() + "/personal-cabinet/ui/send";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("taIds", taIds)
                .queryParam("subject", subject);

        log.debug("request url: {}", builder.toUriString());

        // HTTP error statuses are not caught here and propagate as HttpStatusCodeException. The
        // URI is UTF-8 encoded so a non-ASCII subject survives.
        Result result = securityService.getRestTemplate().postForObject(
                builder.encode(StandardCharsets.UTF_8).build().toUri(),
                null, Result.class);
        log.trace("response success: sendPackageToPersonalCabinet = " + result);
        if (result != null && result.getResultCode() == 0) {
            return;
        }
        // The server's own message is preferred when present; otherwise a fixed text is used.
        if (result != null && result.getMessage() != null && !result.getMessage().isEmpty()) {
            throw new Exception(result.getMessage());
        }
        throw new Exception("Ошибка при отправке отчёта в ЛК ЕПВВ");
    }

    @Override
    public List<Integer> packageReport(List<Long> reportIds, TpkgOutOptions packageOption
                       ) throws PackageReportException {
        if (reportIds == null || reportIds.isEmpty()) {
            log.error("Пустой список id.");
            throw new PackageReportException("Пустой список id.");
        }

        String url = props.getShellUrl() + "/transport-package-out/create-tk-from-db/from-plugin";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("pluginId", 325476)
                .queryParam("ids", reportIds)
                .queryParam("packageOptionId", packageOption.getId());

        log.debug("request url: {}", builder.toUriString());

        Result result = null;
        try {
            result = securityService.getRestTemplate().postForObject(
                    builder.toUriString(), null, Result.class);
        } catch (HttpStatusCodeException e) {
            log.error(RESPONSE_ERROR, e.getMessage(), e);
            throw new PackageReportException(e);
        }
        log.trace("response success: packageReport = " + result);

        // Same Result unwrapping as packageReportForPersonalCabinet: non-zero code, null data or
        // an empty id list all raise PackageReportException.
        if (result == null || result.getData() == null || result.getResultCode() != 0) {
            throw new PackageReportException("Empty response. " + result);
        }
        List<Integer> packageIds = mapper.convertValue(result.getData(),
                new TypeReference<List<Integer>>() {});

        if (packageIds == null || packageIds.isEmpty()) {
            throw new PackageReportException("Empty response. " + result);
        }

        return packageIds;
    }

    @Override
    public void sendPackageByEmail(List<Integer> ids, String subject, String content) throws Exception {
        log.info("SendEmail: ids={}; subject='{}'; content='{}'", ids, subject, content);
        if (ids == null || ids.isEmpty()) {
            throw new Exception("Пустой список id");
        }

        String url = props.getShellUrl() + "/email/message/packages/v2";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParam("ids", ids)
                .queryParam("subject", subject)
                .queryParam("content", content);

        log.debug("request url: {}", builder.toUriString());

        Result result = securityService.getRestTemplate().postForObject(
                builder.encode(StandardCharsets.UTF_8).build().toUri(),
                null, Result.class);
        log.trace("response success: sendPackageByEmail = {}", result);
        // Only resultCode 0 counts as delivered. A server message becomes the exception text, and
        // otherwise a fixed email-specific text is used.
        if (result != null && result.getResultCode() == 0) {
            return;
        }
        if (result != null && result.getMessage() != null && !result.getMessage().isEmpty()) {
            throw new Exception(result.getMessage());
        }
        throw new Exception("Ошибка при отправке отчёта по электронной почте");
    }

    @Override
    public boolean createReport(String bic, LocalDate dateReport, String formCode, String repName, String fileName) {
        try {
            // The dateCreate set here is replaced by createReport's own timestamp. The call goes
            // through the one-argument overload, so an empty filePath is sent.
            createReport(Report.builder()
                    .bic(bic)
                    .dateReport(dateReport)
                    .formCode(formCode)
                    .repName(repName)
                    .fileName(fileName)
                    .dateCreate(LocalDateTime.now())
                    .statusReportEnum(RepStatuses.FORMED)
                    .build());
        } catch (CreateReportException e) {
            log.error(e.getMessage());
            return false;
        }

        return true;
    }
}
