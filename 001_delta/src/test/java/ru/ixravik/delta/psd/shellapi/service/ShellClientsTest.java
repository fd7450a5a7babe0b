/*
 * Starts a JDK HttpServer on a random local port that answers each request from the replies map,
 * keyed by method and path, and records every request in requests. A Spring context from
 * KoTestContext points shell.url at that port, so ReportServiceImpl, UserProfileServiceImpl and
 * LoggerServiceImpl make real HTTP calls. Each test sets replies, calls a service method, then
 * checks the returned value or exception and the recorded request text. Both collections are
 * static and cleared before every test, so a test sees only its own calls.
 */
package ru.ixravik.delta.psd.shellapi.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.ixravik.delta.common.config.KoTestContext;
import ru.ixravik.delta.common.service.SecurityService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.exception.profile.GetUserParamsException;
import ru.ixravik.delta.psd.shellapi.exception.report.CreateReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.GetReportException;
import ru.ixravik.delta.psd.shellapi.exception.report.PackageReportForPersonalCabinetException;
import ru.ixravik.delta.psd.shellapi.exception.report.UpdateReportException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.report.Report;
import ru.ixravik.delta.psd.shellapi.model.report.TpkgOutOptions;

/**
 * How each shell call maps the shell's answers to results and exceptions: the report registry,
 * personal cabinet packaging, the user profile and the logger journal, through the real
 * SecurityService RestTemplate against a small HTTP responder that stands for the shell.
 */
class ShellClientsTest {

    /**
     * Key for the report lookup route; it must match the method and path getReport uses, since any
     * unmatched key falls back to 404.
     */
    private static final String SEEK = "GET /report-reestr-api/report/seek-by-4";
    private static final String REPORT_JSON =
        "{\"id\":5,\"formCode\":\"0409101\",\"bic\":\"044525000\",\"dateReport\":\"2024-03-05\",\"statusReportEnum\":\"CREATED\"}";

    @TempDir
    static Path userDir;

