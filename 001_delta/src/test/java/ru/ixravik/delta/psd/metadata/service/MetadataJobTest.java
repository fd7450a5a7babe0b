/*
 * Drives the metadata endpoints through MockMvc with archives built in memory: metaimp composes
 * the text control file, and cab packs files into an uncompressed cabinet, which the first test
 * wraps in a zip. The first test loads that zip from disk, then reads back the version, its info
 * line, the list of loads, an imported table row and a moved form file. The second uploads through
 * the servlet endpoint and checks that the version changes only on accepted loads, and which names
 * and paths are refused with which status.
 */
package ru.ixravik.delta.psd.metadata.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.core.cab.Checksum;

/**
 * Metadata archives (zip of CAB files holding metaimp.dat) loaded, then version, info and the
 * list of loads; the upload servlet with a single metaimp.dat and its refusals.
 */
class MetadataJobTest extends KoJobTestBase {

    @Autowired
    MockMvc mvc;
    /**
     * Supplies the forms directory that MOVE catalog lines write into.
     */
    @Autowired
    ConfigService configService;
    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psd;

    @Test
    void loadZipThenVersionInfoAndList(@TempDir Path dir) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Catalog lines: move form1.elo into the forms subdirectory, delete all ELO_SPR_ERR rows,
        // then insert the rows of the data section.
        files.put("metaimp.dat", metaimp("VERSION_META=2026.1.5", "form1.elo;MOVE;;forms\r\nELO_SPR_ERR;DELETE;*\r\nELO_SPR_ERR;INSERT;*",
                "[ELO_SPR_ERR]\r\n'E01',\t'Ошибка формы',\t'Текст'\u0014"));
        files.put("form1.elo", "form one".getBytes(StandardCharsets.US_ASCII));
        Path zip = dir.resolve("md01.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("md01.cab"));
            out.write(cab(files));
        }

