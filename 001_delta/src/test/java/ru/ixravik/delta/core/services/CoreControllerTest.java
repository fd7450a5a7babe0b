/*
 * Drives the /core HTTP endpoints through MockMvc against a real psd database. Form KA1 is seeded
 * with an application record, a data row, a post-type link and rule groups for control, print and
 * XML. The @BeforeEach method first deletes every KA1 row it inserts and then writes them again,
 * so tests start from the same tables whatever earlier runs left. The rule helper adds formulas to
 * a group, and tests add their own print, XML or faulty groups the same way. The two request
 * builders supply the client header and form parameters, so each test only sets the
 * endpoint-specific parts. Endpoints covered include calc, control, print, makexml, the debug
 * session, the chunked saver, storage reads, metadata checks, and the error texts each endpoint
 * returns.
 */
package ru.ixravik.delta.core.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.core.data.TransFormType;
import ru.ixravik.delta.core.data.UNEdifact;

/**
 * The engine /core on a form KA1 whose metadata (application, rule groups) and data rows are
 * written here into the psd tables the engine reads.
 */
class CoreControllerTest extends KoJobTestBase {

    /**
     * Header carrying the client id. The endpoints refuse a request without it, as errorPaths
     * shows.
     */
    private static final String CLIENT = "X-cbr-delta-client-id";
    /**
     * Response header that reports success or error. Error responses come back with this header
     * set to error, so tests check it rather than the HTTP status.
     */
    private static final String STATUS = "X-cbr-delta-status";

    @Autowired
    MockMvc mvc;
    @Autowired
    ConfigService configService;
    @Autowired
    MainLogicServiceImpl mainLogicService;
    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psd;
    @Value("${app.datasource.psd.url}")
    String psdUrl;
    @Value("${app.datasource.nsi.url}")
    String nsiUrl;

    /**
     * Deletes come before inserts so repeated runs do not add duplicate rows. The 'KA1%' pattern
     * also removes groups that tests add later, such as KA1PRN, KA1XML and KA1BAD.
     */
    @BeforeEach
    void form() {
        psd.update("delete from ldv_fin_appl where code='KA1'");
        psd.update("delete from ldv_logctrl_data where ccode like 'KA1%'");
        psd.update("delete from ldv_fin_datal where code='KA1'");
        psd.update("delete from elo_frm_status where frmname='KA1'");
        psd.update("delete from elo_spr_post_sub where code='KA1'");
        psd.update("delete from ldv_fin_string where code='posttype' and strcode='PKA1'");
        // The application's add_info names KA1CTRL as the control group and KA1PRN as the print
        // group.
        psd.update("insert into ldv_fin_appl(code,name,b_date,add_info) values ('KA1','Форма KA1','2020-01-01',?)",
                "~Control=KA1CTRL~;~Excel=KA1PRN~;");
        // A single data row holds c1=10 and c2=5; the rules and the print and XML outputs all read
        // these values.
        psd.update("insert into ldv_fin_datal(bik,date_,code,strcode,key_r,val) values (44525000,'2024-01-01','KA1','1','$empty$','~c1=10~;~c2=5~;')");
        psd.update("insert into elo_spr_post_sub(posttype,code) values ('PKA1','KA1')");
        // The post type PKA1, linked to KA1 by the row above, names KA1XML as its Make group.
        psd.update("insert into ldv_fin_string(code,strcode,name,aorder,b_date,refr,arrcode,add_info) values ('posttype','PKA1','PKA1',1,'2020-01-01',0,'PKA1','~Make=KA1XML,2~;')");
        // A rule with calculate=1 computes a value: c3 is set to 10 + 5 = 15, which /core/calc
        // returns.
        rule("KA1CTRL", "001", "c3 = c1 + c2", "Unis('KA1','1','c3')=Unis('KA1','1','c1')+Unis('KA1','1','c2')", 1);
        // A rule with calculate=0 only checks. Here 10 < 5 is false, so each control run finds
        // exactly one error.
        rule("KA1CTRL", "002", "!c1 < c2", "Unis('KA1','1','c1')<Unis('KA1','1','c2')", 0);
    }

