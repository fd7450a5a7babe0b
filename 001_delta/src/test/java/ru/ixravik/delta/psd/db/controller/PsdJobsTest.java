/*
 * Runs the PSD form, data, lock, load, help, user and diagnostic endpoints end to end through
 * MockMvc. The psd JdbcTemplate seeds rows and checks what the endpoints wrote. Before each test,
 * seed calls clean and then inserts form metadata: OKUD codes, two KBF versions, columns,
 * dictionary strings and a posttype link. It also copies the form templates into the configured
 * forms folder. After each test, clean deletes every row with a KB code or the test BIK and
 * removes those files. Tests that change the plugin parameters call setBanks and put the returned
 * JSON back in a finally block.
 */
package ru.ixravik.delta.psd.db.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;

/**
 * The jobs of 012_db through the application context, one test each. The forms folder holds the menu
 * and input templates of test/resources/forms: the group KBG (section KBG) with its form KBF (section
 * KBF, attributes $attrib$2 KBF, dictionary KBACC), read through the xsl stylesheets. These codes,
 * the organisations 990000101 (type 20) and 990000102 (type 138) and the posttype KB901 belong to
 * these tests only.
 */
class PsdJobsTest extends KoJobTestBase {

    /**
     * Organisation code of every seeded data row; setBanks also registers BIK + 1, while clean
     * deletes data and bank rows only for BIK itself.
     */
    static final int BIK = 990000101;
    static final String PSD = "/psd/service";
    static final String REST = "/psd/service/rest/v1";
    /**
     * Template files copied from the test resources by seed and deleted by clean: the menu plus
     * one input template each for KBF and KBG.
     */
    static final String[] FORMS = {"menu.delta", "kbf$01012020.elo", "kbg$01012020.elo"};

    @Autowired
    MockMvc mvc;
    /**
     * Selects the JdbcTemplate of the PSD database; every seed, cleanup and direct assertion goes
     * through it.
     */
    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psd;
    /**
     * Supplies the forms, temp, log, data-load and upload folders that the tests write to and
     * check.
     */
    @Autowired
    ConfigService config;

