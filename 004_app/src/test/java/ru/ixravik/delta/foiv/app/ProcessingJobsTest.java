/*
 * Drives the processing REST endpoints end to end through MockMvc against a full Spring Boot
 * context, with the journal and outgoing-package repositories for seeding and checking rows, and
 * an external shell process started before the context. All setup is static: the
 * DynamicPropertySource hook creates the working folder, writes both profiles, starts the shell
 * and registers its URL, the app port and user.dir before the context is built, so every test
 * shares one folder and one shell. Each test seeds journal rows through row(), calls endpoints,
 * then checks JSON, files left under the folder and repository state. Database rows outlive the
 * run while the folder does not, so names are cleared before reuse; tearDown stops the shell after
 * all tests.
 */
package ru.ixravik.delta.foiv.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.foiv.app.config.AppInitializer;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOut;
import ru.ixravik.delta.foiv.common.repo.ProcessingTpkgOutRepository;
import ru.ixravik.delta.foiv.processing.enums.ProcessStatus;
import ru.ixravik.delta.foiv.processing.enums.TpkgOutStatus;

/**
 * The jobs of 007_processing's controllers through the whole application: PostgreSQL foiv_test
 * (as .ci/run creates it), the shell stand-in started from stubs/shell/target on a free port, and a
 * working folder (user.dir) in a temp directory whose profiles hold branch 1234/0000 with stream tz.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"spring.config.name=delta-foiv",
        "foiv.datasource.url=jdbc:postgresql://localhost:5432/foiv_test"})
@ContextConfiguration(initializers = AppInitializer.class)
@AutoConfigureMockMvc
class ProcessingJobsTest {

    // Base path of every processing endpoint called here.
    static final String B = "/foiv/service/rest/process";
    // Numeric id written into every seeded journal and outgoing-package row, and the key the
    // package-size query is called with.
    static final int INT_ID = 112340000;
    // Static because setUp fills it before any instance exists; every test resolves expected files
    // against it.
    static Path dir;
    // Handle of the shell process, kept only so tearDown can destroy it.
    static Process shell;
    // Shell base URL, given to the app as shell.url and also called directly by
    // resendFromShellPackage to create a package.
    static String shellUrl;

    // Sends requests through the application's dispatcher, so controller results can be checked
    // without going through the HTTP port.
    @Autowired
    MockMvc mvc;
    // Seeds and removes journal rows and reads back statuses, descriptions and package names after
    // each call.
    @Autowired
    ProcessingJournalRepository journal;
    // Lets the resend test register the package the shell created as an outgoing package of stream
    // tz.
    @Autowired
    ProcessingTpkgOutRepository tpkgOut;

    // Runs once per class before the context starts, so the profiles exist and the shell is
    // listening before any property that points at them is read.
    @DynamicPropertySource
    static void setUp(DynamicPropertyRegistry registry) throws Exception {
        // A fresh temp folder each run, so no files survive between runs, while database rows do,
        // which is why row() and the tests delete by name.
        dir = Files.createTempDirectory("foiv-jobs");
        writeProfiles();
        // Both ports come from FoivJobsTest's helper, which also starts the shell in the working
        // folder.
        int port = FoivJobsTest.freePort();
        shellUrl = "http://localhost:" + port;
        shell = FoivJobsTest.startShell(dir, port);
        // the plugin's own port too: its monitor notices go through its web socket
        int appPort = FoivJobsTest.freePort();
        // With DEFINED_PORT the server listens on server.port, so the app takes this free port
        // rather than a fixed default.
        registry.add("server.port", () -> appPort);
        // Relative folders the tests check, such as profile/, output/, route/ and shell.log, are
        // resolved under the temp folder through this.
        registry.add("user.dir", dir::toString);
        registry.add("shell.url", () -> shellUrl);
    }

    /**
     * The single and the multi-branch profile from the templates: bank 1234/0000 (BIK 044525225)
     * with the stand-in's keys, stream tz in use with its packages exchanged through route/.
     */
    static void writeProfiles() throws Exception {
        // The template's empty elements are filled by literal replace, so an element missing or
        // not empty in the template stays unchanged without error; the final replaceFirst turns
        // the first false right after the itv-tz used tag into true, $1 keeping the matched
        // prefix.
        String profile = new String(new ClassPathResource("xml/profile-foiv-def.xml").getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)
                .replace("<bik></bik>", "<bik>044525225</bik>").replace("<regnom></regnom>", "<regnom>1234</regnom>")
                .replace("<depnom></depnom>", "<depnom>0</depnom>").replace("<inn></inn>", "<inn>7700000000</inn>")
                .replace("<fname></fname>", "<fname>Банк</fname>").replace("<sign-tu></sign-tu>", "<sign-tu>tu-key</sign-tu>")
                .replace("<sign-foiv></sign-foiv>", "<sign-foiv>ivanov-key</sign-foiv>")
                .replaceFirst("(<itv-tz>\\s*<used>)false", "$1true");
        // Each pair is an element of the itv-tz block and the folder under dir it should point to.
        for (String[] par : new String[][]{{"path-af-in", "/input/foiv-tz"}, {"path-af-out", "/output/foiv-tz"},
                {"dir-ta-in", "/route/in"}, {"dir-ta-out", "/route/out"}}) {
            // The lazy [\s\S]*? spans line breaks up to the first such element after itv-tz, so
            // only the tz block is touched, and the folder is inserted right after its opening
            // tag, for example path-af-in gets dir plus /input/foiv-tz.
            profile = profile.replaceFirst("(<itv-tz>[\\s\\S]*?<" + par[0] + ">)", "$1" + dir + par[1]);
        }
        Files.createDirectories(dir.resolve("profile"));
        // route/out is made here because startSendsAndRejectsThenStop later reads the sent
        // envelope from it.
        Files.createDirectories(dir.resolve("route/out"));
        Files.writeString(dir.resolve("profile/delta-foiv-profile.xml"), profile);
        // The multi-branch file wraps the single profile from its delta-foiv-profile element
        // onward, dropping the XML declaration, and marks it blocked="false" by matching the exact
        // version="1.11" attribute text.
        Files.writeString(dir.resolve("profile/delta-foiv-mprofile.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<delta-foiv-profiles version=\"1.0\" date=\"\"><delta-foiv-profile-list>"
                + profile.substring(profile.indexOf("<delta-foiv-profile ")).replace("version=\"1.11\">", "version=\"1.11\" blocked=\"false\">")
                + "</delta-foiv-profile-list></delta-foiv-profiles>");
    }

    @AfterAll
    static void tearDown() {
        // Only the shell needs stopping by hand; the Spring context is closed by the test
        // framework.
        shell.destroy();
    }

    /** A journal row of branch 1234/0000, stream tz, replacing a row of that name left by an earlier run. */
    ProcessingJournal row(String name, int direction, ProcessStatus status, String date, String tpkgName) throws Exception {
        // Rows of that name from an earlier run are removed first, so each lookup by name returns
        // just this row.
        journal.deleteAll(journal.findByFileName(name));
        // Parsed in the JVM's default time zone at minute precision; a string in any other pattern
        // throws ParseException.
        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
        // The same moment fills both date arguments, the status id and description come from the
        // enum, and tpkgName may be null.
        return journal.save(new ProcessingJournal(name, "ARJ", 10, d, "tz", direction, status.getId(), d,
                status.getDesc(), tpkgName, INT_ID, null, null));
    }

    @Test
    void journalAndFilesOfPeriod() throws Exception {
        // One outgoing row and one incoming row on the same day, an hour apart.
        row("PSEI_1234_0000_20300202_001.ARJ", 1, ProcessStatus.SENT, "2030-02-02 10:00", "FOIVTZ_1A_12340000_F11");
        row("FTSPS_1234_0000_20300202_001.ARJ", 2, ProcessStatus.RECEIVED, "2030-02-02 11:00", "FOIVTZ_2A_12340000_F11");

        // The day's journal is expected with the 11:00 incoming row first and the 10:00 outgoing
        // one second, its branch shown as 1234/0000 although the row stores only INT_ID.
        mvc.perform(get(B + "/journal").param("date", "2030-02-02")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].fileName").value("FTSPS_1234_0000_20300202_001.ARJ"))
                .andExpect(jsonPath("$[0].status").value("Получен"))
                .andExpect(jsonPath("$[1].strId").value("1234/0000"));
        // the count and the list take the same filters; "_" in fname is matched as a letter
        String[] filter = {"2030-02-02 00:00", "2030-02-02 23:59", "tz", "PSEI_1234", "1"};
        // Direction 1 and the PSEI_1234 name part leave only the outgoing row, so the count is 1
        // and the list below holds that same row.
        mvc.perform(get(B + "/files/count").param("bdate", filter[0]).param("edate", filter[1]).param("itv", filter[2])
                .param("fname", filter[3]).param("directionId", filter[4])).andExpect(content().string("1"));
        mvc.perform(get(B + "/files").param("bdate", filter[0]).param("edate", filter[1]).param("itv", filter[2])
                        .param("fname", filter[3]).param("directionId", filter[4]))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].status").value("Отправлен"))
                .andExpect(jsonPath("$[0].tpkgName").value("FOIVTZ_1A_12340000_F11"));
    }

    @Test
    void resendFromShellPackage() throws Exception {
        // The journal name and the package name tie the local rows to the package the shell holds.
        String name = "PSEI_1234_0000_20300303_012.ARJ";
        String tpkgName = "FOIVTZ_1A_12340000_F12.zip";
        MultipartBodyBuilder body = new MultipartBodyBuilder();
        // The shell's create call takes the package description as a JSON part and the inner file,
        // here holding "AF", as a file part.
        body.part("tpkgOutApiDto", "{\"fileName\":\"" + tpkgName + "\"}", MediaType.APPLICATION_JSON);
        body.part("innerFiles", new MockMultipartFile(name, name, null, "AF".getBytes()).getResource()).filename(name);
        // The id is read from the response's "data" field; a missing or non-integer value makes
        // this cast or call fail.
        Integer id = (Integer) new RestTemplate().postForObject(shellUrl + "/tpkgout-api/create", body.build(), java.util.Map.class).get("data");
        // Registers that shell package locally as a sent tz package so the resend can find it by
        // name.
        tpkgOut.save(new ProcessingTpkgOut(id, "tz", INT_ID, new Date(), TpkgOutStatus.SENT.getId(), tpkgName));
        row(name, 1, ProcessStatus.SENT, "2030-03-03 10:00", tpkgName);

        // Resend finds the package of the journal row, writes its inner file back into the
        // stream's answer folder and marks the row RESENDING.
        mvc.perform(post(B + "/archive/resend").param("fileNameList", name))
                .andExpect(jsonPath("$.status").value(true));
        assertThat(dir.resolve("output/foiv-tz/answer/" + name)).hasContent("AF");
        assertThat(journal.findByFileName(name).get(0).getStatusId()).isEqualTo(ProcessStatus.RESENDING.getId());

        // A name with no journal row yields no package, so the call answers status false with the
        // text that no transport file was found.
        mvc.perform(post(B + "/archive/resend").param("fileNameList", "NOSUCH.ARJ"))
                .andExpect(jsonPath("$.status").value(false))
                .andExpect(jsonPath("$.text").value("Для выбранных АФ не удалось определить файл ТА"));
    }

    @Test
    void statisticsOfDayAndExport() throws Exception {
        // Three rows on one day: two outgoing, one SENT and one ERROR, and one incoming RECEIVED,
        // with no package.
        row("PSEI_1234_0000_20300404_001.ARJ", 1, ProcessStatus.SENT, "2030-04-04 10:00", null);
        row("PSEI_1234_0000_20300404_002.ARJ", 1, ProcessStatus.ERROR, "2030-04-04 10:00", null);
        row("FTSPS_1234_0000_20300404_001.ARJ", 2, ProcessStatus.RECEIVED, "2030-04-04 10:00", null);

        // Expected counts trace from those rows: total 3, wrong 1 from the ERROR row, wrongOut 1
        // since it is outgoing, processedIn 1 from the RECEIVED row, then a total row also of 3.
        mvc.perform(get(B + "/statistics").param("date", "2030-04-04")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].itvId").value("tz"))
                .andExpect(jsonPath("$[0].totalCount").value(3))
                .andExpect(jsonPath("$[0].wrongCount").value(1))
                .andExpect(jsonPath("$[0].wrongCountOut").value(1))
                .andExpect(jsonPath("$[0].processedCountIn").value(1))
                .andExpect(jsonPath("$[1].itvId").value("Итого"))
                .andExpect(jsonPath("$[1].totalCount").value(3));
        // with branches given, each gets the subtotal of its own rows before the total
        mvc.perform(get(B + "/statistics").param("date", "2030-04-04").param("strid", "1234/0000", "0045/0000"))
                .andExpect(jsonPath("$.length()").value(4))
                .andExpect(jsonPath("$[1].strId").value("1234/0000"))
                .andExpect(jsonPath("$[1].totalCount").value(3))
                .andExpect(jsonPath("$[2].strId").value("0045/0000"))
                .andExpect(jsonPath("$[2].totalCount").value(0))
                .andExpect(jsonPath("$[3].totalCount").value(3));
        // The export is built for the whole day of stream tz and returned as bytes under the Excel
        // content type.
        byte[] xlsx = mvc.perform(post(B + "/statistics/export").param("bdate", "2030-04-04 00:00")
                        .param("edate", "2030-04-04 23:59").param("itv", "tz"))
                .andExpect(header().string("Content-Type", "application/vnd.ms-excel"))
                .andReturn().getResponse().getContentAsByteArray();
        // An XLSX file is a ZIP container, so its first two bytes are "PK".
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }

    @Test
    void startSendsAndRejectsThenStop() throws Exception {
        // Same stream and day; the good name carries the profile's branch 1234, the bad one branch
        // 9999, which no profile holds.
        String good = "PSEI_1234_0000_20300505_001.ARJ";
        String bad = "PSEI_9999_0000_20300505_001.ARJ";
        Path answer = Files.createDirectories(dir.resolve("output/foiv-tz/answer"));
        // Old rows are cleared so the wait below only sees rows this start creates.
        for (String name : List.of(good, bad)) {
            journal.deleteAll(journal.findByFileName(name));
            Files.writeString(answer.resolve(name), "AF");
        }
        // a badly named file, first by name, is turned back without holding up the others
        Files.writeString(answer.resolve("AAA_1.arj"), "AF");
        // the check that the interface runs before a start: it sets the profile state that start asks for
        mvc.perform(get("/foiv/status/v1/process/checkstate")).andExpect(status().isNoContent());
        // The finally block stops the processor even when start or the wait fails, so it does not
        // keep picking up files during other tests.
        try {
            mvc.perform(post(B + "/start").param("delay", "1")).andExpect(content().string("Обработчик запущен"));
            // Polls up to 120 times 500 ms, about a minute, until both files have rows and the
            // good one is SENT; on timeout the assertions below fail.
            for (int i = 0; i < 120 && (journal.findByFileName(bad).isEmpty() || journal.findByFileName(good).isEmpty()
                    || !ProcessStatus.SENT.getId().equals(journal.findByFileName(good).get(0).getStatusId())); i++) {
                Thread.sleep(500);
            }
        } finally {
            mvc.perform(post(B + "/stop")).andExpect(content().string("Обработчик остановлен"));
        }
        ProcessingJournal sent = journal.findByFileName(good).get(0);
        assertThat(sent.getStatusId()).isEqualTo(ProcessStatus.SENT.getId());
        // The envelope is looked up in route/out, the dir-ta-out folder, under the package name
        // the journal row records.
        File envelope = dir.resolve("route/out/" + sent.getTpkgName()).toFile();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(envelope.toPath()))) {
            // Its first entry must be the good file itself.
            assertThat(zip.getNextEntry().getName()).isEqualTo(good);
        }
        // The rejected row's description names the unknown branch.
        assertThat(journal.findByFileName(bad).get(0).getStatusDesc()).contains("9999");
        // The bad file leaves an .err file in wrong_answer, while the badly named one is moved
        // there under its own name.
        assertThat(dir.resolve("output/foiv-tz/wrong_answer/PSEI_9999_0000_20300505_001.err")).exists();
        assertThat(dir.resolve("output/foiv-tz/wrong_answer/AAA_1.arj")).exists();
        // its action in the shell's journal is ended as an error (state 1), message "Поток tz\nAAA_1.arj"
        assertThat(Files.readString(dir.resolve("shell.log"))).containsPattern("end: state 1 .*\\RAAA_1\\.arj");

        // A second stop, with nothing running, answers with the not-running text.
        mvc.perform(post(B + "/stop")).andExpect(content().string("Обработчик не запущен"));
    }

    @Test
    void packageSizeOfFilesWithoutJournalRowsIsZero() {
        // the size that a created package already holds, before the stream adds its first file
        assertThat(journal.getTotalFileSizeByFileName(INT_ID, List.of("PSEI_1234_0000_20300909_001.ARJ"))).isZero();
    }

    @Test
    void archiveCreateAndMove() throws Exception {
        // Destination folder for the archives the create calls make.
        Files.createDirectories(dir.resolve("af"));
        // the ordinal follows the journal's highest, which startSendsAndRejectsThenStop may have sent in an earlier run, and
        // skips a name that the folder holds
        String stem = "PSEI_1234_0000_20300606_";
        // Journal's highest ordinal is 004 and the folder already holds 005, so the next archive
        // must be 006; 006's row is deleted so an earlier run cannot raise the highest.
        row(stem + "004.ARJ", 1, ProcessStatus.SENT, "2030-06-06 10:00", null);
        journal.deleteAll(journal.findByFileName(stem + "006.ARJ"));
        Files.writeString(dir.resolve("af/" + stem + "005.ARJ"), "taken");
        // One small XML input, reused by every create call below.
        MockMultipartFile file = new MockMultipartFile("files", "PS_0000_1.xml", null, "<a/>".getBytes());
        // Template with stream and prefix placeholders; path points at the af folder, branch 1234
        // and filial 0.
        String params = "{\"itvId\":\"%s\",\"prefix\":\"%s\",\"path\":\"" + dir.resolve("af")
                + "\",\"repDate\":\"2030-06-06\",\"bankRegNum\":\"1234\",\"bankFilNum\":\"0\"}";

        // The format list must contain the group key checked here.
        mvc.perform(get(B + "/transfer/formats")).andExpect(jsonPath("$['ПС и ВБК']").exists());
        mvc.perform(multipart(B + "/archive/create").file(file).file(new MockMultipartFile("params", "",
                        null, String.format(params, "tz", "PSEI").getBytes(StandardCharsets.UTF_8))))
                .andExpect(jsonPath("$.status").value(true));
        assertThat(dir.resolve("af/" + stem + "006.ARJ")).exists();
        // Prefix XXXX is not allowed for stream tz, so creation is refused with that text.
        mvc.perform(multipart(B + "/archive/create").file(file).file(new MockMultipartFile("params", "",
                        null, String.format(params, "tz", "XXXX").getBytes(StandardCharsets.UTF_8))))
                .andExpect(jsonPath("$.text").value("Некорректный тип АФ XXXX для вида ИТВ tz"));
        // Unknown stream zz is refused before the prefix is checked.
        mvc.perform(multipart(B + "/archive/create").file(file).file(new MockMultipartFile("params", "",
                        null, String.format(params, "zz", "PSEI").getBytes(StandardCharsets.UTF_8))))
                .andExpect(jsonPath("$.text").value("Некорректный вид ИТВ zz"));
        // The itvId pair is cut out and the remaining placeholder set to PSEI, so the
        // missing-parameter text is returned.
        mvc.perform(multipart(B + "/archive/create").file(file).file(new MockMultipartFile("params", "",
                        null, params.replace("\"itvId\":\"%s\",", "").replace("%s", "PSEI").getBytes(StandardCharsets.UTF_8))))
                .andExpect(jsonPath("$.text").value("Отсутствует значение параметра \"Вид ИТВ\""));

        // DCEI archives are cut into 5 Mb volumes; sent, they go to the stream's transfer folder too
        byte[] big = new byte[6 * 1024 * 1024];
        // Seed 1 gives the same 6 MiB of random bytes every run; random data barely compresses, so
        // the archive exceeds 5 Mb and splits into .ARJ and .A01.
        new Random(1).nextBytes(big);
        // The send part asks the create call to also copy the volumes to the stream's answer
        // folder.
        mvc.perform(multipart(B + "/archive/create").file(new MockMultipartFile("files", "big.bin", null, big))
                        .file(new MockMultipartFile("params", "", null, String.format(params, "tz", "DCEI").getBytes(StandardCharsets.UTF_8)))
                        .file(new MockMultipartFile("send", "", null, "true".getBytes())))
                .andExpect(jsonPath("$.status").value(true));
        // Files.delete throws if a volume is absent, so this also checks that both were copied to
        // the answer folder.
        for (String volume : List.of("DCEI_1234_0000_20300606_001.ARJ", "DCEI_1234_0000_20300606_001.A01")) {
            assertThat(dir.resolve("af/" + volume)).exists();
            // taken out again, so that startSendsAndRejectsThenStop does not send them
            Files.delete(dir.resolve("output/foiv-tz/answer/" + volume));
        }

        // the made archive goes to the stream's transfer folder; a file of no stream is turned back
        mvc.perform(multipart(B + "/archive/move")
                        .file(new MockMultipartFile("files", stem + "006.ARJ", null,
                                Files.readAllBytes(dir.resolve("af/" + stem + "006.ARJ"))))
                        .file(new MockMultipartFile("files", "README.txt", null, "x".getBytes())))
                .andExpect(jsonPath("$.transferred").value(1))
                .andExpect(jsonPath("$.rejectedFiles[0].fileName").value("README.txt"));
        // Only the archive counts as transferred and lands in the answer folder; README.txt is
        // listed as rejected.
        assertThat(dir.resolve("output/foiv-tz/answer/" + stem + "006.ARJ")).exists();
    }

    @Test
    void confirmationValidateAndProtocol() throws Exception {
        Files.createDirectories(dir.resolve("pt"));
        // Protocol request template whose output folder is filled in per call.
        String json = "{\"ptType\":\"PB1\",\"ptPath\":\"%s\",\"fileName\":[\"APN10440000_123420300707_000001.xml\"],"
                + "\"checkCode\":\"01\",\"fio\":\"Иванов\"}";
        // Writes the protocol into pt and reports every requested file as created.
        mvc.perform(post(B + "/confirmation/create").contentType(MediaType.APPLICATION_JSON)
                        .content(String.format(json, dir.resolve("pt"))))
                .andExpect(jsonPath("$.isAllCreated").value(true));
        // A folder that does not exist answers 404.
        mvc.perform(post(B + "/confirmation/create").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(json, dir.resolve("nope")))).andExpect(status().isNotFound());
        // a branch id without its "/" part is turned back as a bad branch number
        mvc.perform(post(B + "/confirmation/create").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(json, dir.resolve("pt")).replace("{", "{\"strId\":\"1234\","))).andExpect(status().isBadRequest());
        mvc.perform(get(B + "/confirmation/codes")).andExpect(jsonPath("$.check_codes[0].code").value("01"));
        mvc.perform(get(B + "/executor/info")).andExpect(jsonPath("$.name").value("Иванов Иван Иванович"));

        // The created file's name is the ptType, an underscore, and the requested name without
        // .xml.
        String pb = "PB1_APN10440000_123420300707_000001";
        // The file just created validates as matching its scheme.
        mvc.perform(multipart(B + "/xml/validate").file(new MockMultipartFile("file", pb + ".xml", null,
                        Files.readAllBytes(dir.resolve("pt/" + pb + ".xml")))))
                .andExpect(jsonPath("$.status").value("Соответствует"));
        // a code the scheme refuses comes back as an error with the validator's text in the protocol
        String broken = new String(Files.readAllBytes(dir.resolve("pt/" + pb + ".xml")), "windows-1251")
                .replace("КодРезПроверки=\"01\"", "КодРезПроверки=\"1x\"");
        mvc.perform(multipart(B + "/xml/validate").file(new MockMultipartFile("file", "PB1_BROKEN.xml", null,
                        broken.getBytes("windows-1251"))))
                .andExpect(jsonPath("$.status").value("Ошибка"));
        // The protocol is found by guid equal to the uploaded name without .xml and quotes the
        // refused value.
        assertThat(mvc.perform(get(B + "/validation/protocol").param("guid", "PB1_BROKEN"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8))
                .contains("1x");
        // An unknown guid has no protocol and answers 404.
        mvc.perform(get(B + "/validation/protocol").param("guid", "NOSUCH")).andExpect(status().isNotFound());
        // A non-XML upload is refused with 400.
        mvc.perform(multipart(B + "/xml/validate").file(new MockMultipartFile("file", "a.txt", null, "x".getBytes())))
                .andExpect(status().isBadRequest());
    }
}
