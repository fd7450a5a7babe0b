/*
 * Drives the NSI REST routes through MockMvc on the shared job test context. In the first test, a
 * DBF file built in memory by hdList is saved to the NSI folder, listed, described, loaded into
 * its table, queried and deleted from the folder, then loaded again in a single upload call. The
 * describe and load steps depend on order: each one sends back the JSON the previous step
 * returned, and the queries read the table the load filled. The second test sends bad names, empty
 * files and mismatched data to the same routes and checks the status or reason of each answer.
 */
package ru.ixravik.delta.psd.nsi.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;

/**
 * An NSI file saved to the NSI folder, listed, described and loaded into its table; a data file
 * loaded by upload; table, column and data queries; the refusals the controller and loader make.
 */
class NsiControllerTest extends KoJobTestBase {

    /**
     * Base path of every NSI route; each request appends the route name to it.
     */
    private static final String NSI = "/nsi/service/rest/v1";

    @Autowired
    MockMvc mvc;
    @Autowired
    ConfigService configService;

    @Test
    void saveListLoadAndQueryDbf() throws Exception {
        // the NSI folder is one the user has made (the plugin makes only its subfolders)
        Files.createDirectories(Paths.get(configService.getPathNsi()));
        // The full three-field file; its byte length is checked as fileLen in the save answer and
        // reappears in the descriptor and the source id.
        byte[] dbf = hdList(true);
        // The file is stored under the filename parameter, not the multipart original name, and
        // filedate is sent as text holding both date and time.
        mvc.perform(multipart(NSI + "/file").file(new MockMultipartFile("file", "HD_LIST.DBF", null, dbf))
                        .param("filename", "HD_LIST.DBF").param("filedate", "2026-01-08 12:00:00"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.fileLen").value(dbf.length));
        mvc.perform(get(NSI + "/nsidirlist")).andExpect(jsonPath("$[*].dataFilename", hasItem("HD_LIST.DBF")));

        // Descriptor of the saved file, written by hand in the shape of a listing entry, with
        // selected true so that the describe and delete routes act on it.
        String file = "[{\"fileType\":\"DBF\",\"pathName\":\"" + configService.getPathNsi() + "\",\"dataFilename\":\"HD_LIST.DBF\","
                + "\"fileLen\":" + dbf.length + ",\"fileDate\":\"2026-01-08 12:00:00\",\"selected\":true}]";
        // The describe answer is kept as raw text so it can be sent back as the body of the load
        // request.
        String desc = mvc.perform(put(NSI + "/nsidirlist").contentType(MediaType.APPLICATION_JSON).content(file))
                .andExpect(jsonPath("$[0].nsiName").value("HD_LIST"))
                .andExpect(jsonPath("$[0].loadtype").value("REPLACE"))
                .andExpect(jsonPath("$[0].canload").value(true))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Every selected false in the described list is turned to true before loading, so the load
        // does not skip the entry; the reason then reports 3 records replaced, one per row written
        // by hdList.
        mvc.perform(put(NSI + "/nsiloadlist").contentType(MediaType.APPLICATION_JSON)
                        .content(desc.replace("\"selected\":false", "\"selected\":true")))
                .andExpect(jsonPath("$[0].loaded").value(true))
                .andExpect(jsonPath("$[0].reason").value("Загружено (заменено) записей: 3"));

        // The name is given in lower case while the described name is upper case, so the lookup
        // does not depend on case; DAY_DAT comes back as ISO date text.
        mvc.perform(get(NSI + "/nsidata").param("nsiname", "hd_list"))
                .andExpect(jsonPath("$[*].day_dat", containsInAnyOrder("2026-01-09", "2026-01-10", "2026-01-11")));
        // The table summary keeps the loaded row count and the name of the last file loaded for
        // HD_LIST.
        mvc.perform(get(NSI + "/table"))
                .andExpect(jsonPath("$[?(@.nsiName=='HD_LIST')].loadRows", hasItem(3)))
                .andExpect(jsonPath("$[?(@.nsiName=='HD_LIST')].lastName", hasItem("HD_LIST.DBF")));
        // Column names come back in upper case, although the table name is sent in lower case.
        mvc.perform(get(NSI + "/tabcolumn").param("tablename", "hd_list"))
                .andExpect(jsonPath("$[*].columnName", containsInAnyOrder("ISO_LAT2", "DAY_DAT", "DAY_TYPE")));
        // Deleting with the same descriptor answers with the entry it removed.
        mvc.perform(delete(NSI + "/nsidirlist").contentType(MediaType.APPLICATION_JSON).content(file))
                .andExpect(jsonPath("$[0].dataFilename").value("HD_LIST.DBF"));

        // the same data as an uploaded file, loaded at once
        mvc.perform(multipart(NSI + "/loadnsifile").file(new MockMultipartFile("file", "HD_LIST.DBF", null, dbf))
                        .param("nsi", "HD_LIST").param("filename", "HD_LIST.DBF").param("filedate", "2026-01-20 10:00:00"))
                .andExpect(jsonPath("$.loaded").value(true))
                .andExpect(jsonPath("$.sourceId").value("HD_LIST.DBF/" + dbf.length + "/2026-01-20"));
    }

    @Test
    void refusals() throws Exception {
        // An unknown NSI name answers 404, with the name quoted in the message body.
        mvc.perform(get(NSI + "/nsidata").param("nsiname", "NOPE"))
                .andExpect(status().isNotFound()).andExpect(content().string("Справочник НСИ 'NOPE' не найден"));
        // A filename that climbs out of the folder with .. is refused with 400.
        mvc.perform(multipart(NSI + "/file").file(new MockMultipartFile("file", "x.dbf", null, new byte[]{1}))
                        .param("filename", "../x.dbf").param("filedate", "2026-01-08 12:00:00"))
                .andExpect(status().isBadRequest());
        // An empty upload answers 404, not 400.
        mvc.perform(multipart(NSI + "/file").file(new MockMultipartFile("file", "x.dbf", null, new byte[0]))
                        .param("filename", "x.dbf").param("filedate", "2026-01-08 12:00:00"))
                .andExpect(status().isNotFound());

        byte[] dbf = hdList(true);
        // hdList(false) drops DAY_DAT, so the structure check lists it as a removed field and
        // nothing is loaded.
        mvc.perform(loadFile("HD_LIST", "HD_LIST.DBF", hdList(false)))
                .andExpect(jsonPath("$.loaded").value(false))
                .andExpect(jsonPath("$.reason").value("Проверка структуры: Несоответствие структуры НСИ: удалены поля [DAY_DAT]"));
        // The requested NSI GAAP differs from HD_LIST, the NSI the file's structure matches, so
        // canload is false and the reason names both the file and HD_LIST.
        mvc.perform(loadFile("GAAP", "HD_LIST.DBF", dbf))
                .andExpect(jsonPath("$.canload").value(false))
                .andExpect(jsonPath("$.reason", startsWith("Файл с данными 'HD_LIST.DBF' (для НСИ 'HD_LIST') не соответствует")));
        // A filename with a folder part is refused during the copy step.
        mvc.perform(loadFile("HD_LIST", "sub/HD_LIST.DBF", dbf))
                .andExpect(jsonPath("$.canload").value(false))
                .andExpect(jsonPath("$.reason", startsWith("Ошибка при копировании файла НСИ 'sub/HD_LIST.DBF': Недопустимое имя")));
        // an XML data file is told by its root element; this one names no NSI
        mvc.perform(loadFile("HD_LIST", "CURS.xml", "<CurrencyRates Date=\"2026-01-15\"/>".getBytes(StandardCharsets.UTF_8)))
                .andExpect(jsonPath("$.canload").value(false))
                .andExpect(jsonPath("$.reason").value("Файл с данными 'CURS.xml' не соответствует никакой поддерживаемой НСИ"));
    }

    /**
     * The multipart original name is always f.dbf, so only the filename parameter tells the loader
     * what the file is called, as the refusal cases rely on.
     */
    private static RequestBuilder loadFile(String nsi, String filename, byte[] data) {
        return multipart(NSI + "/loadnsifile").file(new MockMultipartFile("file", "f.dbf", null, data))
                .param("nsi", nsi).param("filename", filename).param("filedate", "2026-01-20 10:00:00");
    }

    /** HD_LIST.DBF (CP866): RU, 09-11.01.2026, W/H/H; without the DAY_DAT field when full is false */
    private static byte[] hdList(boolean full) throws Exception {
        // DAY_DAT is a DATE field and takes no length, unlike the two CHARACTER fields.
        DBFField iso = new DBFField("ISO_LAT2", DBFDataType.CHARACTER, 2);
        DBFField dat = new DBFField("DAY_DAT", DBFDataType.DATE);
        DBFField type = new DBFField("DAY_TYPE", DBFDataType.CHARACTER, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the writer at the end of the try block completes the DBF in the buffer, so the
        // bytes are read only after that block.
        try (DBFWriter writer = new DBFWriter(out, Charset.forName("CP866"))) {
            writer.setFields(full ? new DBFField[]{iso, dat, type} : new DBFField[]{iso, type});
            String[] types = {"W", "H", "H"};
            for (int i = 0; i < types.length; i++) {
                // GregorianCalendar counts months from 0, so month 0 is January; day 9 + i gives
                // days 9, 10 and 11, typed W, H and H.
                writer.addRecord(full ? new Object[]{"RU", new GregorianCalendar(2026, 0, 9 + i).getTime(), types[i]}
                        : new Object[]{"RU", types[i]});
            }
        }
        return out.toByteArray();
    }
}
