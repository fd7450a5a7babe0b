/*
 * Exercises the /nsi/co/v1 controller through MockMvc: switching loading from the CO on and off,
 * the interval setting, a manual request read back from the request journal and the status list,
 * and the 400 answers to malformed parameters. The first test changes shared settings, so its
 * finally block resets the interval and switches loading off.
 */
package ru.ixravik.delta.psd.nsi.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;

/**
 * NSI delivery from the CO (through the shell): enable, interval, a manual request and its
 * journal, disable; the refusals of repeated switches and malformed parameters.
 */
class NsiCoControllerTest extends KoJobTestBase {

    private static final String CO = "/nsi/co/v1";

    @Autowired
    MockMvc mvc;

    @Test
    void enableIntervalRequestDisable() throws Exception {
        // Forces a known starting state; the answer is not checked because disabling when already
        // off is refused with 500, as shown further down.
        mvc.perform(put(CO + "/load/disable"));
        try {
            mvc.perform(put(CO + "/load/enable")).andExpect(content().string("ok"));
            mvc.perform(put(CO + "/load/enable")).andExpect(status().isInternalServerError())
                    .andExpect(content().string("Загрузка из ЦО уже запущена"));
            // Hour 30 is accepted but the status then shows 24, so the interval is capped at 24;
            // hour 0 in the finally block likewise reads back as 1.
            mvc.perform(put(CO + "/load/interval").param("hour", "30")).andExpect(content().string("ok"));
            mvc.perform(get(CO + "/status"))
                    .andExpect(jsonPath("$[?(@.id=='enable')].value", hasItem("true")))
                    .andExpect(jsonPath("$[?(@.id=='interval')].value", hasItem("24")));

            mvc.perform(put(CO + "/load/start")).andExpect(content().string("ok"));
            JsonNode requests = new ObjectMapper().readTree(mvc.perform(get(CO + "/request"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
            // The newest journal entry is the one with the greatest begTs, compared as text.
            JsonNode last = StreamSupport.stream(requests.spliterator(), false)
                    .max(Comparator.comparing(r -> r.get("begTs").asText())).orElseThrow();
            assertThat(last.get("status").asText()).isEqualTo("S");
            assertThat(last.get("user").asText()).isEqualTo("ivanov");
            // The test expects the manual request to have finished, with status S, by the time
            // start answers.
            assertThat(last.get("endTs").isNull()).isFalse();
            // begTs serves as the key for fetching that request's file.
            mvc.perform(get(CO + "/request/file/byreqts").param("reqts", last.get("begTs").asText()))
                    .andExpect(status().isOk());
            mvc.perform(get(CO + "/status"))
                    .andExpect(jsonPath("$[?(@.id=='status')].value", hasItem("false")))
                    .andExpect(jsonPath("$[?(@.id=='lastFileAll')].value", hasItem(last.get("allFiles").asText())));
        } finally {
            mvc.perform(put(CO + "/load/interval").param("hour", "0")).andExpect(content().string("ok"));
            mvc.perform(put(CO + "/load/disable")).andExpect(content().string("ok"));
        }
        mvc.perform(put(CO + "/load/disable")).andExpect(status().isInternalServerError())
                .andExpect(content().string("Загрузка из ЦО уже остановлена"));
        mvc.perform(get(CO + "/status"))
                .andExpect(jsonPath("$[?(@.id=='enable')].value", hasItem("false")))
                .andExpect(jsonPath("$[?(@.id=='interval')].value", hasItem("1")));
    }

    @Test
    void refusesMalformedParameters() throws Exception {
        // A bare date in dd.MM.yyyy form is not an accepted reqts.
        mvc.perform(get(CO + "/request/file/byreqts").param("reqts", "17.12.2026")).andExpect(status().isBadRequest());
        mvc.perform(put(CO + "/test/co/update").param("cls", "CURRLIST").param("ver", "1.2"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Version invalid: 1.2"));
        // The version is date-like here, so the 31-character class name alone causes the refusal.
        mvc.perform(put(CO + "/test/co/update").param("cls", "C".repeat(31)).param("ver", "16.01.2026"))
                .andExpect(status().isBadRequest());
        // A bare year is not an accepted from value.
        mvc.perform(get(CO + "/test/co/list/new").param("from", "2026")).andExpect(status().isBadRequest());
    }
}
