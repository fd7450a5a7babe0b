/*
 * Exercises the /params and /ko/profile/v1 routes through MockMvc on the shared job context. Tests
 * that change stored settings first read the current parameters or profile, edit the parsed JSON
 * with Jackson, and send the original body back in a finally block, so later tests see the
 * settings unchanged. The bank helper fills the empty bank template the server returns.
 * makeFolders creates the folders the parameters name before a save. body performs a request,
 * expects 200 and returns the UTF-8 text. The table of saved data is emptied before each test
 * because the profile check compares its codes with the banks.
 */
package ru.ixravik.delta.psd.profile.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.JasyptUtil;

/**
 * Plugin parameters (/params) and the KO profile (/ko/profile/v1): a bank added, checked,
 * saved to the XML profile, exported and imported; parameters read from a file; the folder checks
 * and the checks that refuse a bad bank or profile file.
 */
class ProfileControllerTest extends KoJobTestBase {

    /**
     * Base path of the profile routes.
     */
    private static final String KO = "/ko/profile/v1";
    /**
     * Element that the saved XML profile must contain once a bank with this real BIK has been
     * added.
     */
    private static final String REAL_BIK = "<real-bik>044525999</real-bik>";

    @Autowired
    MockMvc mvc;
    @Autowired
    ConfigService configService;

    @Autowired
    @Qualifier("psdJdbcTemplate")
    JdbcTemplate psdJdbcTemplate;

    /**
     * Local mapper, used only to read and edit the JSON bodies in the test.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The profile check refuses banks while saved data holds codes the profile lacks: data left
     * by other job tests goes first.
     */
    @BeforeEach
    void noSavedData() {
        psdJdbcTemplate.update("delete from ldv_fin_datal");
    }