        // loaded-metadata takes a path on the server's disk rather than the bytes, so the zip is
        // first written to the temporary directory.
        mvc.perform(get("/vax/service/loaded-metadata").param("file", zip.toString()))
                .andExpect(status().isOk());
        mvc.perform(get("/vax/service/metadata-version")).andExpect(content().string("2026.1.5"));
        // the date is that of metaimp.dat inside the CAB
        mvc.perform(get("/vax/service/metadata-info")).andExpect(content().string("2026.1.5 от 15.01.2026"));
        mvc.perform(get("/vax/service/allmetadata"))
                .andExpect(jsonPath("$[0].fileName").value("md01.cab"))
                .andExpect(jsonPath("$[0].fileDate").value("2026-01-15"))
                .andExpect(jsonPath("$[0].versions[0]").value("2026.1.5"));
        assertThat(psd.queryForList("select errtext from elo_spr_err where errcod='E01'", String.class))
                .containsExactly("Ошибка формы");
        assertThat(Paths.get(configService.getPathFormslist(), "forms", "form1.elo")).hasContent("form one");
    }

    @Test
    void servletLoadsMetaimpAndRefusesOthers(@TempDir Path dir) throws Exception {
        // A bare metaimp.dat is accepted with no cabinet around it.
        mvc.perform(multipart("/vax/service/servlet").file(new MockMultipartFile("file", "metaimp.dat", null,
                        metaimp("VERSION_META=2026.1.6", "ELO_SPR_ERR;DELETE;ERRCOD='E06'", ""))))
                .andExpect(status().isOk());
        mvc.perform(get("/vax/service/metadata-version")).andExpect(content().string("2026.1.6"));

        // with the version check on, a modification that needs another installed version is refused
        byte[] needsPrev = cab(Map.of("metaimp.dat",
                metaimp("VERSION_META=2026.1.8\r\nVERSION_META_PREV=2026.1.7", "ELO_SPR_ERR;DELETE;*", "")));
        // ignore=0 turns the version check on: this archive needs 2026.1.7 installed while
        // 2026.1.6 is, so 406 comes back and the version stays unchanged.
        mvc.perform(multipart("/vax/service/servlet").file(new MockMultipartFile("file", "md03.cab", null, needsPrev))
                        .param("ignore", "0"))
                .andExpect(status().isNotAcceptable())
                .andExpect(content().string(containsString("Актуальная версия метаданных: 2026.1.6")));
        mvc.perform(get("/vax/service/metadata-version")).andExpect(content().string("2026.1.6"));

        // Names that are neither metaimp.dat nor a .cab file, including one without an extension,
        // get 410.
        mvc.perform(multipart("/vax/service/servlet").file(new MockMultipartFile("file", "notes.txt", null, new byte[]{1})))
                .andExpect(status().isGone());
        mvc.perform(multipart("/vax/service/servlet").file(new MockMultipartFile("file", "md", null, new byte[]{1})))
                .andExpect(status().isGone());
        // md.cab is never created, yet the error is about the zip format, so the name is checked
        // before the file's existence.
        mvc.perform(get("/vax/service/loaded-metadata").param("file", dir.resolve("md.cab").toString()))
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("не является zip-архивом")));
        mvc.perform(get("/vax/service/loaded-metadata").param("file", dir.resolve("none.zip").toString()))
                .andExpect(status().isInternalServerError())
                .andExpect(content().string(containsString("Файл не найден")));
    }

    /** metaimp.dat in windows-1251 with the given [VERSION] lines, [CATALOG] lines and data sections */
    private static byte[] metaimp(String version, String catalog, String data) {
        // An empty data argument drops the whole section along with its [END] marker, as the
        // second test's single-command files need.
        return ("[VERSION]\r\n" + version + "\r\n[END]\r\n[CATALOG]\r\n" + catalog + "\r\n[END]\r\n"
                + (data.isEmpty() ? "" : data + "\r\n[END]\r\n")).getBytes(Charset.forName("windows-1251"));
    }

    /** An uncompressed CAB (one folder, one data block) of the files, each dated 15.01.2026 10:00 */
    private static byte[] cab(Map<String, byte[]> files) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // Each 16-byte file entry holds size, offset inside the folder data, folder 0,
            // DOS-packed date and time, and attribute 0x20; the date is (2026 - 1980) << 9 | 1 <<
            // 5 | 15 = 23552 + 32 + 15 = 23599 for 15 January 2026, and 10 << 11 is 10:00:00.
            entries.writeBytes(le(16).putInt(f.getValue().length).putInt(data.size()).putShort((short) 0)
                    .putShort((short) ((2026 - 1980) << 9 | 1 << 5 | 15)).putShort((short) (10 << 11))
                    .putShort((short) 0x20).array());
            // Each name follows its entry NUL-terminated, so entry sizes vary and the total is
            // known only after the loop.
            entries.writeBytes((f.getKey() + "\0").getBytes(StandardCharsets.US_ASCII));
            data.writeBytes(f.getValue());
        }
        byte[] d = data.toByteArray();
        // Compressed and uncompressed sizes are equal because the data is stored as is; both are
        // 16-bit fields, so the payload must stay small.
        byte[] sizes = le(4).putShort((short) d.length).putShort((short) d.length).array();
        // Data block offset: 36-byte header, one 8-byte folder record, then the file entries; the
        // block itself adds an 8-byte header of checksum and two sizes.
        int dataAt = 36 + 8 + entries.size();
        ByteBuffer cab = le(dataAt + 8 + d.length);
        // Header with signature, total size, offset 44 of the first file entry, version bytes, one
        // folder and the file count, then the folder record pointing at dataAt with one block and
        // no compression; the checksum runs over the data, seeded with the checksum of the four
        // size bytes.
        cab.put("MSCF".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(cab.capacity()).putInt(0).putInt(36 + 8)
                .putInt(0).put((byte) 3).put((byte) 1).putShort((short) 1).putShort((short) files.size())
                .putShort((short) 0).putShort((short) 1).putShort((short) 0)
                .putInt(dataAt).putShort((short) 1).putShort((short) 0)
                .put(entries.toByteArray())
                .putInt(Checksum.calculate(d, d.length, Checksum.calculate(sizes, sizes.length, 0))).put(sizes).put(d);
        return cab.array();
    }

    private static ByteBuffer le(int size) {
        // All multi-byte cabinet fields are little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