    /**
     * Every rule is written active (deactivate=0) with a start date before the form date, so it
     * applies to 2024-01-01.
     */
    private void rule(String ccode, String scode, String sdesc, String form, int calculate) {
        psd.update("insert into ldv_logctrl_data(ccode,scode,sdesc,form,b_date,add_info,deactivate,calculate) values (?,?,?,?,'2020-01-01','',0,?)",
                ccode, scode, sdesc, form, calculate);
    }

    /**
     * Adds the client id and the code, date and bik parameters that form endpoints require. The
     * bik is sent with its leading zero.
     */
    private static MockHttpServletRequestBuilder form(MockHttpServletRequestBuilder request) {
        return request.header(CLIENT, "tab1").param("code", "KA1").param("date", "2024-01-01")
                .param("bik", "044525000").param("menupath", "test");
    }

    /**
     * Builds a storage read of the given type for the single KA1 row key $empty$.
     */
    private static MockHttpServletRequestBuilder storage(String type) {
        return get("/core/storage/" + type).param("code", "KA1").param("date", "2024-01-01").param("bik", "044525000")
                .param("key_r", "$empty$").param("elocode", "KA1");
    }

    @Test
    void configNamesTheDatabasesAndFormsFolderInUse() throws Exception {
        // The config page must show the same database URLs the test context injected, so the
        // engine reads the same tables the test writes.
        mvc.perform(get("/core/config"))
                .andExpect(content().string(containsString("psd.database: '" + psdUrl + "'<br>nsi.database: '" + nsiUrl + "'")))
                .andExpect(content().string(containsString("formslist: '" + configService.getPathFormslist() + "'")));
    }

    @Test
    void rulesCalculateControlPrintAndMakeXml(@TempDir Path dir) throws Exception {
        // The JSON result is keyed by form, row key, row code and column, and holds c3 = 15 from
        // rule 001.
        mvc.perform(form(get("/core/calc"))).andExpect(jsonPath("$.KA1.$empty$.1.c3").value("15"));

        // a second control replaces the protocol of the first
        for (int run = 0; run < 2; run++) {
            // async=false makes the call return the counts directly instead of a process id.
            // Running twice and still getting 1 error shows that the protocol is replaced rather
            // than added to.
            mvc.perform(form(get("/core/control")).param("async", "false"))
                    .andExpect(jsonPath("$.count_errors").value(1))
                    .andExpect(jsonPath("$.count_messages").value(1));
        }
        // the status is kept under the bik read as a decimal number
        assertThat(psd.queryForList("select bik from elo_frm_status where frmname='KA1'", Integer.class))
                .containsExactly(44525000);
        // The stored protocol is read back without the client header and still reports the one
        // error.
        mvc.perform(get("/core/control-protocol").param("code", "KA1").param("date", "2024-01-01").param("bik", "044525000"))
                .andExpect(jsonPath("$.count_errors").value(1));

        // The print template has to sit in the configured forms folder because ExOpen in the rule
        // opens it by bare file name.
        Path template = Files.createDirectories(Paths.get(configService.getPathFormslist())).resolve("ka1print.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(template)) {
            workbook.createSheet("KA1").createRow(0).createCell(0).setCellValue("c1");
            workbook.write(out);
        }
        // This print rule opens the template, writes c1 into cell B1 and closes the workbook;
        // KA1PRN is the group the application's Excel entry names.
        rule("KA1PRN", "001", "print", "Unis('$','$','prn')=ExOpen('ka1print.xlsx')\\ExSetCells('B1',Unis('KA1','1','c1'))\\ExClose()", 1);
        try {
            byte[] xlsx = mvc.perform(form(get("/core/print"))).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsByteArray();
            // Row 0 and cell index 1 correspond to B1, which must hold c1's value "10".
            try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
                assertThat(workbook.getSheetAt(0).getRow(0).getCell(1).getStringCellValue()).isEqualTo("10");
            }
        } finally {
            // The template is deleted even if the assertions fail, so the shared forms folder is
            // left as it was.
            Files.delete(template);
        }