    @Test
    void paramsAddBank() throws Exception {
        // Original parameters text, sent back unchanged in the finally block.
        String original = body(get("/params/plugin"));
        try {
            ObjectNode params = (ObjectNode) mapper.readTree(original);
            // Saving requires the named folders to exist, so they are created first.
            makeFolders(params);
            // Bank built from the empty-bank template with code 1234 and an empty INN, then
            // appended to the bank list held inside params.
            ObjectNode bank = bank(body(get("/params/empty-bank")), "044525999", 1234, "");
            ((ArrayNode) params.get("banks").get("value")).add(bank);
            // The save route answers the plain text true or false instead of an error status.
            mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(params.toString()))
                    .andExpect(content().string("true"));
            // value[-1] picks the last bank, the one just added; its title joins the real BIK and
            // the name.
            mvc.perform(get("/params/plugin")).andExpect(jsonPath("$.banks.value[-1].title").value("044525999 АО Тестбанк"));
            // A successful save also writes the XML profile file.
            assertThat(configService.getProfilePath()).content(StandardCharsets.UTF_8).contains(REAL_BIK);

            // The bank node is still inside params, so editing it changes the next request; a
            // five-digit real BIK makes the save answer false and leaves the stored nine-digit
            // value in place.
            bank.with("realBik").put("value", "04452");
            mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(params.toString()))
                    .andExpect(content().string("false"));
            mvc.perform(get("/params/plugin")).andExpect(jsonPath("$.banks.value[-1].realBik.value").value("044525999"));
        } finally {
            // Restores the parameters whatever the assertions did; this answer is not checked.
            mvc.perform(put("/params/plugin").contentType(MediaType.APPLICATION_JSON).content(original));
        }
        // A relative NSI path is refused, while the ${user.dir} placeholder is accepted.
        mvc.perform(get("/params/check-nsi-path").param("path", "nsi")).andExpect(content().string("false"));
        mvc.perform(get("/params/check-nsi-path").param("path", "${user.dir}")).andExpect(content().string("true"));
        // The configured forms folder is accepted, but its parent is refused even though that
        // folder exists.
        String formslist = configService.getPathFormslist();
        mvc.perform(get("/params/check-forms-path").param("path", formslist)).andExpect(content().string("true"));
        mvc.perform(get("/params/check-forms-path").param("path", Paths.get(formslist).getParent().toString()))
                .andExpect(content().string("false"));
    }

    @Test
    void profileCheckSaveExportImport() throws Exception {
        // Original profile text, restored in the finally block.
        String original = body(get(KO + "/profile"));
        try {
            ObjectNode profile = (ObjectNode) mapper.readTree(original);
            makeFolders(profile);
            ArrayNode banks = (ArrayNode) profile.get("banks").get("value");
            banks.add(bank(body(get(KO + "/bank/empty")), "044525999", 1234, ""));
            // The check answers with a status header; success comes with an empty JSON list of
            // errors.
            mvc.perform(put(KO + "/profile/check").contentType(MediaType.APPLICATION_JSON).content(profile.toString()))
                    .andExpect(header().string("X-cbr-delta-status", "success")).andExpect(content().string("[]"));
            mvc.perform(put(KO + "/profile").contentType(MediaType.APPLICATION_JSON).content(profile.toString()))
                    .andExpect(status().isOk()).andExpect(content().string("true"));
            // The saved profile read back has the new bank last.
            mvc.perform(get(KO + "/profile")).andExpect(jsonPath("$.banks.value[-1].realBik.value").value("044525999"));
            assertThat(configService.getProfilePath()).content(StandardCharsets.UTF_8).contains(REAL_BIK);

            // the export encrypts a plain password; the import gives back every path and bank value
            ObjectNode withPassword = profile.deepCopy();
            // The password is set only on the copy, so profile keeps its own values and can still
            // be compared with the imported paths.
            withPassword.with("dbPars").with("password").put("value", "secret");
            // The export answers the XML as an attachment whose file name starts with delta-ko_.
            byte[] xml = mvc.perform(put(KO + "/export").contentType(MediaType.APPLICATION_JSON).content(withPassword.toString()))
                    .andExpect(header().string("Content-Disposition", startsWith("attachment; filename=delta-ko_")))
                    .andReturn().getResponse().getContentAsByteArray();
            // The plain password must not appear anywhere in the exported bytes.
            assertThat(new String(xml, StandardCharsets.UTF_8)).doesNotContain("secret");
            // The exported bytes go straight back to import, which answers the profile as JSON.
            JsonNode imported = mapper.readTree(body(multipart(KO + "/import").file(new MockMultipartFile("file", "p.xml", null, xml))));
            // The imported password stays encrypted, and decrypting it with JasyptUtil gives the
            // value set on the copy.
            assertThat(JasyptUtil.decrypt(imported.at("/dbPars/password/value").asText())).isEqualTo("secret");
            assertThat(imported.get("pathPars")).isEqualTo(profile.get("pathPars"));
            // findValues collects every value field of all banks in order, so the banks are
            // compared field by field.
            assertThat(imported.at("/banks/value").findValues("value")).isEqualTo(banks.findValues("value"));

            // a second bank with the same code and a malformed INN is refused by check and save
            banks.add(bank(body(get(KO + "/bank/empty")), "044525888", 1234, "12ab"));
            // Both routes run the same check and answer 200 with the error header; the error list
            // names only the bik and inn parameters.
            for (String route : new String[]{"/profile/check", "/profile"}) {
                mvc.perform(put(KO + route).contentType(MediaType.APPLICATION_JSON).content(profile.toString()))
                        .andExpect(status().isOk()).andExpect(header().string("X-cbr-delta-status", "error"))
                        .andExpect(jsonPath("$[*].par", containsInAnyOrder("bik", "inn")));
            }
        } finally {
            // Restores the original profile; this answer is not checked.
            mvc.perform(put(KO + "/profile").contentType(MediaType.APPLICATION_JSON).content(original));
        }
    }

    @Test
    void profileReadsParamsAndRefusesFiles() throws Exception {
        // The file holds two plugins, and only the delta-ko plugin is read, so the other plugin's
        // /x path is ignored.
        String xml = "<plugins><plugin id=\"delta-foiv\"><plugin-params><path-nsi>/x</path-nsi></plugin-params></plugin>"
                + "<plugin id=\"delta-ko\"><plugin-params><path-nsi>/data/nsi</path-nsi><banks><bank><fname>АО Тестбанк</fname>"
                + "<bik>1234</bik><real-bik>044525999</real-bik><okato>45</okato></bank></banks></plugin-params></plugin></plugins>";
        // the okato of the parameters file holds the TU code
        mvc.perform(multipart(KO + "/read").file(file("params.xml", xml)))
                .andExpect(jsonPath("$.pathPars.pathNsi.value").value("/data/nsi"))
                .andExpect(jsonPath("$.banks.value[0].tu.value").value("45"))
                .andExpect(jsonPath("$.banks.value[0].okato.value").value("45000"));
        // A JSON file maps its keys onto the path parameters; the unknown key extra does not cause
        // a refusal.
        mvc.perform(multipart(KO + "/read").file(file("params.json", "{\"pathNsi\":\"/data/nsi\",\"extra\":1}")))
                .andExpect(jsonPath("$.pathPars.pathNsi.value").value("/data/nsi"));
        // A .txt extension is refused with 400, and so is XML that holds no plugin.
        mvc.perform(multipart(KO + "/read").file(file("params.txt", "{}"))).andExpect(status().isBadRequest());
        mvc.perform(multipart(KO + "/read").file(file("params.xml", "<plugins/>"))).andExpect(status().isBadRequest());

        // Import refusals are reported through the status header and the message text in the body.
        mvc.perform(multipart(KO + "/import").file(file("p.xml", "")))
                .andExpect(header().string("X-cbr-delta-status", "error")).andExpect(content().bytes("Передан пустой файл".getBytes(StandardCharsets.UTF_8)));
        mvc.perform(multipart(KO + "/import").file(file("p.xml", "not xml")))
                .andExpect(header().string("X-cbr-delta-status", "error"));
        // body() expects 200, so even an unsupported version comes back with status OK and a
        // message.
        assertThat(body(multipart(KO + "/import").file(file("p.xml", "<delta-ko-profile version=\"2.0\"/>"))))
                .startsWith("Неподдерживаемая версия профиля '2.0'");
    }

    /** the empty bank of the list given, filled with a valid bank of that BIK, code and INN */
    private ObjectNode bank(String emptyList, String realBik, int bik, String inn) throws Exception {
        // Reads the first element of the template list's value array; the real BIK alone decides
        // which name is set.
        ObjectNode bank = (ObjectNode) mapper.readTree(emptyList).get("value").get(0);
        bank.with("fname").put("value", "044525999".equals(realBik) ? "АО Тестбанк" : "ООО Второй банк");
        bank.with("bik").put("value", bik);
        bank.with("realBik").put("value", realBik);
        // regnom repeats the numeric code as text.
        bank.with("regnom").put("value", String.valueOf(bik));
        bank.with("inn").put("value", inn);
        bank.with("okato").put("value", "45");
        bank.with("tu").put("value", "45");
        bank.with("okpo").put("value", "12345678");
        return bank;
    }

    /** the folders of the parameters, which the user makes before saving them */
    private static void makeFolders(JsonNode params) throws Exception {
        // Iterates over the fields of pathPars; entries without a value field are skipped.
        for (JsonNode path : params.get("pathPars")) {
            if (path.has("value")) {
                Files.createDirectories(Paths.get(path.get("value").asText()));
            }
        }
    }

    /**
     * Performs the request, requires 200 and decodes the body as UTF-8 whatever charset the
     * response declares.
     */
    private String body(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private static MockMultipartFile file(String name, String content) {
        return new MockMultipartFile("file", name, null, content.getBytes(StandardCharsets.UTF_8));
    }
}