    static HttpServer shell;
    /**
     * Maps method plus path to a status code and body pair; it is concurrent because the server's
     * handler thread reads it while the test thread writes it.
     */
    static final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /**
     * Holds every request in arrival order as "METHOD path?decodedQuery body", so tests can assert
     * on parameters and body with contains.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static AnnotationConfigApplicationContext ctx;
    static ReportService reports;
    static LoggerServiceImpl logger;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back from getAddress when
        // shell.url is built.
        shell = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        shell.createContext("/", exchange -> {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getRawQuery is null when the URL has no query, and String.valueOf turns that into
            // the text null so the decode does not fail.
            requests.add(key + "?" + URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()),
                StandardCharsets.UTF_8) + " " + body);
            // A route with no reply gets 404 and an empty body, which the lookup below treats as
            // no report.
            String[] reply = replies.getOrDefault(key, new String[]{"404", ""});
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length instead.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        shell.start();
        // The context gets only SecurityService and the three service implementations, and
        // shell.url overrides the configured address so their calls reach the local server.
        ctx = KoTestContext.start(userDir, Map.of("shell.url", "http://localhost:" + shell.getAddress().getPort()),
            c -> c.register(SecurityService.class, ReportServiceImpl.class, UserProfileServiceImpl.class, LoggerServiceImpl.class));
        reports = ctx.getBean(ReportService.class);
        logger = ctx.getBean(LoggerServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
        shell.stop(0);
    }

    @BeforeEach
    void clear() {
        // State is static and shared across tests, so clearing it here makes requests.get(0) the
        // first call of the current test.
        replies.clear();
        requests.clear();
    }

    @Test
    void reportLookup() throws Exception {
        LocalDate date = LocalDate.of(2024, 3, 5);
        replies.put(SEEK, new String[]{"200", REPORT_JSON});
        Report report = reports.getReport("0409101", "044525000", date);
        assertThat(report.getId()).isEqualTo(5L);
        assertThat(report.getDateReport()).isEqualTo(date);
        // The date goes out in the query as dd.MM.yyyy, and the service adds pluginId itself,
        // although the caller does not pass it.
        assertThat(requests.get(0)).contains("dateReport=05.03.2024", "pluginId=delta-ko", "formCode=0409101");

        // Overwriting the same key switches the server's answer within one test: 404 yields null,
        // while the 500 below yields GetReportException.
        replies.put(SEEK, new String[]{"404", ""});
        assertThat(reports.getReport("0409101", "044525000", date)).as("404 is none").isNull();

        replies.put(SEEK, new String[]{"500", "{\"message\":\"down\"}"});
        assertThatThrownBy(() -> reports.getReport("0409101", "044525000", date)).isInstanceOf(GetReportException.class);
    }

    @Test
    void reportCreateAndUpdate() throws Exception {
        // The plain-text body 42 is what createReport returns as the new id, 42L.
        replies.put("POST /report-reestr-api/report", new String[]{"200", "42"});
        Report report = Report.builder().formCode("0409101").bic("044525000").dateReport(LocalDate.of(2024, 3, 5)).build();
        assertThat(reports.createReport(report)).isEqualTo(42L);
        // The posted report JSON carries the plugin id and version filled in by the service.
        assertThat(requests.get(0)).contains("\"pluginId\":\"delta-ko\"", "\"pluginVersion\":\"1.0.0\"");

        // Server errors on create and update each surface as their own exception type.
        replies.put("POST /report-reestr-api/report", new String[]{"500", ""});
        assertThatThrownBy(() -> reports.createReport(report)).isInstanceOf(CreateReportException.class);
        replies.put("PUT /report-reestr-api/report", new String[]{"500", ""});
        assertThatThrownBy(() -> reports.updateReport(report)).isInstanceOf(UpdateReportException.class);
    }

    @Test
    void personalCabinetPackageAndSend() throws Exception {
        String create = "POST /personal-cabinet/v3/create-ta-lk-from-db";
        // resultCode 0 with ids [11,12] is success; a nonzero code and an empty id list below both
        // raise PackageReportForPersonalCabinetException.
        replies.put(create, new String[]{"200", "{\"resultCode\":0,\"data\":[11,12]}"});
        assertThat(reports.packageReportForPersonalCabinet(5L, TpkgOutOptions.F1)).containsExactly(11, 12);
        // The report id and the option's numeric id travel as query parameters.
        assertThat(requests.get(0)).contains("ids=5", "packageOptionId=" + TpkgOutOptions.F1.getId());

        replies.put(create, new String[]{"200", "{\"resultCode\":1,\"data\":[11]}"});
        assertThatThrownBy(() -> reports.packageReportForPersonalCabinet(5L, TpkgOutOptions.F1))
            .isInstanceOf(PackageReportForPersonalCabinetException.class);
        replies.put(create, new String[]{"200", "{\"resultCode\":0,\"data\":[]}"});
        assertThatThrownBy(() -> reports.packageReportForPersonalCabinet(5L, TpkgOutOptions.F1))
            .isInstanceOf(PackageReportForPersonalCabinetException.class);

        replies.put("POST /personal-cabinet/ui/send", new String[]{"200", "{\"resultCode\":0}"});
        reports.sendPackageToPersonalCabinet(List.of(11), "Отчет 0409101");
        // The send is checked on the last recorded request, because the packaging calls above are
        // still in requests.
        assertThat(requests.get(requests.size() - 1)).contains("taIds=11", "subject=Отчет 0409101");
        replies.put("POST /personal-cabinet/ui/send", new String[]{"200", "{\"resultCode\":3,\"message\":\"ЛК недоступен\"}"});
        // With resultCode 3, the shell's message text becomes the exception message.
        assertThatThrownBy(() -> reports.sendPackageToPersonalCabinet(List.of(11), "s")).hasMessage("ЛК недоступен");
    }

    @Test
    void userParams() throws Exception {
        UserProfileService users = ctx.getBean(UserProfileService.class);
        // The user name is read from data.shell.user.name in the profile answer.
        replies.put("GET /profile", new String[]{"200",
            "{\"resultCode\":0,\"data\":{\"shell\":{\"user\":{\"name\":\"Иванов И.И.\",\"position\":\"инспектор\"}}}}"});
        assertThat(users.getUserParams().getName()).isEqualTo("Иванов И.И.");

        // A nonzero resultCode and an HTTP 500 both map to GetUserParamsException.
        replies.put("GET /profile", new String[]{"200", "{\"resultCode\":1,\"message\":\"нет профиля\"}"});
        assertThatThrownBy(users::getUserParams).isInstanceOf(GetUserParamsException.class);
        replies.put("GET /profile", new String[]{"500", ""});
        assertThatThrownBy(users::getUserParams).isInstanceOf(GetUserParamsException.class);
    }

    @Test
    void journalBeginEndAndEvents() throws Exception {
        String begin = "GET /logger/api/log-action-begin";
        replies.put(begin, new String[]{"200", "15"});
        // The plain-text body 15 is the returned journal record id; actionTypeId carries the enum
        // name, and msg carries the text argument.
        assertThat(logger.logActionBegin(PluginActions.PSD_FORM_SAVE, "ф.101")).isEqualTo(15L);
        assertThat(requests.get(0)).contains("actionTypeId=PSD_FORM_SAVE", "extName=Отчетность КО", "msg=ф.101");

        // An empty 200 body and a 500 both make the strict logActionBegin throw; logActionBeginL
        // takes the same 500 and returns null instead.
        replies.put(begin, new String[]{"200", ""});
        assertThatThrownBy(() -> logger.logActionBegin(PluginActions.PSD_FORM_SAVE)).isInstanceOf(LogActionBeginException.class);
        replies.put(begin, new String[]{"500", ""});
        assertThatThrownBy(() -> logger.logActionBegin(PluginActions.PSD_FORM_SAVE)).isInstanceOf(LogActionBeginException.class);
        assertThat(logger.logActionBeginL(PluginActions.PSD_FORM_SAVE)).as("lenient begin").isNull();

        // Cleared so the next check sees that a null action id sends nothing and returns false.
        requests.clear();
        assertThat(logger.logActionEnd((Long) null, "m", ActionStates.EXECUTED)).isFalse();
        assertThat(requests).as("no journal record, no request").isEmpty();
        replies.put("POST /logger/api/log-action-end", new String[]{"200", ""});
        assertThat(logger.logActionEnd(15L, "Форма сохранена", ActionStates.EXECUTED)).isTrue();
        // The end call posts multipart form fields, which is why the recorded body holds
        // name="..." markers.
        assertThat(requests.get(0)).contains("name=\"actionId\"", "15", "name=\"actionStateId\"", "Форма сохранена");
        replies.put("POST /logger/api/log-event", new String[]{"500", ""});
        // logEvent reports a 500 as false instead of throwing.
        assertThat(logger.logEvent(15L, "m", "src", EventStates.WARNING)).isFalse();
    }

    @Test
    void endOfFormSaveCreatesOrUpdatesTheReport() throws Exception {
        // The longer logActionEnd also asks the journal for the action's type id; PSD_FORM_SAVE
        // leads it on to the report registry.
        replies.put("POST /logger/api/log-action-end", new String[]{"200", ""});
        replies.put("GET /logger/api/get-log-action-type-id", new String[]{"200", "PSD_FORM_SAVE"});
        replies.put("POST /report-reestr-api/report", new String[]{"200", "42"});
        replies.put("PUT /report-reestr-api/report", new String[]{"200", REPORT_JSON});
        LocalDate date = LocalDate.of(2024, 3, 5);

        // There is no SEEK reply, so the lookup gets 404. The save therefore creates a report with
        // status CREATED, and the path /out/f101.xml is split into fileName and fileDir.
        assertThat(logger.logActionEnd(15L, "ok", ActionStates.EXECUTED, "0409101", "044525000", date, "Ф.101",
            "/out/f101.xml", "0409101", null)).isTrue();
        assertThat(requests).filteredOn(r -> r.startsWith("POST /report-reestr-api/report")).singleElement().asString()
            .contains("\"statusReportEnum\":\"CREATED\"", "\"fileName\":\"f101.xml\"", "\"fileDir\":\"/out\"");

        requests.clear();
        // Now the lookup finds report 5, so the same end call sends a PUT for it with status
        // EDITED.
        replies.put(SEEK, new String[]{"200", REPORT_JSON});
        logger.logActionEnd(15L, "ok", ActionStates.EXECUTED, "0409101", "044525000", date, "Ф.101", "", "0409101", null);
        assertThat(requests).filteredOn(r -> r.startsWith("PUT /report-reestr-api/report")).singleElement().asString()
            .contains("\"statusReportEnum\":\"EDITED\"", "\"id\":5");

        // A type id that is not an action name makes the call end in UpdateReportException.
        replies.put("GET /logger/api/get-log-action-type-id", new String[]{"200", "NO_SUCH_ACTION"});
        assertThatThrownBy(() -> logger.logActionEnd(15L, "ok", ActionStates.EXECUTED, "0409101", "044525000", date,
            "Ф.101", "", "0409101", null)).isInstanceOf(UpdateReportException.class);
    }
}