    @BeforeEach
    void seed() throws IOException {
        // Runs clean first so rows left by an interrupted earlier run do not clash with the
        // inserts below.
        clean();
        psd.update("insert into elo_okud(kod_pril, okud, name_) values ('KBF', '0409901', 'Тестовая форма'), ('KBG', '0409900', 'Тестовая группа')");
        // KBF gets two versions: dates in 2020–2023 resolve to ред. 1, and dates from 2024 resolve
        // to ред. 2. No input template is copied for ред. 2, so the 2024 template request answers
        // 404. The KBG row's add_info names KBG as its control.
        psd.update("insert into ldv_fin_appl(code, name, reglament, b_date, atype, add_info) values ('KBF', 'ред. 1', 1, '2020-01-01', 1, null),"
                + " ('KBF', 'ред. 2', 1, '2024-01-01', 1, null), ('KBG', 'Группа', 1, '2020-01-01', 1, '~Control=KBG~;'),"
                + " ('$attrib$2', 'Реквизиты', 1, '2020-01-01', 1, null)");
        psd.update("insert into ldv_fin_column(code, colcode, name, aorder, b_date, atype, alignment, autoheight) values"
                + " ('KBF', 'acc', 'Счет', 1, '2020-01-01', 'S', 0, 0), ('KBF', 'sum', 'Сумма', 2, '2020-01-01', 'N', 2, 0),"
                + " ('KBG', 'total', 'Итого', 1, '2020-01-01', 'N', 2, 0), ('$attrib$2', 'exec', 'Исполнитель', 1, '2020-01-01', 'S', 0, 0)");
        // Dictionary KBACC holds two accounts and a third row named $empty$, which the finstring
        // endpoint leaves out; the posttype row ties OKUD 0409901 to posttype KB901.
        psd.update("insert into ldv_fin_string(code, strcode, name, aorder, b_date, arrcode) values ('KBACC', '10201', 'Касса', 1, '2020-01-01', null),"
                + " ('KBACC', '10202', 'Касса в пути', 2, '2020-01-01', null), ('KBACC', '99999', '$empty$', 3, '2020-01-01', null),"
                + " ('posttype', '0409901', 'Форма 0409901', 1, '2020-01-01', 'KB901')");
        psd.update("insert into elo_spr_post_sub(posttype, code) values ('KB901', 'KBF')");
        // Creates the forms folder if it does not exist yet, then copies each template over any
        // earlier copy.
        Path forms = Files.createDirectories(Path.of(config.getPathFormslist()));
        for (String name : FORMS) {
            // getResourceAsStream returns null for a missing resource and Files.copy then throws,
            // so every FORMS name must exist under /forms in the test resources.
            try (InputStream in = getClass().getResourceAsStream("/forms/" + name)) {
                Files.copy(in, forms.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @AfterEach
    void clean() throws IOException {
        // Each entry is a table plus the column holding a code, completed with like 'KB%'.
        // ldv_fin_string is matched by code for KBACC and by arrcode for the posttype row, whose
        // own code is posttype.
        for (String table : new String[] {"elo_okud where kod_pril", "ldv_fin_appl where code", "ldv_fin_column where code",
                "ldv_fin_string where code", "ldv_fin_string where arrcode", "elo_spr_post_sub where posttype", "ldv_logctrl_data where ccode",
                "elo_frm_status where frmname", "form_locks where form_code", "load_journal where form_code"}) {
            psd.update("delete from " + table + " like 'KB%'");
        }
        // $attrib$2 does not start with KB, so its seeded version and column rows are deleted by
        // code and date instead.
        psd.update("delete from ldv_fin_appl where code = '$attrib$2' and b_date = '2020-01-01'");
        psd.update("delete from ldv_fin_column where code = '$attrib$2' and b_date = '2020-01-01'");
        // Data, action and bank rows are keyed by the organisation code, not by a form code.
        psd.update("delete from ldv_fin_datal where bik = ?", BIK);
        psd.update("delete from elo_fin_datal where bik = ?", BIK);
        psd.update("delete from elo_bnk where bik = ?", BIK);
        // Only the copied templates are removed here; the help, verification and log files are
        // removed by their own test.
        for (String name : FORMS) {
            Files.deleteIfExists(Path.of(config.getPathFormslist(), name));
        }
    }

    /**
     * Inserts one data row for BIK; val holds ~column=value~; pairs, and the database casts the
     * date string to a date.
     */
    private void datal(String date, String code, String strcode, String keyr, String val) {
        psd.update("insert into ldv_fin_datal(bik, date_, code, strcode, key_r, val) values (?, cast(? as date), ?, ?, ?, ?)", BIK, date, code, strcode, keyr, val);
    }

    /** Banks of elo_bnk; the profile's banks of the type the menu gives the form ("summ"), "undefined" without the menu. */
    @Test
    void bankList() throws Exception {
        // A bank row written straight into elo_bnk with bnk_pzn 20; the list must return it by its
        // bik, and clean deletes it.
        psd.update("insert into elo_bnk(bik, regnom, fname, bnk_pzn) values (?, '9901', 'КБ Тест', 20)", BIK);
        mvc.perform(get("/elobnk")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].fname", contains("КБ Тест")));
        // A code the menu does not define yields an empty list rather than an error.
        mvc.perform(get(REST + "/bnk/search").param("code", "undefined")).andExpect(content().string("[]"));
        // After this call the profile holds BIK with type 20 and BIK + 1 with type 138, and the
        // search filters them by the type the menu gives each form.
        String params = setBanks();
        try {
            // contains requires exactly one match: KBF's menu type selects only BIK + 1, KBG's
            // only BIK.
            mvc.perform(get(REST + "/bnk/search").param("code", "KBF")).andExpect(jsonPath("$[*].bik", contains(BIK + 1)));
            mvc.perform(get(REST + "/bnk/search").param("code", "KBG")).andExpect(jsonPath("$[*].bik", contains(BIK)));
            // With the menu present, a code it gives no organisation type answers 400 rather than
            // the 404 of a missing menu file.
            mvc.perform(get(REST + "/bnk/search").param("code", "KBX"))
                    .andExpect(status().isBadRequest()).andExpect(content().string(containsString("не определен тип отчитывающейся организации")));
        } finally {
            // Puts back the parameters saved by setBanks even when an expectation fails.
            mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(params));
        }
    }

    /**
     * A form's data exported as a DELTA file and imported back, its format described as text,
     * DOCX and a zip of DOCX; the PSD export saved at another date by the engine's transform.
     */
    @Test
    void csvExportImportAndFormat() throws Exception {
        // Row 1 has no key (key_r $empty$), row 3 sits under key 007 with a comma inside the
        // account value, and the third row holds the attributes of KBF.
        datal("2023-01-01", "KBF", "1", "$empty$", "~acc=10201~;~sum=100.50~;");
        datal("2023-01-01", "KBF", "3", "007", "~acc=a,b~;~sum=5~;");
        datal("2023-01-01", "$attrib$2", "$attrib$", "KBF", "~exec=Петров~;");
        // The export is read as bytes; ISO-8859-1 maps each byte to one char, so the ASCII markers
        // match whatever encoding the Cyrillic values use.
        byte[] file = mvc.perform(get(PSD + "/data/export/csv").param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // Each key_r becomes its own BEGIN_FORM block, and values follow the row code in column
        // order, comma separated. The account a,b is therefore quoted, and the header date is
        // written dd-MM-yyyy.
        assertThat(new String(file, StandardCharsets.ISO_8859_1)).startsWith("BEGIN_REPORT\tKBF\t01-01-2023\t")
                .contains("BEGIN_FORM\tKBF\t$empty$", "1,10201,100.50", "BEGIN_FORM\tKBF\t007", "3,\"a,b\",5", "BEGIN_FORM\t$attrib$2\tKBF", "exec,");

        // Empties the data so the import count and the read-back come only from the imported file.
        psd.update("delete from ldv_fin_datal where bik = ?", BIK);
        MockMultipartFile delta = new MockMultipartFile("data", "kbf.delta", null, file);
        // save=true writes the rows; 3 counts the two KBF rows plus the attributes row.
        mvc.perform(multipart(PSD + "/data/import/csv").file(delta).param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK).param("save", "true"))
                .andExpect(jsonPath("$.rowCount").value(3));
        // Row 3 under key 007 reads back with its account unquoted.
        mvc.perform(get(PSD + "/data/findatal").param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK).param("key_r", "007"))
                .andExpect(jsonPath("$.3.acc").value("a,b"));
        // Although 2023-02-01 is passed, the endpoint answers with the date from the file's
        // header, 2023-01-01.
        mvc.perform(multipart(PSD + "/data/csv/repdate").file(delta).param("code", "KBF").param("date", "2023-02-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.text").value("2023-01-01"));

        // The text description names each column code in parentheses, such as (sum).
        mvc.perform(get(PSD + "/format/desc").param("code", "KBF").param("date", "2023-01-01"))
                .andExpect(content().string(containsString("(sum)")));
        // A DOCX is a zip archive, so its bytes start with the PK signature.
        mvc.perform(get(PSD + "/format/desc/doc").param("code", "KBF").param("date", "2023-01-01"))
                .andExpect(content().string(org.hamcrest.Matchers.startsWith("PK")));
        // The zip endpoint takes a JSON list of code and bik pairs; the single entry is named
        // OKUD_code_ddMMyyyy.docx.
        byte[] zip = mvc.perform(post(PSD + "/format/desc/zip").param("date", "2023-01-01").content("[{\"code\":\"KBF\",\"bik\":" + BIK + "}]"))
                .andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertThat(in.getNextEntry().getName()).isEqualTo("0409901_KBF_01012023.docx");
        }

        // psd=true exports in the PSD format, which the engine's transform then loads at another
        // date.
        byte[] psdFile = mvc.perform(get(PSD + "/data/export/csv").param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK).param("psd", "true"))
                .andReturn().getResponse().getContentAsByteArray();
        // The rows land under the date parameter 2023-05-01, not the file's date, as the read-back
        // below shows.
        mvc.perform(multipart("/core/transform").file(new MockMultipartFile("data", "kbf.txt", null, psdFile)).header("X-cbr-delta-client-id", "kb")
                        .param("code", "KBF").param("date", "2023-05-01").param("bik", "" + BIK).param("save", "true"))
                .andExpect(jsonPath("$.rowCount").value(3));
        mvc.perform(get(PSD + "/data/findatal").param("code", "KBF").param("date", "2023-05-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.1.sum").value("100.50")).andExpect(jsonPath("$.3.acc").value("a,b"));
    }