        // The XML is written under the JUnit temp directory, which the framework removes after the
        // test.
        String xml = dir.resolve("ka1.xml").toString();
        rule("KA1XML", "001", "xml", "Unis('$','$','xml')=XMLOpen('Form1','bik',GetVar('[$bik$,044525000,c]'))"
                + "\\XMLMakeEl('C1','$NodeRoot$','$empty$',Unis('KA1','1','c1'))\\XMLClose('" + xml + "')", 2);
        // write_control_protocol=false keeps this request from producing a control protocol. The
        // XML returned must carry the root attribute and the C1 element holding c1.
        mvc.perform(form(get("/core/makexml")).param("write_control_protocol", "false"))
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_XML))
                .andExpect(content().string(containsString("<Form1 bik=\"044525000\">")))
                .andExpect(content().string(containsString("<C1>10</C1>")));
    }

    @Test
    void makeXmlWritesProtocolWhenSchemaElementLeavesOutMinOccurs(@TempDir Path dir) throws Exception {
        // minOccurs is left out, so it is 1 and the protocol is required
        Path xsd = Files.createDirectories(Paths.get(configService.getPathFormslist(), "xsd")).resolve("cbr_t_v1.xsd");
        // A minimal schema with one element whose minOccurs attribute is absent.
        Files.writeString(xsd, "<schema><element name=\"ПротоколКонтроля\"/></schema>");
        // The root's namespace matches the schema file name placed in the xsd folder.
        rule("KA1XML", "001", "xml", "Unis('$','$','xml')=XMLOpen('Form1','xmlns','urn:cbr-ru:t:v1')"
                + "\\XMLClose('" + dir.resolve("ka1.xml") + "')", 2);
        try {
            mvc.perform(form(get("/core/makexml")).param("write_control_protocol", "false"))
                    .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_XML))
                    .andExpect(content().string(containsString("<Form1 xmlns=\"urn:cbr-ru:t:v1\"")));
        } finally {
            // The schema is removed afterwards so it does not affect other tests' XML output.
            Files.delete(xsd);
        }
    }

    @Test
    void controlProtocolOfAFormNeverControlledIsAnError() throws Exception {
        // Only 2024-01-01 is ever controlled in these tests, so the 2023-01-01 protocol never
        // exists.
        mvc.perform(get("/core/control-protocol").param("code", "KA1").param("date", "2023-01-01").param("bik", "044525000"))
                .andExpect(header().string(STATUS, "error")).andExpect(content().string("Контроль ещё не проводился"));
    }

    @Test
    void debugStopsAtEachFunctionAndTakesChangedVariables() throws Exception {
        // The field is set on the target behind any Spring proxy, because the service's own code
        // reads the field on that object. It is reset to 0 in finally so other tests keep the
        // default.
        Object service = AopTestUtils.getTargetObject(mainLogicService);
        ReflectionTestUtils.setField(service, "evaluateEnabled", 1);
        try {
            // A plain evaluate returns the value at once: c1 = 10, times 3, gives 30.
            mvc.perform(form(post("/core/evaluate")).contentType(MediaType.TEXT_PLAIN).content("Unis('KA1','1','c1')*3"))
                    .andExpect(content().string("30"));
            // With debug=true the response holds only a session id, and the formula runs step by
            // step in a separate process.
            String id = JsonPath.read(mvc.perform(form(post("/core/evaluate")).param("debug", "true")
                    .contentType(MediaType.TEXT_PLAIN).content("SetVar('x',2)\\Unis('KA1','1','c1')+GetVar('x')"))
                    .andReturn().getResponse().getContentAsString(), "$.Id");
            // the session is registered by the process thread, a moment after the id is returned
            String vars = "";
            // Polls up to 50 times, sleeping 100 ms in the update clause, so it waits about five
            // seconds for the session to answer with JSON.
            for (int i = 0; i < 50 && !vars.startsWith("{"); i++, Thread.sleep(100)) {
                vars = mvc.perform(post("/core/debug/{id}/var", id).content("[\"x\"]")).andReturn().getResponse().getContentAsString();
            }
            // Before any step, x has no value yet and reads as an empty string.
            assertThat(vars).isEqualTo("{\"x\":\"\"}");
            // After the first go, SetVar has run, so x is 2 and that step's result is "0".
            mvc.perform(get("/core/debug/{id}/go", id)).andExpect(jsonPath("$.result").value("0"))
                    .andExpect(jsonPath("$.var.x").value("2"));
            // Changing x while paused must reach the next steps of the formula.
            mvc.perform(put("/core/debug/{id}/var", id).content("{\"x\":\"100\"}")).andExpect(header().string(STATUS, "success"));
            String step = "";
            // Steps until the response reports position -1, with at most 5 tries so a session that
            // never finishes cannot hang the test.
            for (int i = 0; i < 5 && !step.contains("\"pos\":-1"); i++) {
                step = mvc.perform(get("/core/debug/{id}/go", id)).andReturn().getResponse().getContentAsString();
            }
            // The final sum uses the changed variable: c1 = 10 plus x = 100 gives 110.
            assertThat(JsonPath.<String>read(step, "$.result")).isEqualTo("110");
        } finally {
            ReflectionTestUtils.setField(service, "evaluateEnabled", 0);
        }
    }

    @Test
    void saverWritesRowsThatStorageReads() throws Exception {
        // The session header names the form and lists KA1 with key $empty$ under full changes, so
        // the key's rows are replaced rather than added to.
        String json = "{\"bik\":\"044525000\",\"date\":\"2024-01-01\",\"groupcode\":\"KA1\",\"elocode\":\"KA1\","
                + "\"index\":[[\"KA1\",\"$empty$\"]],\"changes\":{\"full\":{\"KA1\":\"$empty$\"}}}";
        // Opening a session returns an id that the chunk, commit and cancel calls then use.
        String id = JsonPath.read(mvc.perform(post("/core/saver").content(json)).andReturn().getResponse().getContentAsString(), "$.id");
        // Each line has a leading field, a row code and a value. The second value has a newline
        // inside its ~...~ pair and still counts as one row.
        mvc.perform(post("/core/saver/{id}", id).content("0 2 ~c1=7~;\n0 3 ~c1=a\nb~;")).andExpect(header().string(STATUS, "success"));
        // PUT commits the session. The status row for the form is then expected to hold 1,
        // labelled RED.
        mvc.perform(put("/core/saver/{id}", id)).andExpect(header().string(STATUS, "success"));
        assertThat(psd.queryForObject("select frmstatus from elo_frm_status where frmname='KA1' and bik=44525000", Integer.class))
                .as("RED").isEqualTo(1);

        // Storage returns the rows without the leading field, and the newline inside the second
        // value is kept.
        mvc.perform(storage("data")).andExpect(content().bytes("2 ~c1=7~;\n3 ~c1=a\nb~;\n".getBytes(StandardCharsets.UTF_8)));
        // Row 1 from setup is gone because the full change replaced it, leaving the two saved
        // rows.
        mvc.perform(storage("count")).andExpect(content().string("2"));
        mvc.perform(get("/core/storage/appl/KA1")).andExpect(jsonPath("$[0].name").value("Форма KA1"));

        // a chunk out of format rolls the whole session back
        id = JsonPath.read(mvc.perform(post("/core/saver").content(json)).andReturn().getResponse().getContentAsString(), "$.id");
        // The malformed chunk is not rejected when sent; the error appears only when the session
        // is committed.
        mvc.perform(post("/core/saver/{id}", id).content("bad line"));
        mvc.perform(put("/core/saver/{id}", id)).andExpect(content().string(containsString("Неизвестный формат")));
        id = JsonPath.read(mvc.perform(post("/core/saver").content(json)).andReturn().getResponse().getContentAsString(), "$.id");
        // DELETE cancels the session, after which its id is unknown to a commit.
        mvc.perform(delete("/core/saver/{id}", id)).andExpect(header().string(STATUS, "success"));
        mvc.perform(put("/core/saver/{id}", id)).andExpect(content().string("Процесс " + id + " не найден"));
        // Still 2 rows: neither the failed session nor the cancelled one wrote anything.
        assertThat(psd.queryForObject("select count(*) from ldv_fin_datal where code='KA1'", Integer.class)).isEqualTo(2);
        // A header with only bik and elocode lacks the other required fields and is refused at
        // open.
        mvc.perform(post("/core/saver").content("{\"bik\":\"044525000\",\"elocode\":\"KA1\"}"))
                .andExpect(content().string(containsString("Отсутствуют обязательные поля")));
    }

    @Test
    void transformReadsInterchangeWithHeader(@TempDir Path dir) throws Exception {
        // The interchange starts with a UNB header before the UNH message; each segment ends with
        // an apostrophe and CRLF.
        Path edifact = Files.writeString(dir.resolve("ka1.edi"), "UNB+UNOC:3+SENDER+RECEIVER+240101:1200+1'\r\n"
                + "UNH+1+GESMES'\r\nDTM+273:20240101:102'\r\nDSI+044525000:1481:1'\r\n"
                + "ARR+KA1:c1:1:~v=10~;'\r\nUNT+5+1'\r\n");
        // The parsed result is keyed by form, column and row code, and holds the value pairs
        // parsed from the ARR segment.
        assertThat(UNEdifact.parse("044525000", "2024-01-01", edifact.toString()).get("KA1").get("c1").get("1"))
                .containsEntry("v", "10");
    }

    @Test
    void transformTakesPsdWithEmptyFirstField(@TempDir Path dir) throws Exception {
        // A tab-separated line whose first field is empty must still be recognised by content as
        // the PSD type.
        Path psd = Files.writeString(dir.resolve("ka1.psd"), "\tKA1\t1\tc1\t10\t\t\r\n");
        assertThat(TransFormType.typeOf(psd.toFile())).isEqualTo(TransFormType.PSD);
    }

    @Test
    void metadataCheckListsBadFormulas() throws Exception {
        // A formula with no problems gives an empty body with success.
        mvc.perform(post("/core/metadata/check").contentType(MediaType.TEXT_PLAIN).content("IIF(1>0,2,3)"))
                .andExpect(header().string(STATUS, "success")).andExpect(content().string(""));
        // Problems are grouped by message, and each group lists the offending names.
        mvc.perform(post("/core/metadata/check").contentType(MediaType.TEXT_PLAIN).content("Foo(1)"))
                .andExpect(jsonPath("$['Неподдерживаемая функция'][0]").value("Foo"));
        // This faulty group is stored in the table, so the GET check over all stored formulas must
        // report it. The setup's 'KA1%' delete removes it before the next test.
        rule("KA1BAD", "001", "bad", "Foo(1)+", 1);
        mvc.perform(get("/core/metadata/check"))
                .andExpect(jsonPath("$[?(@.ccode=='KA1BAD')].errors[0].list.form['Неподдерживаемая функция'][0]").value("Foo"));
        // The function listing must include an IIF entry whose FIX value is 3.
        mvc.perform(get("/core/metadata/functions")).andExpect(jsonPath("$[?(@.IIF)].IIF.FIX").value(3));
    }

    @Test
    void errorPaths() throws Exception {
        // The client header is checked first, before the parameters.
        mvc.perform(get("/core/calc").param("code", "KA1").param("date", "2024-01-01").param("bik", "044525000"))
                .andExpect(header().string(STATUS, "error")).andExpect(content().string("Отсутствует идентификатор клиента"));
        // A bik of a single space counts as undefined.
        mvc.perform(get("/core/calc").header(CLIENT, "tab1").param("code", "KA1").param("date", "2024-01-01").param("bik", " "))
                .andExpect(content().string("Неопределены обязательные параметры (code, date, bik)"));
        // Form KA1NONE has no application record naming a print group, so there is no print
        // function to run.
        mvc.perform(form(get("/core/print")).param("code", "KA1NONE"))
                .andExpect(header().string(STATUS, "error")).andExpect(content().string(containsString("не предусмотрено внешней функции печати")));
        // An unsupported destination for the XML is reported as an error.
        mvc.perform(form(get("/core/makexml")).param("where", "ftp")).andExpect(header().string(STATUS, "error"));
        mvc.perform(storage("xyz")).andExpect(content().string("Неизвестный тип: xyz"));
        mvc.perform(get("/core/result/none")).andExpect(content().string("Асинхронный процесс не найден"));
        mvc.perform(get("/core/file/none")).andExpect(content().string("Файл не найден"));
        mvc.perform(get("/core/debug/none/go")).andExpect(content().string("Process not found, id is incorrect"));
    }
}
