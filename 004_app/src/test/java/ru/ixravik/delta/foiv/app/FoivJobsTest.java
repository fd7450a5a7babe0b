/*
 * Boots the whole Spring Boot application on a fixed free port, with AppInitializer as the context
 * initializer. Before that, setUp has recreated the database, filled a temp working folder and
 * launched the shell jar as a child process. Tests run in @Order sequence and share state: the
 * branch saved in multiProfile is what processManage, statusRoutes and openApi see, and the files
 * under dir serve the config and filesystem tests. Each test drives REST routes through MockMvc,
 * or a real STOMP client for the socket, and checks JSON, text or status codes.
 */
package ru.ixravik.delta.foiv.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.delta.foiv.app.config.AppInitializer;
import ru.ixravik.delta.foiv.common.repo.DeltaDbInfoRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingFoivRepository;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.repo.entity.DeltaDbInfo;
import ru.ixravik.delta.foiv.common.service.DataService;
import ru.ixravik.delta.foiv.common.service.SystemDbService;
import ru.ixravik.delta.foiv.common.utility.OsUtil;

/**
 * The plugin's jobs through the whole application as the shell starts it: PostgreSQL database
 * foiv_app_test (made afresh here, so no other test's branches are in it), the shell stand-in from
 * stubs/shell/target on a free port, a working folder (user.dir) in a temp directory holding
 * profile/. Each test also makes one mistake the code checks. deleteDataAndStop runs last: it clears the database
 * and stops the application, so only listeners that leave a closed context alone are used.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"spring.config.name=delta-foiv",
        "foiv.datasource.url=jdbc:postgresql://localhost:5432/foiv_app_test"})
@ContextConfiguration(initializers = AppInitializer.class)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@DirtiesContext
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
class FoivJobsTest {

    // The branch id as text and as number for the profile built in multiProfile; the PUT there
    // must return exactly these, and later tests query by them.
    static final String STR_ID = "0001/0000";
    static final int INT_ID = 100010000;
    // Set in setUp before the context starts and read by tests to build absolute paths.
    static Path dir;
    // The application's HTTP port, reused for the WebSocket URL.
    static int port;

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    @DynamicPropertySource
    static void setUp(DynamicPropertyRegistry registry) throws Exception {
        // Connects to the server's postgres maintenance database; drop with (force) ends any open
        // sessions on foiv_app_test, so a leftover connection cannot block the fresh database.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement st = c.createStatement()) {
            st.execute("drop database if exists foiv_app_test with (force)");
            st.execute("create database foiv_app_test");
        }
        dir = Files.createTempDirectory("foiv-app");
        // The profile folder must exist before the application starts; pingDbAndArj shows that a
        // missing one aborts start-up.
        Files.createDirectories(dir.resolve("profile"));
        Files.createDirectories(dir.resolve("data/sub"));
        Files.createDirectories(dir.resolve("out"));
        // data gets one file, one subfolder and a zip holding a.txt; the dirlist check later
        // expects a single entry, sub.
        Files.writeString(dir.resolve("data/a.txt"), "hello");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("data/test.zip")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write("hello".getBytes());
        }
        // The shell port is chosen first so that it can go into both the process arguments and
        // shell.url.
        int shellPort = freePort();
        Process shell = startShell(dir, shellPort);
        // also when the start-up checks end the JVM before any test ran
        Runtime.getRuntime().addShutdownHook(new Thread(shell::destroy));
        // DEFINED_PORT makes the server use server.port, so this value is both where it listens
        // and what webSocket connects to.
        port = freePort();
        registry.add("server.port", () -> port);
        // user.dir is registered as a property, which points the application's working folder at
        // the temp directory.
        registry.add("user.dir", dir::toString);
        registry.add("shell.url", () -> "http://localhost:" + shellPort);
    }

    /**
     * The shell stand-in from stubs/shell/target on the given port, logging to dir/shell.log,
     * once it answers /ping.
     */
    static Process startShell(Path dir, int shellPort) throws Exception {
        // Uses the java binary of the running JVM, so no java on PATH is needed; the jar path is
        // relative to the module's working directory.
        Process shell = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                "../stubs/shell/target/delta-shell-stub-1.0.0.jar", "--server.port=" + shellPort)
                .redirectOutput(dir.resolve("shell.log").toFile()).redirectErrorStream(true).start();
        HttpClient http = HttpClient.newHttpClient();
        // Tries up to 120 times at 500 ms, about a minute. Any HTTP answer, even an error status,
        // ends the wait, since HttpClient.send throws only on connection problems. If nothing
        // answers, the process is returned anyway.
        for (int i = 0; i < 120; i++) {
            try {
                http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + shellPort + "/ping")).build(),
                        HttpResponse.BodyHandlers.discarding());
                break;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }
        return shell;
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a port; the socket closes on return so the caller can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    @Order(1)
    void pingDbAndArj(@Autowired SystemDbService systemDb) throws Exception {
        // /ping/, with the trailing slash, answers resultCode 0 once the context is up.
        mvc.perform(get("/ping/")).andExpect(jsonPath("$.resultCode").value(0));
        assertThat(systemDb.getDbVersion()).matches("\\d+\\.\\d+");
        assertThat(OsUtil.isArjSet()).isTrue();
        // Start-up has created a tmp folder inside the working folder.
        assertThat(dir.resolve("tmp")).isDirectory();
        // mistake: a profile folder that does not exist stops the start
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("foiv.profile.dir", dir.resolve("absent").toString())));
        new AppInitializer().initialize(ctx);
        // The message includes the missing folder's path, which ends in absent.
        assertThat(ctx.getEnvironment().getProperty("delta.foiv.abort.msg")).contains("absent");
    }

    @Test
    @Order(2)
    void configRoutes() throws Exception {
        String b = "/foiv/config/v1";
        mvc.perform(get(b + "/user")).andExpect(jsonPath("$.name").value("ivanov")).andExpect(jsonPath("$.admin").value(true));
        mvc.perform(get(b + "/signkeys/certs").param("key", "tu-key")).andExpect(jsonPath("$[0]").value("tu-cert"));
        // archname is an absolute path, and the listing gives the entry names inside the archive.
        mvc.perform(get(b + "/7zip/list").param("archname", dir.resolve("data/test.zip").toString()))
                .andExpect(jsonPath("$[0]").value("a.txt"));
        // unpack writes the archive's a.txt to the given filename and answers with the entry name.
        mvc.perform(put(b + "/7zip/unpack").param("archname", dir.resolve("data/test.zip").toString())
                .param("filename", dir.resolve("out/a.txt").toString())).andExpect(content().string("a.txt"));
        assertThat(dir.resolve("out/a.txt")).hasContent("hello");
        // mistake: a target folder outside the working folder
        Path other = Files.createTempDirectory("foiv-other");
        // The same unpack with a target in another temp folder gets 400 and leaves no file there.
        mvc.perform(put(b + "/7zip/unpack").param("archname", dir.resolve("data/test.zip").toString())
                .param("filename", other.resolve("a.txt").toString())).andExpect(status().isBadRequest());
        assertThat(other.resolve("a.txt")).doesNotExist();
        // mistake: a topic that does not exist
        mvc.perform(put(b + "/notice/async").param("topic", "NOPE")).andExpect(status().isBadRequest())
                .andExpect(content().string("illegal topic"));
    }

    @Test
    @Order(3)
    void fileSystem() throws Exception {
        String b = "/foiv/filesystem/v1";
        // Only the subfolder is listed, although data also holds a.txt and test.zip.
        mvc.perform(get(b + "/dirlist").param("dir", dir.resolve("data").toString()))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].entryName").value("sub"));
        // For a path whose tail does not exist, the route answers with the nearest existing
        // folder; toRealPath resolves links in the expected value so it compares with a real path.
        mvc.perform(get(b + "/dir/existing").param("dirname", dir.resolve("data/x/y").toString()))
                .andExpect(content().string(dir.resolve("data").toRealPath().toString()));
        // mistake: a file that is not there
        mvc.perform(get(b + "/file/exists").param("filename", dir.resolve("data/missing.txt").toString())
                .param("isDir", "false").param("isFile", "true")).andExpect(status().isNoContent());
    }

    @Test
    @Order(4)
    void singleProfile() throws Exception {
        // The single-profile read still works and returns field descriptions with titles.
        mvc.perform(get("/foiv/profile/v1/params")).andExpect(jsonPath("$.bank.bik.title").value("БИК"));
        // mistake: the retired single-profile update
        mvc.perform(put("/foiv/profile/v1/params").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isInternalServerError())
                .andExpect(content().bytes("Запрос не должен использоваться".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @Order(5)
    void multiProfile(@Autowired ProcessingFoivRepository itvRepo) throws Exception {
        String b = "/foiv/profile/v2";
        ObjectMapper mapper = new ObjectMapper();
        // The empty profile template is a tree of fields; values are then placed into each field's
        // value node.
        ObjectNode p = (ObjectNode) mapper.readTree(mvc.perform(get(b + "/profile/empty")).andReturn().getResponse()
                .getContentAsString());
        Map<String, Object> values = Map.of("/bank/bik", "044525001", "/bank/regnom", 1, "/bank/depnom", 0,
                "/bank/inn", "7700000001", "/bank/fname", "Тест Банк", "/bankSys/signtu", "tu-key",
                "/bankSys/signfoiv", "ivanov-key", "/itvList/itv2z/used", true,
                "/itvList/itv2z/pathAfIn", dir.resolve("af/in").toString(),
                "/itvList/itv2z/pathAfOut", dir.resolve("af/out").toString());
        // p.at with a slash path is a JSON pointer lookup; a path absent from the template gives a
        // missing node, and the cast to ObjectNode would then fail.
        values.forEach((path, v) -> ((ObjectNode) p.at(path)).set("value", mapper.valueToTree(v)));
        // Saving returns the branch ids built from regnom 1 and depnom 0, which must equal STR_ID
        // and INT_ID.
        mvc.perform(put(b + "/profile").contentType(MediaType.APPLICATION_JSON).content(p.toString()))
                .andExpect(jsonPath("$.strId").value(STR_ID)).andExpect(jsonPath("$.intId").value(INT_ID));
        mvc.perform(get(b + "/bankids")).andExpect(jsonPath("$[0].bik").value("044525001"));
        mvc.perform(get(b + "/export")).andExpect(content().string(containsString("<bik>044525001</bik>")));
        // enableitvs switches on 2z for the branch; the repository check then finds exactly one
        // row for INT_ID.
        mvc.perform(put(b + "/bank/enableitvs").param("intid", Integer.toString(INT_ID)).param("itvlist", "2z"))
                .andExpect(jsonPath("$[0]").value("2z"));
        assertThat(itvRepo.findByIntId(INT_ID)).hasSize(1);
        // mistake: a branch that is not in the profile
        mvc.perform(delete(b + "/profile").param("strid", "0077/0000")).andExpect(status().isConflict());
    }

    @Test
    @Order(6)
    void processManage() throws Exception {
        String b = "/foiv/process/manage/v1";
        // resume with procinoutnum 1 and procoutnum 1 answers resume ok; process/run then asks for
        // 2 and reports cntInOut 2.
        mvc.perform(put(b + "/worker/resume").param("procinoutnum", "1").param("procinnum", "0").param("procoutnum", "1"))
                .andExpect(content().string("resume ok"));
        mvc.perform(put(b + "/process/run").param("procinoutnum", "2").param("procinnum", "0").param("procoutnum", "1"))
                .andExpect(jsonPath("$.cntInOut").value(2));
        // The handlers start asynchronously, so the test waits a second before processinfo shows
        // procRun 2 and procOutRun 1 as strings.
        Thread.sleep(1000);
        mvc.perform(get(b + "/processinfo")).andExpect(jsonPath("$.procRun").value("2"))
                .andExpect(jsonPath("$.procOutRun").value("1"));
        // mistake: neither a common handler nor one each way
        mvc.perform(put(b + "/process/run").param("procinoutnum", "0").param("procinnum", "1").param("procoutnum", "0"))
                .andExpect(status().isBadRequest());
        // mistake: a start while the stopped handlers still finish their wait
        mvc.perform(put(b + "/process/run").param("procinoutnum", "0").param("procinnum", "1").param("procoutnum", "1"));
        // suspend answers at once, and the resume sent straight after it is the request refused
        // with 500.
        mvc.perform(put(b + "/worker/suspend")).andExpect(content().string("suspend ok"));
        mvc.perform(put(b + "/worker/resume").param("procinoutnum", "0").param("procinnum", "1").param("procoutnum", "1"))
                .andExpect(status().isInternalServerError());
    }

    @Test
    @Order(7)
    void statusRoutes(@Autowired DeltaDbInfoRepository dbInfo) throws Exception {
        String b = "/foiv/status/v1";
        // checkstate answers with text that contains БИК, and canstart answers false at this
        // point.
        mvc.perform(get(b + "/process/checkstate")).andExpect(content().string(containsString("БИК")));
        mvc.perform(get(b + "/process/canstart")).andExpect(content().string("false"));
        // Edit mode is set to true, reset by the POST, and then reads false.
        mvc.perform(put(b + "/edit").param("edit", "true")).andExpect(content().string("true"));
        mvc.perform(post(b + "/edit/reset")).andExpect(status().isOk());
        mvc.perform(get(b + "/edit")).andExpect(content().string("false"));
        // A row saved directly through the repository is what dbinfo2 lists first.
        dbInfo.save(new DeltaDbInfo("delta-foiv", "1.0.0"));
        mvc.perform(get(b + "/dbinfo2")).andExpect(jsonPath("$[0].version").value("1.0.0"));
        // mistake: editing is refused while the processing runs
        mvc.perform(put(b + "/process").param("run", "true")).andExpect(content().string("true"));
        mvc.perform(put(b + "/edit").param("edit", "true")).andExpect(content().string("false"));
        mvc.perform(put(b + "/process").param("run", "false")).andExpect(content().string("false"));
    }

    @Test
    @Order(8)
    void openApi(@Autowired ProcessingJournalRepository journal) throws Exception {
        String b = "/delta/foiv";
        // The open API under /delta/foiv lists the branch from multiProfile with its enabled 2z,
        // so it depends on that test having run.
        mvc.perform(get(b + "/config/v1/profiles")).andExpect(jsonPath("$.profiles[0].id").value(STR_ID))
                .andExpect(jsonPath("$.profiles[0].used_itv[0]").value("2z"));
        Date now = new Date();
        // Two rows for INT_ID: direction 1 with status S and direction 2 with status E, which the
        // stats count as one output file and one input error.
        journal.save(new ProcessingJournal("ON_F8_1.xml", "XML", 10, now, "2z", 1, "S", now, "ok", null, INT_ID, null, null));
        journal.save(new ProcessingJournal("ON_F8_2.xml", "XML", 10, now, "2z", 2, "E", now, "Ошибка", null, INT_ID, null, null));
        mvc.perform(get(b + "/stat/v1/files")).andExpect(jsonPath("$.output.count").value(1))
                .andExpect(jsonPath("$.input.error_count").value(1));
        // mistakes: an unknown branch, an unknown interval
        mvc.perform(get(b + "/config/v1/profile").param("strid", "9999/0000")).andExpect(status().isNoContent());
        // An unknown interval is reported in the body with code 1, not as an HTTP error status.
        mvc.perform(get(b + "/stat/v1/files").param("interval", "week")).andExpect(jsonPath("$.code").value(1));
    }

    // Shares order 8 with openApi, so the two may run in either order; this test therefore deletes
    // its own row in finally and leaves the journal as it found it.
    @Test
    @Order(8)
    void aJournalRowWithoutBranchIsNoExtraData(@Autowired DataService dataService) {
        // The row is inserted by plain SQL with the branch column left out, so it stays null.
        jdbc.update("insert into delta_foiv.processing_journal (file_name, file_type, file_len, file_date, itv_id,"
                + " direction_id, status_id, status_date) values (?, 'XML', 10, now(), '2z', 1, 'S', now())", "OLD_1.xml");
        try {
            // The ids are wrapped in a HashSet so the argument is mutable, since Set.of alone is
            // not.
            assertThat(dataService.getExtraDataIds(new HashSet<>(Set.of(INT_ID)))).isEmpty();
        } finally {
            jdbc.update("delete from delta_foiv.processing_journal where file_name = ?", "OLD_1.xml");
        }
    }

    @Test
    @Order(9)
    void webSocket() throws Exception {
        // A SockJS client over plain WebSocket transport, with string conversion so that payloads
        // arrive as text.
        WebSocketStompClient client = new WebSocketStompClient(
                new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new StringMessageConverter());
        // get waits up to 10 seconds for the STOMP session on the application's port.
        StompSession session = client.connect("ws://localhost:" + port + "/foiv-socket", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        session.subscribe("/foiv-message", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add((String) payload);
            }
        });
        // Gives the subscription time to register before the first send, so the echo is not
        // missed.
        Thread.sleep(500);
        session.send("/foiv/send/message", "привет");
        assertThat(next(received, "привет")).isEqualTo("привет");
        // The REST message route publishes to the same destination as JSON carrying the given
        // topic.
        mvc.perform(put("/foiv/config/v1/message").param("msg", "from rest").param("topic", "TEST"))
                .andExpect(content().string("ok"));
        assertThat(next(received, "from rest")).contains("\"topic\":\"TEST\"");
        // mistake: a destination no handler serves is not passed on
        session.send("/foiv/send/nowhere", "lost");
        // A fixed wait is used, because a message that should never come cannot be polled for.
        Thread.sleep(1000);
        assertThat(received).doesNotContain("lost");
        session.disconnect();
    }

    /** The next message holding text; the program's own notices share the topic. */
    static String next(BlockingQueue<String> received, String text) throws InterruptedException {
        // Each poll waits up to 10 seconds, and messages without the text are skipped; null means
        // 10 seconds passed with nothing new.
        for (String m = received.poll(10, TimeUnit.SECONDS); m != null; m = received.poll(10, TimeUnit.SECONDS)) {
            if (m.contains(text)) {
                return m;
            }
        }
        return null;
    }

    @Test
    @Order(10)
    void deleteDataAndStop(@Autowired ConfigurableApplicationContext ctx) throws Exception {
        String b = "/delta-foiv";
        // The count query confirms that the delta_foiv schema is gone.
        mvc.perform(delete(b + "/delete-database-data")).andExpect(jsonPath("$.resultCode").value(0));
        assertThat(jdbc.queryForObject("select count(*) from information_schema.schemata where schema_name = ?",
                Integer.class, "delta_foiv")).isZero();
        // mistake: nothing is left to delete
        mvc.perform(delete(b + "/delete-database-data")).andExpect(jsonPath("$.resultCode").value(1));
        // stop answers 200, and the context closes after that, so the loop polls isActive for up
        // to a minute.
        mvc.perform(get(b + "/stop")).andExpect(status().isOk());
        for (int i = 0; i < 120 && ctx.isActive(); i++) {
            Thread.sleep(500);
        }
        assertThat(ctx.isActive()).isFalse();
    }
}