    /**
     * The template of a form and of its group, save, copy and delete of its data; table data,
     * control list, dictionaries, status update and data sections of a form.
     */
    @Test
    void formData() throws Exception {
        // For 2023 (ред. 1), the template joins KBACC as a per-column lookup and as a list, and
        // puts the attributes data under KBF. Its title is not among the seeded rows, so it comes
        // from the copied template.
        mvc.perform(get(PSD + "/forms/template").param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.reference.simple.acc.content.10202").value("Касса в пути"))
                .andExpect(jsonPath("$.reference.complex[0].data[0].name").value("Касса"))
                .andExpect(jsonPath("$.data['$attrib$2'].KBF").isMap()).andExpect(jsonPath("$.info.title").value("Баланс"));
        // Saves two KBF rows under no key and one attributes row: 3 rows in all.
        mvc.perform(post(PSD + "/data/save").contentType(MediaType.APPLICATION_JSON).content("{\"headers\":{\"bik\":\"" + BIK
                        + "\",\"reportDate\":\"2023-01-01\",\"code\":\"KBF\"},\"body\":{\"KBF\":{\"$empty$\":{\"1\":{\"acc\":\"10201\",\"sum\":\"100.50\"},"
                        + "\"2\":{\"acc\":\"10202\",\"sum\":\"7\"}}},\"$attrib$2\":{\"KBF\":{\"$attrib$\":{\"exec\":\"Петров\"}}}}}"))
                .andExpect(jsonPath("$.rowCount").value(3));
        // Saving KBF leaves a status row for its group KBG only, not for KBF itself.
        assertThat(psd.queryForList("select frmname from elo_frm_status where bik = ?", String.class, BIK)).containsExactly("KBG");
        // The group's template in nometa mode carries the member form's saved rows under KBF.
        mvc.perform(get(PSD + "/forms/template").param("code", "KBG").param("date", "2023-01-01").param("bik", "" + BIK).param("mode", "nometa").param("version", "2"))
                .andExpect(jsonPath("$.data.KBF['$empty$'].2.sum").value("7"));
        // Copies the date's rows to 2023-02-01, the attributes row included, as the next read
        // shows.
        mvc.perform(post(PSD + "/data/copy").param("code", "KBF").param("date", "2023-01-01").param("bik", "" + BIK).param("date2", "2023-02-01"))
                .andExpect(status().isOk());
        mvc.perform(get(PSD + "/data/findatal").param("code", "$attrib$2").param("date", "2023-02-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$['$attrib$'].exec").value("Петров"));
        // Deleting KBF at the copied date removes 3 rows, so the attributes row goes with the
        // form.
        mvc.perform(delete(PSD + "/form/delete").param("code", "KBF").param("date", "2023-02-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.rowCount").value(3));
        // rewrite=true with an empty key_r stores row 5 at 2023-03-01; the dump below shows
        // 2023-01-01 untouched by the copy and delete.
        mvc.perform(post(PSD + "/form/save").param("code", "KBF").param("date", "2023-03-01").param("bik", "" + BIK).param("key_r", "").param("rewrite", "true")
                .content("{\"KBF\":{\"$empty$\":{\"5\":{\"acc\":\"10201\",\"sum\":\"55\"}}}}")).andExpect(status().isOk());
        // Concatenating date_, code and strcode lets each row compare as one string; the date
        // renders with its time part.
        assertThat(psd.queryForList("select date_ || code || strcode from ldv_fin_datal where bik = ?", String.class, BIK))
                .containsExactlyInAnyOrder("2023-01-01 00:00:00$attrib$2$attrib$", "2023-01-01 00:00:00KBF1", "2023-01-01 00:00:00KBF2", "2023-03-01 00:00:00KBF5");
        // rewrite=false adds row 6 beside row 5 instead of replacing the date's data, as the next
        // query checks.
        mvc.perform(post(PSD + "/form/save").param("code", "KBF").param("date", "2023-03-01").param("bik", "" + BIK).param("key_r", "").param("rewrite", "false")
                .content("{\"KBF\":{\"$empty$\":{\"6\":{\"acc\":\"10202\",\"sum\":\"66\"}}}}")).andExpect(status().isOk());
        assertThat(psd.queryForList("select strcode from ldv_fin_datal where bik = ? and date_ = '2023-03-01'", String.class, BIK)).containsExactlyInAnyOrder("5", "6");
        // Without any key_r parameter the save still answers 200.
        mvc.perform(post(PSD + "/form/save").param("code", "KBF").param("date", "2023-03-01").param("bik", "" + BIK).param("rewrite", "false")
                .content("{\"KBF\":{\"$empty$\":{\"7\":{\"acc\":\"10202\",\"sum\":\"77\"}}}}")).andExpect(status().isOk());
        // Before the first version date 2020-01-01 there is no metadata, so the answer is 404.
        mvc.perform(get(PSD + "/forms/template").param("code", "KBF").param("date", "2019-06-01").param("bik", "" + BIK))
                .andExpect(status().isNotFound()).andExpect(content().string(containsString("Не найдены метаданные")));
        // At 2024 ред. 2 applies, and no input template was copied for it, which gives a different
        // 404 message.
        mvc.perform(get(PSD + "/forms/template").param("code", "KBF").param("date", "2024-06-01").param("bik", "" + BIK))
                .andExpect(status().isNotFound()).andExpect(content().string(containsString("Не найден шаблон ввода формы")));

        // Rows are inserted in reverse strcode order, yet size=1 returns row 1, so the limit takes
        // the first strcode, not the first insert.
        datal("2024-01-01", "KBF", "2", "$empty$", "~acc=10202~;~sum=7~");
        datal("2024-01-01", "KBF", "1", "$empty$", "~acc=10201~;~sum=100.50~");
        // A control rule for KBF, active from 2020 with calculate 0, which the logctrl query below
        // must return.
        psd.update("insert into ldv_logctrl_data(ccode, scode, sdesc, form, b_date, deactivate, calculate) values ('KBF', 'c1', 'Итог', '{sum}>0', '2020-01-01', 0, 0)");
        // Status row with poststatus 5; after the update below the stored poststatus is 0 even
        // though 5 is sent.
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2024-01-01', 1, ?, 5)", BIK);

        mvc.perform(get(PSD + "/data/findatal").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK).param("size", "1"))
                .andExpect(jsonPath("$.1.sum").value("100.50")).andExpect(jsonPath("$.2").doesNotExist());
        // Without a bik the read still answers 200.
        mvc.perform(get(PSD + "/data/findatal").param("code", "KBF").param("date", "2024-01-01")).andExpect(status().isOk());
        mvc.perform(get(PSD + "/data/logctrl").param("ccode", "KBF").param("calculate", "0").param("date", "2024-01-01"))
                .andExpect(jsonPath("$[0].scode").value("c1"));
        // Only the two account strings come back; the row named $empty$ is left out.
        mvc.perform(get(PSD + "/data/finstring").param("code", "KBACC").param("date", "2024-01-01"))
                .andExpect(jsonPath("$[*].strcode", contains("10201", "10202")));
        mvc.perform(put(PSD + "/form/status").content("{\"frmname\":\"KBF\",\"tdate\":\"2024-01-01\",\"frmstatus\":3,\"bik\":" + BIK + ",\"poststatus\":5}"))
                .andExpect(status().isOk());
        assertThat(psd.queryForMap("select frmstatus, poststatus from elo_frm_status where frmname = 'KBF'"))
                .containsEntry("frmstatus", 3).containsEntry("poststatus", 0);

        // A section file named code_guid_number.json in the temp folder is served once and then
        // deleted.
        Files.createDirectories(Path.of(config.getPathTemp()));
        Files.writeString(Path.of(config.getPathTemp(), "KBF_g1_2.json"), "{\"KBF\":{}}");
        mvc.perform(get(PSD + "/forms/section").param("code", "KBF").param("guid", "g1").param("number", "2"))
                .andExpect(content().string("{\"KBF\":{}}"));
        assertThat(Path.of(config.getPathTemp(), "KBF_g1_2.json")).doesNotExist();

        // two key_r of one code, each in two sections of one row
        for (String keyr : new String[] {"$empty$", "007"}) {
            datal("2023-04-01", "KBF", "1", keyr, "~acc=10201~;");
            datal("2023-04-01", "KBF", "2", keyr, "~acc=" + keyr + "~;");
        }
        // split=1 divides the data into sections: info.sections gives 3 for KBF, and info.guid
        // names the set for the section requests.
        String guid = new ObjectMapper().readTree(mvc.perform(get(PSD + "/forms/template").param("code", "KBF").param("date", "2023-04-01").param("bik", "" + BIK)
                        .param("mode", "nometa").param("split", "1")).andExpect(jsonPath("$.info.sections.KBF").value(3))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).get("info").get("guid").asText();
        String sections = "";
        // Fetches sections 2 and 3 and joins their text for the check below.
        for (int number = 2; number <= 3; number++) {
            sections += mvc.perform(get(PSD + "/forms/section").param("code", "KBF").param("guid", guid).param("number", "" + number))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        }
        // Row 2's acc was set to its own key_r, so finding both values shows that the rows of both
        // keys reach the sections.
        assertThat(sections).contains("\"acc\":\"$empty$\"", "\"acc\":\"007\"");
        // and the group of that form, whose own section needs two as well
        datal("2023-04-01", "KBG", "1", "$empty$", "~total=1~;");
        datal("2023-04-01", "KBG", "2", "$empty$", "~total=2~;");
        // For the group, KBF again needs 3 sections and KBG's own two rows need 2.
        mvc.perform(get(PSD + "/forms/template").param("code", "KBG").param("date", "2023-04-01").param("bik", "" + BIK).param("mode", "nometa").param("split", "1"))
                .andExpect(jsonPath("$.info.sections.KBF").value(3)).andExpect(jsonPath("$.info.sections.KBG").value(2));
    }

