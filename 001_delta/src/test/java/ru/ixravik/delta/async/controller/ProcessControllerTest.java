/*
 * Integration tests that drive the NSI load through MockMvc. A DBF file is written into the
 * configured NSI directory, the load is started with PUT /run/process/nsi and polled until it
 * exits, then its result and the loaded rows are checked and the entry is removed. A second test
 * checks how both controllers answer a missing file, missing or malformed parameters and unknown
 * ids.
 */
package ru.ixravik.delta.async.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;

/**
 * An NSI file loaded by the process /run/process/nsi starts, followed through /async/process
 * until it has exited, read and deleted; the refusals of both controllers.
 */
class ProcessControllerTest extends KoJobTestBase {

    @Autowired
    MockMvc mvc;
    @Autowired
    ConfigService configService;
    @Autowired
    @Qualifier("nsiJdbcTemplate")
    JdbcTemplate nsi;

    /**
     * Polls every 100 ms, up to 200 times or about 20 seconds, and returns the id unchanged so
     * that it can wrap the start call.
     */
    private String exited(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            // the entry's exited flag, which the result waits for (the route /exited asks the future)
            if (mvc.perform(get("/async/process/{id}", id)).andReturn().getResponse().getContentAsString().contains("\"exited\":true")) {
                return id;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("process " + id + " has not exited");
    }

    @Test
    void nsiProcessLoadsTheFileAndIsDeletedOnceRead() throws Exception {
        Path gaap = Paths.get(configService.getPathNsi(), "GAAP.DBF");
        Files.createDirectories(gaap.getParent());
        // One numeric field of width 2, five character fields of width 5 and two date fields,
        // written in CP866.
        try (OutputStream out = Files.newOutputStream(gaap); DBFWriter writer = new DBFWriter(out, Charset.forName("CP866"))) {
            writer.setFields(new DBFField[]{new DBFField("TP_BNK", DBFDataType.NUMERIC, 2), text("ITM_2L_NUM"), text("ITM_2L_FL"),
                    text("CH_NUM"), text("STN_NUM"), new DBFField("EFF_DT", DBFDataType.DATE), new DBFField("END_DT", DBFDataType.DATE)});
            // Two records: ITM_2L_NUM is "10101" and "10102", and record 1 takes effect a day
            // earlier, so ordering by eff_dt yields them in that order.
            for (int i = 1; i <= 2; i++) {
                writer.addRecord(new Object[]{BigDecimal.valueOf(i), "1010" + i, "A", "1", "2",
                        new GregorianCalendar(2024, 0, i).getTime(), new GregorianCalendar(2024, 11, 31).getTime()});
            }
        }
        try {
            // The start route answers with the new process id as plain text.
            String id = exited(mvc.perform(put("/run/process/nsi").param("filename", "GAAP.DBF"))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
            mvc.perform(get("/async/process/{id}", id))
                    .andExpect(jsonPath("$.processTitle").value("Загрузка НСИ"))
                    .andExpect(jsonPath("$.processDesc").value("GAAP.DBF"))
                    .andExpect(jsonPath("$.percent").value(100));
            // Both written records count as loaded.
            mvc.perform(get("/async/process/result/{id}", id)).andExpect(jsonPath("$.message").value("Загружено (заменено) записей: 2"));
            assertThat(nsi.queryForList("select itm_2l_num from gaap order by eff_dt", String.class)).containsExactly("10101", "10102");

            // The JSONPath filter picks this id out of the full list.
            mvc.perform(get("/async/process")).andExpect(jsonPath("$[?(@.processId=='" + id + "')].exited").value(true));
            // Deleting echoes the id; after that the entry is gone and the route answers 204.
            mvc.perform(delete("/async/process/{id}", id)).andExpect(content().string(id));
            mvc.perform(get("/async/process/{id}", id)).andExpect(status().isNoContent());
        } finally {
            // Removes the file even when an assertion fails, so that it does not stay in the NSI
            // directory for later tests.
            Files.delete(gaap);
        }
    }

    private static DBFField text(String name) {
        // Width 5 holds five-character codes such as "10101" exactly.
        return new DBFField(name, DBFDataType.CHARACTER, 5);
    }

    @Test
    void refusals() throws Exception {
        // A missing file still starts a process and yields an id; the failure shows only in the
        // process's result message.
        String id = exited(mvc.perform(put("/run/process/nsi").param("filename", "NOFILE.DBF"))
                .andReturn().getResponse().getContentAsString());
        mvc.perform(get("/async/process/result/{id}", id)).andExpect(jsonPath("$.message").value("File 'NOFILE.DBF' not exist"));
        // Without filename, and below with a non-numeric delay, the request is refused with 400.
        mvc.perform(put("/run/process/nsi")).andExpect(status().isBadRequest());
        mvc.perform(put("/run/process/wait").param("delay", "abc")).andExpect(status().isBadRequest());
        // An unknown id gives 204 on get, put and delete, while the result route answers with a
        // message instead.
        mvc.perform(get("/async/process/none")).andExpect(status().isNoContent());
        mvc.perform(put("/async/process/none")).andExpect(status().isNoContent());
        mvc.perform(delete("/async/process/none")).andExpect(status().isNoContent());
        mvc.perform(get("/async/process/result/none")).andExpect(jsonPath("$.message").value("Process 'none' not exists"));
    }
}
