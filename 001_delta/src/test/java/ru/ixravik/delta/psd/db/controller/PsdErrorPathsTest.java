/*
 * Sends MockMvc requests to the PSD form, data, user, help and diagnostic endpoints and checks the
 * HTTP status and message text for failure cases. The cases cover objects that are absent, input
 * that is refused, and date or database errors. The test methods group the cases by expected
 * outcome. This class seeds no rows or files, so the code KBX and the kb_ names exist nowhere. The
 * one user it creates is deleted in a finally block.
 */
package ru.ixravik.delta.psd.db.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import ru.ixravik.delta.KoJobTestBase;

/**
 * The mistakes the 012_db controllers answer themselves or through ControllerExceptionHandler:
 * not found is 404, a wrong request 400, a date or database failure 500 with its prefix.
 */
class PsdErrorPathsTest extends KoJobTestBase {

    /**
     * Base path of the form and data endpoints; REST adds the versioned prefix used by the user,
     * help, bank and date endpoints.
     */
    static final String PSD = "/psd/service";
    static final String REST = "/psd/service/rest/v1";

    @Autowired
    MockMvc mvc;

    @Test
    void notFound() throws Exception {
        // The guid names no stored section, so the lookup answers 404 with the not-found text.
        mvc.perform(get(PSD + "/forms/section").param("code", "KBX").param("guid", "none").param("number", "1"))
                .andExpect(status().isNotFound()).andExpect(content().string(containsString("не найдена")));
        // Updating a user that was never created answers 404, and the message repeats the name
        // from the body.
        mvc.perform(put(REST + "/user").content("{\"name\":\"kb_nobody\",\"type\":\"user\",\"forms\":[],\"roles\":[]}"))
                .andExpect(status().isNotFound()).andExpect(content().string("Пользователь kb_nobody не найден!"));
        mvc.perform(get(REST + "/help/file/kb_nosuch.pdf")).andExpect(status().isNotFound());
        // The answer is 404 because the menu metadata file is not found; this class copies no form
        // templates into the forms folder.
        mvc.perform(get(REST + "/bnk/search").param("code", "KBX"))
                .andExpect(status().isNotFound()).andExpect(content().string(startsWith("Файл метаданных меню не найден")));
        // A missing form version for a date is answered 400, not 404, with the date quoted in the
        // message.
        mvc.perform(get("/getmaxbdate").param("code", "KBX").param("bdate", "2024-01-01"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Данных нет для даты '2024-01-01'"));
    }

    @Test
    void badRequest() throws Exception {
        // The user made here is deleted in finally even when an expectation fails, so a rerun does
        // not hit the duplicate case at the first post.
        try {
            mvc.perform(post(REST + "/user").param("name", "kb_twice")).andExpect(status().isOk());
            // The same name in upper case is rejected, so the duplicate check ignores case; the
            // message repeats the name as sent.
            mvc.perform(post(REST + "/user").param("name", "KB_TWICE"))
                    .andExpect(status().isBadRequest()).andExpect(content().string("Пользователь KB_TWICE уже существует!"));
        } finally {
            mvc.perform(delete(REST + "/user/kb_twice"));
        }
        // The file is refused by its .txt name; the same one-byte body under a .delta name is
        // accepted by the repdate case below.
        mvc.perform(multipart(PSD + "/data/import/csv").file(new MockMultipartFile("data", "f.txt", null, "x".getBytes()))
                        .param("code", "KBX").param("date", "2024-01-01").param("bik", "1"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Поддерживаются только файлы в формате DELTA"));
        // A users import holding only an empty JSON object under a .txt name answers 400; the
        // message is not checked.
        mvc.perform(multipart(REST + "/users/import").file(new MockMultipartFile("file", "users.txt", null, "{}".getBytes())))
                .andExpect(status().isBadRequest());
        // A guid with a parent-directory step is answered 400 as a bad section name rather than
        // 404.
        mvc.perform(get(PSD + "/forms/section").param("code", "KBX").param("guid", "../x").param("number", "1"))
                .andExpect(status().isBadRequest()).andExpect(content().string("Некорректное имя секции"));
        // An unreadable DELTA body is not an HTTP error here: the endpoint answers 200 with status
        // false in its JSON.
        mvc.perform(multipart(PSD + "/data/csv/repdate").file(new MockMultipartFile("data", "f.delta", null, "x".getBytes()))
                        .param("code", "KBX").param("date", "2024-01-01").param("bik", "1"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.status").value(false));
    }

    @Test
    void serverErrorWithPrefix() throws Exception {
        // Month 31 cannot be parsed, so the statuses endpoint answers 500 with the date-conversion
        // prefix followed by the cause.
        mvc.perform(get(PSD + "/form/KBX/statuses").param("startDate", "2024-31-01"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(startsWith("Ошибка преобразования даты: ")));
        // The SQL in the request body names a table that does not exist; the database error comes
        // back as 500 with the database prefix.
        mvc.perform(get("/getdatainmap").content("select * from kb_no_such_table"))
                .andExpect(status().isInternalServerError()).andExpect(content().string(startsWith("Ошибка обновления/получения данных в/из БД: ")));
    }
}
