package ru.ixravik.delta.core.services;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;

class CoreControllerTest extends KoJobTestBase {

    @Autowired
    MockMvc mvc;

    @Test
    void config() throws Exception {
        mvc.perform(get("/core/config")).andExpect(status().isOk());
    }
}
