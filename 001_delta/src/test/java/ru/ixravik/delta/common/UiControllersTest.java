/*
 * Drives the UI endpoints through MockMvc inside the application context set up by KoJobTestBase,
 * with standard output captured so that log lines can be matched. One test posts a browser log
 * line at a level named in the path. It checks that the line reaches the console tagged with the
 * client id header, and that an unknown level is refused with 400. The other stores one profile
 * value under a key and one without a key, reads both back and checks how they sit in
 * profile.json. It then deletes both and expects empty objects.
 */
package ru.ixravik.delta.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;
import ru.ixravik.delta.common.service.ConfigService;

/**
 * The browser's log lines written to the plugin log with its client id, and the UI profile
 * kept in profile.json by key or by user name.
 */
@ExtendWith(OutputCaptureExtension.class)
class UiControllersTest extends KoJobTestBase {

    /**
     * MockMvc runs the requests in-process, so no server port or HTTP client is involved.
     */
    @Autowired
    MockMvc mvc;
    /**
     * Supplies the folder that holds profile.json, which the test also reads directly from disk.
     */
    @Autowired
    ConfigService configService;

    @Test
    void loggerWritesTheClientsLine(CapturedOutput output) throws Exception {
        // The header value becomes the clientId prefix of the logged line, and the path segment
        // picks the level.
        mvc.perform(post("/ui/logger/WARNING").header("X-cbr-delta-client-id", "tab7")
                .contentType(MediaType.TEXT_PLAIN).content("кнопка KA3")).andExpect(status().isOk());
        // WARNING in the path must come out at the WARN level of the UILogger logger, and the
        // pattern allows padding spaces before the colon.
        assertThat(output.getOut()).containsPattern("WARN .*UILogger +: clientId:tab7 кнопка KA3");
        // FATAL is not an accepted level, so the endpoint answers 400.
        mvc.perform(post("/ui/logger/FATAL").contentType(MediaType.TEXT_PLAIN).content("x")).andExpect(status().isBadRequest());
    }

    @Test
    void profileKeepsValuesByKeyAndByUser() throws Exception {
        // the folder is one the user has made
        Files.createDirectories(Paths.get(configService.getPathFile()));
        // The body is stored under the key ka3grid; only the later reads are checked, not this
        // response.
        mvc.perform(post("/ui/profile/ka3grid").contentType(MediaType.APPLICATION_JSON).content("{\"theme\":\"dark\"}"));
        // without a key the value belongs to the user the shell names (ivanov)
        mvc.perform(post("/ui/profile").contentType(MediaType.APPLICATION_JSON).content("{\"w\":1}"));
        mvc.perform(get("/ui/profile/ka3grid")).andExpect(content().json("{\"theme\":\"dark\"}"));
        mvc.perform(get("/ui/profile")).andExpect(content().json("{\"w\":1}"));
        // Each value is kept in the file as a string that holds the escaped JSON text, not as a
        // nested object, so the expected fragments carry escaped quotes.
        assertThat(Files.readString(Paths.get(configService.getPathFile(), "profile.json")))
                .contains("\"ka3grid\":\"{\\\"theme\\\":\\\"dark\\\"}\"", "\"ivanov\":\"{\\\"w\\\":1}\"");

        mvc.perform(delete("/ui/profile/ka3grid"));
        mvc.perform(delete("/ui/profile"));
        // After deletion a missing entry reads as the exact text {}, compared as a string rather
        // than as JSON.
        mvc.perform(get("/ui/profile/ka3grid")).andExpect(content().string("{}"));
        mvc.perform(get("/ui/profile")).andExpect(content().string("{}"));
    }
}