    /** The user actions of a form, its statuses over a period, with the data check of its group; segments of Key_R. */
    @Test
    void actionsStatusesAndCheckout() throws Exception {
        // An action row: strcode holds the action time, colcode the action type shown by its
        // display name, and val the user name.
        psd.update("insert into elo_fin_datal(bik, date_, code, strcode, colcode, key_r, val) values (?, '2024-01-01', 'KBF', '2024-01-10 10:00:00', 'FORM_SAVE', '$empty$', '~USER=petrov~')", BIK);
        // KBF statuses are 1 on 2023-12-01 and 2 on 2024-01-01; KBG statuses are 1 on 2023-11-01
        // and 2 on 2023-12-01.
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2023-12-01', 1, ?, 0), ('KBF', '2024-01-01', 2, ?, 0),"
                + " ('KBG', '2023-11-01', 1, ?, 0), ('KBG', '2023-12-01', 2, ?, 0)", BIK, BIK, BIK, BIK);
        datal("2023-12-01", "KBF", "1", "$empty$", "~acc=10201~;");

        mvc.perform(get(PSD + "/form/actions").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[0].action_name").value("Сохранение формы")).andExpect(jsonPath("$[0].user_name").value("petrov"));
        // startDate 2024-01-01 keeps only the status 2 row.
        mvc.perform(get(PSD + "/form/KBF/statuses").param("startDate", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[0].items[*].frmstatus", contains(2)));
        // Without filters both KBF statuses come back, in the order 1, 2.
        mvc.perform(get(PSD + "/form/KBF/statuses")).andExpect(jsonPath("$[0].items[*].frmstatus", contains(1, 2)));
        // checkout=true adds a check result per KBG period, false then true; only 2023-12-01 has
        // KBF data.
        mvc.perform(get(PSD + "/form/KBG/statuses").param("bik", "" + BIK).param("checkout", "true"))
                .andExpect(jsonPath("$[0].items[*].result", contains(false, true)));
        // Checking KBF at 2023-12-01 against group KBG answers true together with the group's
        // status 2 at that date.
        mvc.perform(get(PSD + "/data/checkout").param("code", "KBF").param("date", "2023-12-01").param("bik", "" + BIK).param("groupcode", "KBG"))
                .andExpect(jsonPath("$.result").value(true)).andExpect(jsonPath("$.status").value(2));
        // Parsing Key_R KBACC with Key_R_Add lists the two accounts, then $empty$ and 000.
        // hasValue, a string, is true only for $empty$, the key the KBF row at that date uses.
        mvc.perform(post(PSD + "/keyr/parse").param("code", "KBF").param("date", "2023-12-01").param("bik", "" + BIK)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"Key_R\":\"KBACC\",\"Key_R_Add\":true}"))
                .andExpect(jsonPath("$[*].code", contains("10201", "10202", "$empty$", "000")))
                .andExpect(jsonPath("$[*].hasValue", contains("false", "false", "true", "false")));

        // A status row with a null poststatus must still be returned.
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2024-02-01', 3, ?, null)", BIK);
        mvc.perform(get(PSD + "/form/KBF/statuses").param("startDate", "2024-02-01").param("bik", "" + BIK))
                .andExpect(status().isOk()).andExpect(jsonPath("$[0].items[*].frmstatus", contains(3)));
    }

    /** Help file, the newest control description and the log of one process. */
    @Test
    void helpControlAndLogFiles() throws Exception {
        Path forms = Path.of(config.getPathFormslist());
        Path log = Path.of(config.getPathLog());
        // The finally block removes the help and verification folders and the log file even when
        // an expectation fails.
        try {
            Files.createDirectories(forms.resolve("help"));
            Files.createDirectories(forms.resolve("verification"));
            Files.createDirectories(log);
            Files.writeString(forms.resolve("help/kbf.doc"), "help");
            // Two control descriptions for OKUD 0409901; the control endpoint must serve the one
            // with the later date in its name.
            Files.writeString(forms.resolve("verification/контроль_0409901_2024-01-01.docx"), "old");
            Files.writeString(forms.resolve("verification/контроль_0409901_2024-06-01.docx"), "new");
            // Log lines carry the current minute so they fall inside the day range passed below.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            // Two lines name process kb42, one in the started message and one through processId;
            // the third line is unrelated and must not reach the process log.
            Files.writeString(log.resolve("delta-ko.log"), now + ":01.000  INFO 1 --- [exec-7] AsyncProcess : /control.started ИД: kb42\n"
                    + now + ":02.000  INFO 1 --- [async-3] MainLogic : /INFO control processId=kb42 for kb42\n"
                    + now + ":03.000  INFO 1 --- [exec-9] Other : unrelated\n");

            // The named .doc help file is served with the Word content type.
            mvc.perform(get(REST + "/help/file").param("code", "KBF").param("date", "2024-01-01").param("hlp_frm", "kbf.doc"))
                    .andExpect(content().string("help")).andExpect(header().string("Content-Type", "application/msword"));
            // Without hlp_frm the same help file is found for the form's code.
            mvc.perform(get(REST + "/help/file").param("code", "KBF").param("date", "2023-01-01")).andExpect(content().string("help"));
            mvc.perform(get(REST + "/control/file").param("code", "KBF")).andExpect(content().string("new"));
            // The first ten characters of now are the yyyy-MM-dd day.
            String day = now.substring(0, 10);
            // Returns a zip in which the process log is named after delta-ko.log with the process
            // id inserted before .log.
            byte[] zip = mvc.perform(get(REST + "/log/files").param("processId", "kb42").param("code", "KBF").param("date", "2024-01-01")
                    .param("bik", "" + BIK).param("bdate", day + " 00:00:00").param("edate", day + " 23:59:59"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
            String processLog = null;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                // Scans every entry; if the process entry is missing, processLog stays null and
                // the assertion fails.
                for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    if (entry.getName().equals("delta-ko.kb42.log")) {
                        processLog = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            assertThat(processLog).contains("started ИД: kb42", "processId=kb42").doesNotContain("unrelated");
        } finally {
            FileSystemUtils.deleteRecursively(forms.resolve("help"));
            FileSystemUtils.deleteRecursively(forms.resolve("verification"));
            Files.deleteIfExists(log.resolve("delta-ko.log"));
        }
    }

    /** Lock, check, list (shown as "OKUD (code)"), unlock by the listed code, unlock all of a user. */
    @Test
    void formLocks() throws Exception {
        // The lock message names the user the request runs as.
        mvc.perform(post(PSD + "/form/addlock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(content().string(containsString("заблокирована пользователем ivanov")));
        // A second lock at another date with key_r 001, so the list below holds two entries.
        mvc.perform(post(PSD + "/form/addlock").param("code", "KBF").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"));
        mvc.perform(get(PSD + "/form/checklock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.lock").value(true)).andExpect(jsonPath("$.userName").value("ivanov"));
        // Locks are listed per user with the form shown as OKUD (code), and the lock taken without
        // key_r lists it as an empty string.
        mvc.perform(get(PSD + "/form/locks").param("userName", "ivanov")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].formCode", contains("0409901 (KBF)", "0409901 (KBF)")))
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].keyR", containsInAnyOrder("", "001")));
        // Unlocking accepts the code in the form the list shows it, OKUD (code).
        mvc.perform(delete(PSD + "/form/deletelock").param("code", "0409901 (KBF)").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"))
                .andExpect(content().string(containsString("разблокирована")));
        // The same lock is no longer found, so the first unlock removed it.
        mvc.perform(delete(PSD + "/form/deletelock").param("code", "KBF").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"))
                .andExpect(content().string(containsString("не найдена")));
        // Removes all of the user's locks, including the 2024-01-01 lock checked next.
        mvc.perform(delete(PSD + "/form/deletelocks").param("userName", "ivanov"));
        mvc.perform(get(PSD + "/form/checklock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.lock").value(false));
    }

    /**
     * The load journal, period codes of file names, the stop file and the loaded reports;
     * files of a group identified by their names, loaded, controlled, and the format described.
     */
    @Test
    void streamLoadJournal() throws Exception {
        // Two journal rows, one loaded and one failed under key 001, which statusType reports as
        // SUCCESS and ERROR.
        psd.update("insert into load_journal(form_code, bik, rep_date, keyr, status, message, load_date) values"
                + " ('KBF', ?, '2024-01-01', '$empty$', 'Загружен', 'ok', '2024-01-02 10:00:00'), ('KBF', ?, '2024-04-01', '001', 'Ошибка', 'bad', '2024-04-02 10:00:00')", BIK, BIK);
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2024-01-01', 3, ?, 0)", BIK);

        mvc.perform(get(REST + "/data/loadjournal")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].statusType", containsInAnyOrder("SUCCESS", "ERROR")));
        // Filtered by the first row's form, date and bik: formCode shows the OKUD, and the $empty$
        // key is left out.
        mvc.perform(get(REST + "/data/loadjournal").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[*].formCode", contains("0409901"))).andExpect(jsonPath("$[0].keyR").doesNotExist());
        // Period codes of file names resolve to the day after the period: 002Q2024 gives
        // 2024-07-01, 00032024 gives 2024-04-01, and 00002024 gives the next year's start,
        // 2025-01-01.
        mvc.perform(get(REST + "/date/parse").param("date", "002Q2024")).andExpect(content().string(containsString("2024-07-01")));
        mvc.perform(get(REST + "/date/parse").param("date", "00032024")).andExpect(content().string(containsString("2024-04-01")));
        mvc.perform(get(REST + "/date/parse").param("date", "00002024")).andExpect(content().string(containsString("2025-01-01")));
        // The loaded reports list the status-3 KBF row under the name expected here.
        mvc.perform(get(REST + "/reports/loaded")).andExpect(jsonPath("$[?(@.bik == " + BIK + ")].statusName", contains("Предупреждения")));
        // The stop file sits in the input folder of the data-load path, which also receives the
        // report files below.
        Path stop = Path.of(config.getPathDataLoad(), "input", "process.stop");
        try {
            // The stop request creates process.stop and answers with text containing File.
            mvc.perform(post(REST + "/data/process/stop")).andExpect(content().string(containsString("File")));
            assertThat(stop).exists();
            mvc.perform(get(REST + "/data/process/status")).andExpect(jsonPath("$.status").value(0));
            Files.delete(stop);
            // The control operation writes the same stop file.
            mvc.perform(post(REST + "/data/process/stop").param("operation", "control")).andExpect(content().string(containsString("File")));
            assertThat(stop).exists();
        } finally {
            Files.deleteIfExists(stop);
        }

        // two reports of the group: one named by the OKUD of its form, one by the form's code and with a value of the wrong type
        psd.update("delete from load_journal where form_code like 'KB%'");
        // OKUD 0409901 at 2023-06-01 converts to the group code KBG, not to KBF.
        mvc.perform(get(REST + "/okud/convert").param("okud", "0409901").param("repdate", "2023-06-01")).andExpect(content().string("KBG"));
        Path input = stop.getParent();
        // One DELTA report of group KBG holding its own row and a KBF row; %s is the KBF sum,
        // 100.50 in the first file and the non-number x in the second.
        String report = "BEGIN_REPORT\tKBG\t01-06-2023\t01-06-2023 10:00:00\t" + BIK + "\tКБ\tUTF-8\nBEGIN_FORM\tKBG\t$empty$\n1,107.50\n"
                + "END_FORM\tKBG\t$empty$\nBEGIN_FORM\tKBF\t$empty$\n1,10201,%s\nEND_FORM\tKBF\t$empty$\nEND_REPORT\n";
        // The name follows OKUD_BIK_ddMMyyyy; this file is journaled at 2023-06-01.
        Files.writeString(input.resolve("0409901_" + BIK + "_01062023.delta"), String.format(report, "100.50"));
        // Named with the group's OKUD, a later date and a KBF suffix; its journal entry lands at
        // 2023-07-01 although its header says 01-06-2023, so the name's date is used.
        Files.writeString(input.resolve("0409900_" + BIK + "_01072023_KBF.delta"), String.format(report, "x"));
        String params = setBanks();
        try {
            // The load request does not return until a stop file arrives, so it runs on its own
            // thread through a FutureTask whose result is the response text.
            FutureTask<String> load = new FutureTask<>(() -> mvc.perform(post(REST + "/data/load")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
            new Thread(load).start();
            // once the files are taken the load waits for more, until a stop file comes
            for (int i = 0; i < 100 && !load.isDone(); i++) {
                Thread.sleep(200);
                if (input.toFile().list((dir, name) -> name.endsWith(".delta")).length == 0) {
                    Files.deleteIfExists(stop);
                    mvc.perform(post(REST + "/data/process/stop"));
                }
            }
            // Both files count as loaded, the second one with type errors.
            assertThat(load.get(1, TimeUnit.SECONDS)).isEqualTo("Загружено файлов: 2");
            // Removes the stop file so the control step below is not halted by it.
            Files.deleteIfExists(stop);
            mvc.perform(get(REST + "/data/loadjournal").param("code", "KBG").param("date", "2023-06-01").param("bik", "" + BIK))
                    .andExpect(jsonPath("$[0].statusType").value("SUCCESS")).andExpect(jsonPath("$[0].formCode").value("0409900"));
            mvc.perform(get(REST + "/data/loadjournal").param("code", "KBG").param("date", "2023-07-01").param("bik", "" + BIK))
                    .andExpect(jsonPath("$[0].message", containsString("c ошибками контроля типов")));
            // A file with type errors leaves a JSON of the same base name in the mistake folder.
            assertThat(Path.of(config.getPathDataLoad(), "mistake", "0409900_" + BIK + "_01072023_KBF.json")).exists();
            mvc.perform(get(PSD + "/data/findatal").param("code", "KBF").param("date", "2023-06-01").param("bik", "" + BIK))
                    .andExpect(jsonPath("$.1.sum").value("100.50"));

            // A control rule for KBG, passed as a parameter; both loaded KBG reports carry total
            // 107.50 in row 1.
            psd.update("insert into ldv_logctrl_data(ccode, scode, sdesc, form, b_date, deactivate, calculate) values ('KBG', 'c1', 'Итог', ?, '2020-01-01', 0, 0)",
                    "Unis('KBG','1','total')>0");
            // The journal's ctrl_status is polled afterwards, because the response only announces
            // the count.
            mvc.perform(post(REST + "/data/control")).andExpect(content().string(containsString("Проконтролировано данных: ")));
            List<String> controlled = new ArrayList<>();
            // Polls up to 50 times at 200 ms until both KBG journal rows show a successful
            // control.
            for (int i = 0; i < 50 && controlled.size() < 2; i++) {
                Thread.sleep(200);
                controlled = psd.queryForList("select ctrl_status from load_journal where form_code = 'KBG' and ctrl_status = 'Успешно'", String.class);
            }
            assertThat(controlled).hasSize(2);
            // Upload writes each description to the docs subfolder of the upload path as
            // OKUD_code_ddMMyyyy.docx.
            mvc.perform(post(REST + "/data/upload").param("format", "DOCX").content("[{\"code\":\"KBG\",\"bik\":" + BIK + ",\"date\":\"2023-06-01\"}]"))
                    .andExpect(content().string("Выгружено описаний: 1"));
            assertThat(Path.of(config.getPathDataUpload(), "docs", "0409900_KBG_01062023.docx")).exists();
        } finally {
            psd.update("delete from ldv_fin_datal where bik = ?", BIK);
            mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(params));
        }
    }

    /**
     * Sets the profile's banks to BIK, a credit organisation (type 20), and BIK + 1, an NKO (type
     * 138); returns the parameters before, which the caller puts back.
     */
    private String setBanks() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // The unchanged JSON text is kept and returned so the caller can put it back.
        String original = mvc.perform(get("/params/plugin")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        ObjectNode params = (ObjectNode) json.readTree(original);
        // Creates every folder listed under pathPars that has a value before the parameters are
        // saved back.
        for (JsonNode path : params.get("pathPars")) {
            if (path.has("value")) {
                Files.createDirectories(Path.of(path.get("value").asText()));
            }
        }
        // The first bank of the empty-bank template is the model that each new bank is copied
        // from.
        JsonNode empty = json.readTree(mvc.perform(get("/params/empty-bank")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).get("value").get(0);
        // removeAll empties the bank list in place and returns the same node, so banks added below
        // go into params.
        ArrayNode banks = ((ArrayNode) params.get("banks").get("value")).removeAll();
        for (int type : new int[] {20, 138}) {
            ObjectNode bank = empty.deepCopy();
            // bik grows with the list: 990000101 for type 20, then 990000102 for type 138.
            int bik = BIK + banks.size();
            bank.with("fname").put("value", "КБ " + bik);
            bank.with("bik").put("value", bik);
            // realBik ends with the last digit of bik: 1 for the first bank and 2 for the second.
            bank.with("realBik").put("value", "04452590" + bik % 10);
            bank.with("regnom").put("value", String.valueOf(bik));
            bank.with("inn").put("value", "");
            bank.with("okato").put("value", "45");
            bank.with("tu").put("value", "45");
            bank.with("okpo").put("value", "12345678");
            bank.with("bnkPzn").put("value", type);
            banks.add(bank);
        }
        // The save answers true when the parameters are accepted.
        mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(params.toString())).andExpect(content().string("true"));
        return original;
    }

    /** A user takes forms from a role and organisations from a group; export then import keeps both. */
    @Test
    void usersRolesGroups() throws Exception {
        // Clears leftovers of an earlier run; deleting names that do not exist is not checked.
        deleteUsers();
        try {
            mvc.perform(post(REST + "/user").param("name", "kb_user")).andExpect(status().isOk());
            mvc.perform(post(REST + "/role").content("{\"name\":\"kb_role\",\"description\":\"Роль\"}")).andExpect(status().isOk());
            mvc.perform(post(REST + "/group").content("{\"name\":\"kb_group\",\"description\":\"Группа\"}")).andExpect(status().isOk());
            // The role is updated through the user endpoint with type role and gets form KBF with
            // access, view and send.
            mvc.perform(put(REST + "/user").content("{\"name\":\"kb_role\",\"type\":\"role\",\"forms\":[{\"key\":\"KBF\",\"access\":1,\"view\":1,\"send\":1}],\"roles\":[]}"));
            // The user gets forms only through the role.
            mvc.perform(put(REST + "/user").content("{\"name\":\"kb_user\",\"type\":\"user\",\"forms\":[],\"roles\":[{\"name\":\"kb_role\"}]}"));
            // The group gets organisation BIK, and the next call makes the user a member of the
            // group.
            mvc.perform(put(REST + "/user/orgs").content("{\"name\":\"kb_group\",\"type\":\"group\",\"orgs\":[" + BIK + "],\"groups\":[]}"));
            mvc.perform(put(REST + "/user/orgs").content("{\"name\":\"kb_user\",\"type\":\"user\",\"orgs\":[],\"groups\":[{\"name\":\"kb_group\"}]}"));
            // a report of the group's organisation reaches the group's member when the group's organisations are saved
            String reports = startShell() + "/report-reestr-api/report";
            // Registers a KBF report for BIK and keeps its id for the read-back.
            Long report = new RestTemplate().postForObject(reports, Map.of("formCode", "KBF", "bic", "" + BIK, "dateReport", "2024-01-01"), Long.class);
            // Saving the group's organisations again must add the group's members to the existing
            // report, so kb_user appears in usersAccess.
            mvc.perform(put(REST + "/user/orgs").content("{\"name\":\"kb_group\",\"type\":\"group\",\"orgs\":[" + BIK + "],\"groups\":[]}"));
            assertThat(new RestTemplate().getForObject(reports + "?reportId=" + report, String.class)).contains("\"usersAccess\":[\"kb_user\"]");
            // Exported before deleting, so the import below must recreate the user, the role and
            // the group with their links.
            byte[] exported = mvc.perform(get(REST + "/users/export")).andReturn().getResponse().getContentAsByteArray();

            deleteUsers();
            mvc.perform(multipart(REST + "/users/import").file(new MockMultipartFile("file", "users.json", MediaType.APPLICATION_JSON_VALUE, exported)))
                    .andExpect(status().isOk());
            mvc.perform(get(REST + "/users/orgs").param("name", "kb_user")).andExpect(jsonPath("$[0].groups[*].name", contains("kb_group")));
            mvc.perform(get(REST + "/users/forms").param("name", "kb_user")).andExpect(jsonPath("$[0].forms[*].key", contains("KBF")));
            // Access to BIK comes through the group; bik 1 belongs to no group of the user.
            mvc.perform(get(REST + "/user/access").param("bik", "" + BIK).param("username", "kb_user")).andExpect(content().string("true"));
            mvc.perform(get(REST + "/user/access").param("bik", "1").param("username", "kb_user")).andExpect(content().string("false"));
            // The per-form rights list kb_user with send 1, taken from the role.
            mvc.perform(get(REST + "/users/rigths").param("code", "KBF"))
                    .andExpect(jsonPath("$[0].formAccess[?(@.userName == 'kb_user')].send", hasItem(1)));
        } finally {
            deleteUsers();
        }
    }

    /**
     * Responses are not checked, so this works whether or not the names exist.
     */
    private void deleteUsers() throws Exception {
        mvc.perform(delete(REST + "/user/kb_user"));
        mvc.perform(delete(REST + "/role/kb_role"));
        mvc.perform(delete(REST + "/group/kb_group"));
    }

    /** The applicable form version, the menu's values by date, a dictionary as the editor gets it, SQL rewritten for the database. */
    @Test
    void diagnostics() throws Exception {
        // At 2024-06-01 the latest version begun on or before the date is ред. 2, begun
        // 2024-01-01.
        mvc.perform(get("/getmaxbdate").param("code", "KBF").param("bdate", "2024-06-01")).andExpect(jsonPath("$.name").value("ред. 2"));
        // At 2023-06-01 the active version is the 2020 one, ред. 1.
        mvc.perform(get("/geteloactive").param("code", "KBF").param("date", "2023-06-01")).andExpect(jsonPath("$.name").value("ред. 1"));
        mvc.perform(get("/getformokud").param("code", "KBF")).andExpect(content().string("0409901"));
        // The menu lists only KBF among the forms of group KBG.
        mvc.perform(get("/getformcodelist").param("code", "KBG").param("name", "name").param("date", "2023-01-01")).andExpect(content().json("[\"KBF\"]"));
        // Key_R of KBF is KBACC at 2023; before 2020 no metadata applies, so the answer is empty.
        mvc.perform(get("/getfieldvalue").param("code", "KBF").param("name", "Key_R").param("date", "2023-01-01")).andExpect(content().string("KBACC"));
        mvc.perform(get("/getfieldvalue").param("code", "KBF").param("name", "Key_R").param("date", "2019-06-01")).andExpect(content().string(""));
        // A dictionary code sent as text/plain becomes an editor lookup from code to name, without
        // the $empty$ row.
        mvc.perform(post(PSD + "/cbc/parse").param("bik", "" + BIK).param("date", "2024-01-01").contentType(MediaType.TEXT_PLAIN).content("KBACC"))
                .andExpect(status().isOk()).andExpect(content().json("{\"display\":\"text\",\"value\":\"key\",\"content\":{\"10201\":\"Касса\",\"10202\":\"Касса в пути\"}}"));
        // For postgres the escape {fn ucase(...)} becomes upper(...), and the order by gets
        // collate "C".
        mvc.perform(get("/getmodifsql").param("db", "postgres").content("select {fn ucase(name)} from ldv_fin_string order by strcode"))
                .andExpect(content().string("select upper(name) from ldv_fin_string order by strcode collate \"C\""));
    }
}
