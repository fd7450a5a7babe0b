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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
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

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.service.CsvExportService;
import ru.ixravik.delta.psd.db.service.CsvImportService;

/**
 * K5-K13 (012_db) through the application context, one job each. The form code KBF (sections
 * KBF_S, dictionary KBACC) and organisation 990000101 belong to these tests only. Routes that need
 * the missing xsl/menu-json.xsl or xsl/transform.xsl (bank search by form, form template, save,
 * copy, delete, checkout, Key_R parse by route, CSV export/import by route) are not run here.
 */
class PsdJobsTest extends KoJobTestBase {

    static final int BIK = 990000101;
    static final String PSD = "/psd/service";
    static final String REST = "/psd/service/rest/v1";

    @Autowired
    MockMvc mvc;
    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psd;
    @Autowired
    ConfigService config;

    @BeforeEach
    void seed() {
        clean();
        psd.update("insert into elo_okud(kod_pril, okud, name_) values ('KBF', '0409901', 'Тестовая форма')");
        psd.update("insert into ldv_fin_appl(code, name, reglament, b_date, atype) values ('KBF', 'ред. 1', 1, '2020-01-01', 0),"
                + " ('KBF', 'ред. 2', 1, '2024-01-01', 0), ('KBF_S', 'Раздел', 1, '2020-01-01', 1)");
        psd.update("insert into ldv_fin_column(code, colcode, name, aorder, b_date, atype, alignment, autoheight) values"
                + " ('KBF_S', 'acc', 'Счет', 1, '2020-01-01', 'S', 0, 0), ('KBF_S', 'sum', 'Сумма', 2, '2020-01-01', 'N', 2, 0)");
        psd.update("insert into ldv_fin_string(code, strcode, name, aorder, b_date) values ('KBACC', '10201', 'Касса', 1, '2020-01-01'),"
                + " ('KBACC', '10202', 'Касса в пути', 2, '2020-01-01'), ('KBACC', '99999', '$empty$', 3, '2020-01-01')");
    }

    @AfterEach
    void clean() {
        for (String table : new String[] {"elo_okud where kod_pril", "ldv_fin_appl where code", "ldv_fin_column where code",
                "ldv_fin_string where code", "ldv_logctrl_data where ccode", "elo_frm_status where frmname", "form_locks where form_code",
                "load_journal where form_code"}) {
            psd.update("delete from " + table + " like 'KB%'");
        }
        psd.update("delete from ldv_fin_datal where bik = ?", BIK);
        psd.update("delete from elo_fin_datal where bik = ?", BIK);
        psd.update("delete from elo_bnk where bik = ?", BIK);
    }

    /** K5: banks of elo_bnk; the "undefined" code answers an empty list without the menu. */
    @Test
    void k5BankList() throws Exception {
        psd.update("insert into elo_bnk(bik, regnom, fname, bnk_pzn) values (?, '9901', 'КБ Тест', 20)", BIK);
        mvc.perform(get("/elobnk")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].fname", contains("КБ Тест")));
        mvc.perform(get(REST + "/bnk/search").param("code", "undefined")).andExpect(content().string("[]"));
    }

    /** K6: a form's data written as a DELTA file is read back section by section, type errors reported. */
    @Test
    void k6CsvExportThenImport(@Autowired CsvExportService export, @Autowired CsvImportService csvImport) throws Exception {
        Date date = DateUtil.toDate("2024-01-01");
        FormReq req = FormReq.builder().formCode("KBF").repDate(date).repBic(BIK).isTest(true).build();
        Map<String, Map> data = Map.of("KBF_S", Map.of(
                "$empty$", Map.of("1", Map.of("acc", "10201", "sum", "100.50"), "2", Map.of("acc", "", "sum", "")),
                "007", Map.of("3", Map.of("acc", "a,b", "sum", "x"))));
        String file = new String(export.writeDataToCSV(req, data, false, StandardCharsets.UTF_8, null).readAllBytes(), StandardCharsets.UTF_8);
        assertThat(file).startsWith("BEGIN_REPORT\tKBF\t01-01-2024\t").contains("1,10201,100.50", "3,\"a,b\",x").doesNotContain("2,,");

        Map<String, Map> result = csvImport.importDataFromCSV(req, new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), "UTF-8", true, null);
        assertThat(result.get("data")).isEqualTo(Map.of("KBF_S", Map.of(
                "$empty$", Map.of("1", Map.of("acc", "10201", "sum", "100.50")),
                "007", Map.of("3", Map.of("acc", "a,b", "sum", "x")))));
        assertThat(result.get("control")).containsOnlyKeys("KBF_S");
    }

    /** K7: table data, control list, dictionaries, status update and data sections of a form. */
    @Test
    void k7FormData() throws Exception {
        psd.update("insert into ldv_fin_datal(bik, date_, code, strcode, key_r, val) values (?, '2024-01-01', 'KBF_S', '2', '$empty$', '~acc=10202~;~sum=7~'),"
                + " (?, '2024-01-01', 'KBF_S', '1', '$empty$', '~acc=10201~;~sum=100.50~')", BIK, BIK);
        psd.update("insert into ldv_logctrl_data(ccode, scode, sdesc, form, b_date, deactivate, calculate) values ('KBF', 'c1', 'Итог', '{sum}>0', '2020-01-01', 0, 0)");
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2024-01-01', 1, ?, 5)", BIK);

        mvc.perform(get(PSD + "/data/findatal").param("code", "KBF_S").param("date", "2024-01-01").param("bik", "" + BIK).param("size", "1"))
                .andExpect(jsonPath("$.1.sum").value("100.50")).andExpect(jsonPath("$.2").doesNotExist());
        mvc.perform(get(PSD + "/data/logctrl").param("ccode", "KBF").param("calculate", "0").param("date", "2024-01-01"))
                .andExpect(jsonPath("$[0].scode").value("c1"));
        mvc.perform(get(PSD + "/data/finstring").param("code", "KBACC").param("date", "2024-01-01"))
                .andExpect(jsonPath("$[*].strcode", contains("10201", "10202")));
        mvc.perform(put(PSD + "/form/status").content("{\"frmname\":\"KBF\",\"tdate\":\"2024-01-01\",\"frmstatus\":3,\"bik\":" + BIK + ",\"poststatus\":5}"))
                .andExpect(status().isOk());
        assertThat(psd.queryForMap("select frmstatus, poststatus from elo_frm_status where frmname = 'KBF'"))
                .containsEntry("frmstatus", 3).containsEntry("poststatus", 0);

        Files.createDirectories(Path.of(config.getPathTemp()));
        Files.writeString(Path.of(config.getPathTemp(), "KBF_S_g1_2.json"), "{\"KBF_S\":{}}");
        mvc.perform(get(PSD + "/forms/section").param("code", "KBF_S").param("guid", "g1").param("number", "2"))
                .andExpect(content().string("{\"KBF_S\":{}}"));
        assertThat(Path.of(config.getPathTemp(), "KBF_S_g1_2.json")).doesNotExist();
    }

    /** K8: the user actions of a form and its statuses over a period. */
    @Test
    void k8ActionsAndStatuses() throws Exception {
        psd.update("insert into elo_fin_datal(bik, date_, code, strcode, colcode, key_r, val) values (?, '2024-01-01', 'KBF', '2024-01-10 10:00:00', 'FORM_SAVE', '$empty$', '~USER=petrov~')", BIK);
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2023-12-01', 1, ?, 0), ('KBF', '2024-01-01', 2, ?, 0)", BIK, BIK);

        mvc.perform(get(PSD + "/form/actions").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[0].action_name").value("Сохранение формы")).andExpect(jsonPath("$[0].user_name").value("petrov"));
        mvc.perform(get(PSD + "/form/KBF/statuses").param("startDate", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[0].items[*].frmstatus", contains(2)));
        mvc.perform(get(PSD + "/form/KBF/statuses")).andExpect(jsonPath("$[0].items[*].frmstatus", contains(1, 2)));
    }

    /** K9: help file, the newest control description and the log of one process. */
    @Test
    void k9HelpControlAndLogFiles() throws Exception {
        Path forms = Path.of(config.getPathFormslist());
        Path log = Path.of(config.getPathLog());
        try {
            Files.createDirectories(forms.resolve("help"));
            Files.createDirectories(forms.resolve("verification"));
            Files.createDirectories(log);
            Files.writeString(forms.resolve("help/kbf.doc"), "help");
            Files.writeString(forms.resolve("verification/контроль_0409901_2024-01-01.docx"), "old");
            Files.writeString(forms.resolve("verification/контроль_0409901_2024-06-01.docx"), "new");
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            Files.writeString(log.resolve("delta-ko.log"), now + ":01.000  INFO 1 --- [exec-7] AsyncProcess : /control.started ИД: kb42\n"
                    + now + ":02.000  INFO 1 --- [async-3] MainLogic : /INFO control processId=kb42 for kb42\n"
                    + now + ":03.000  INFO 1 --- [exec-9] Other : unrelated\n");

            mvc.perform(get(REST + "/help/file").param("code", "KBF").param("date", "2024-01-01").param("hlp_frm", "kbf.doc"))
                    .andExpect(content().string("help")).andExpect(header().string("Content-Type", "application/msword"));
            mvc.perform(get(REST + "/control/file").param("code", "KBF")).andExpect(content().string("new"));
            String day = now.substring(0, 10);
            byte[] zip = mvc.perform(get(REST + "/log/files").param("processId", "kb42").param("code", "KBF").param("date", "2024-01-01")
                    .param("bik", "" + BIK).param("bdate", day + " 00:00:00").param("edate", day + " 23:59:59"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
            String processLog = null;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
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

    /** K10: lock, check, list (shown as "OKUD (code)"), unlock by the listed code, unlock all of a user. */
    @Test
    void k10FormLocks() throws Exception {
        mvc.perform(post(PSD + "/form/addlock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(content().string(containsString("заблокирована пользователем ivanov")));
        mvc.perform(post(PSD + "/form/addlock").param("code", "KBF").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"));
        mvc.perform(get(PSD + "/form/checklock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.lock").value(true)).andExpect(jsonPath("$.userName").value("ivanov"));
        mvc.perform(get(PSD + "/form/locks").param("userName", "ivanov")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].formCode", contains("0409901 (KBF)", "0409901 (KBF)")))
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].keyR", containsInAnyOrder("", "001")));
        mvc.perform(delete(PSD + "/form/deletelock").param("code", "0409901 (KBF)").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"))
                .andExpect(content().string(containsString("разблокирована")));
        mvc.perform(delete(PSD + "/form/deletelock").param("code", "KBF").param("date", "2024-02-01").param("bik", "" + BIK).param("key_r", "001"))
                .andExpect(content().string(containsString("не найдена")));
        mvc.perform(delete(PSD + "/form/deletelocks").param("userName", "ivanov"));
        mvc.perform(get(PSD + "/form/checklock").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$.lock").value(false));
    }

    /** K11: the load journal, period codes of file names, the stop file and the loaded reports. */
    @Test
    void k11StreamLoadJournal() throws Exception {
        psd.update("insert into load_journal(form_code, bik, rep_date, keyr, status, message, load_date) values"
                + " ('KBF', ?, '2024-01-01', '$empty$', 'Загружен', 'ok', '2024-01-02 10:00:00'), ('KBF', ?, '2024-04-01', '001', 'Ошибка', 'bad', '2024-04-02 10:00:00')", BIK, BIK);
        psd.update("insert into elo_frm_status(frmname, tdate, frmstatus, bik, poststatus) values ('KBF', '2024-01-01', 3, ?, 0)", BIK);

        mvc.perform(get(REST + "/data/loadjournal")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.bik == " + BIK + ")].statusType", containsInAnyOrder("SUCCESS", "ERROR")));
        mvc.perform(get(REST + "/data/loadjournal").param("code", "KBF").param("date", "2024-01-01").param("bik", "" + BIK))
                .andExpect(jsonPath("$[*].formCode", contains("0409901"))).andExpect(jsonPath("$[0].keyR").doesNotExist());
        mvc.perform(get(REST + "/date/parse").param("date", "002Q2024")).andExpect(content().string(containsString("2024-07-01")));
        mvc.perform(get(REST + "/date/parse").param("date", "00032024")).andExpect(content().string(containsString("2024-04-01")));
        mvc.perform(get(REST + "/date/parse").param("date", "00002024")).andExpect(content().string(containsString("2025-01-01")));
        mvc.perform(get(REST + "/reports/loaded")).andExpect(jsonPath("$[?(@.bik == " + BIK + ")].statusName", contains("Предупреждения")));
        Path stop = Path.of(config.getPathDataLoad(), "input", "process.stop");
        try {
            mvc.perform(post(REST + "/data/process/stop")).andExpect(content().string(containsString("File")));
            assertThat(stop).exists();
            mvc.perform(get(REST + "/data/process/status")).andExpect(jsonPath("$.status").value(0));
        } finally {
            Files.deleteIfExists(stop);
        }
    }

    /** K12: a user takes forms from a role and organisations from a group; export then import keeps both. */
    @Test
    void k12UsersRolesGroups() throws Exception {
        deleteUsers();
        try {
            mvc.perform(post(REST + "/user").param("name", "kb_user")).andExpect(status().isOk());
            mvc.perform(post(REST + "/role").content("{\"name\":\"kb_role\",\"description\":\"Роль\"}")).andExpect(status().isOk());
            mvc.perform(post(REST + "/group").content("{\"name\":\"kb_group\",\"description\":\"Группа\"}")).andExpect(status().isOk());
            mvc.perform(put(REST + "/user").content("{\"name\":\"kb_role\",\"type\":\"role\",\"forms\":[{\"key\":\"KBF\",\"access\":1,\"view\":1,\"send\":1}],\"roles\":[]}"));
            mvc.perform(put(REST + "/user").content("{\"name\":\"kb_user\",\"type\":\"user\",\"forms\":[],\"roles\":[{\"name\":\"kb_role\"}]}"));
            mvc.perform(put(REST + "/user/orgs").content("{\"name\":\"kb_group\",\"type\":\"group\",\"orgs\":[" + BIK + "],\"groups\":[]}"));
            mvc.perform(put(REST + "/user/orgs").content("{\"name\":\"kb_user\",\"type\":\"user\",\"orgs\":[],\"groups\":[{\"name\":\"kb_group\"}]}"));
            byte[] exported = mvc.perform(get(REST + "/users/export")).andReturn().getResponse().getContentAsByteArray();

            deleteUsers();
            mvc.perform(multipart(REST + "/users/import").file(new MockMultipartFile("file", "users.json", MediaType.APPLICATION_JSON_VALUE, exported)))
                    .andExpect(status().isOk());
            mvc.perform(get(REST + "/users/orgs").param("name", "kb_user")).andExpect(jsonPath("$[0].groups[*].name", contains("kb_group")));
            mvc.perform(get(REST + "/users/forms").param("name", "kb_user")).andExpect(jsonPath("$[0].forms[*].key", contains("KBF")));
            mvc.perform(get(REST + "/user/access").param("bik", "" + BIK).param("username", "kb_user")).andExpect(content().string("true"));
            mvc.perform(get(REST + "/user/access").param("bik", "1").param("username", "kb_user")).andExpect(content().string("false"));
            mvc.perform(get(REST + "/users/rigths").param("code", "KBF"))
                    .andExpect(jsonPath("$[0].formAccess[?(@.userName == 'kb_user')].send", hasItem(1)));
        } finally {
            deleteUsers();
        }
    }

    private void deleteUsers() throws Exception {
        mvc.perform(delete(REST + "/user/kb_user"));
        mvc.perform(delete(REST + "/role/kb_role"));
        mvc.perform(delete(REST + "/group/kb_group"));
    }

    /** K13: the applicable form version, a dictionary as the editor gets it, SQL rewritten for the database. */
    @Test
    void k13Diagnostics() throws Exception {
        mvc.perform(get("/getmaxbdate").param("code", "KBF").param("bdate", "2024-06-01")).andExpect(jsonPath("$.name").value("ред. 2"));
        mvc.perform(get("/geteloactive").param("code", "KBF").param("date", "2023-06-01")).andExpect(jsonPath("$.name").value("ред. 1"));
        mvc.perform(get("/getformokud").param("code", "KBF")).andExpect(content().string("0409901"));
        mvc.perform(post(PSD + "/cbc/parse").param("bik", "" + BIK).param("date", "2024-01-01").contentType(MediaType.TEXT_PLAIN).content("KBACC"))
                .andExpect(status().isOk()).andExpect(content().json("{\"display\":\"text\",\"value\":\"key\",\"content\":{\"10201\":\"Касса\",\"10202\":\"Касса в пути\"}}"));
        mvc.perform(get("/getmodifsql").param("db", "postgres").content("select {fn ucase(name)} from ldv_fin_string order by strcode"))
                .andExpect(content().string("select upper(name) from ldv_fin_string order by strcode collate \"C\""));
    }
}
