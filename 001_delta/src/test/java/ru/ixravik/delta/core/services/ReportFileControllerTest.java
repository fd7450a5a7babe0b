/*
 * Covers the report-file endpoints for form KA2 at one bik and date, and a sibling folder KA2C
 * used as a copy target. An upload goes into a pending set, where files appear with temporary=true
 * until a confirm action makes them permanent or a discard drops them. Renames and deletions are
 * also held until confirmed, and a pending deletion can be reversed with restore. After each test
 * a clear action is run on both folders so the next test starts empty. A second test lists the
 * refusals with their exact response texts.
 */
package ru.ixravik.delta.core.services;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ru.ixravik.delta.KoJobTestBase;

/**
 * Report files of a form (KA2) - upload into the pending set, confirm, download, rename, copy,
 * delete and restore, and the requests the service refuses.
 */
class ReportFileControllerTest extends KoJobTestBase {

    /**
     * Path suffix bik/date/form that each file endpoint takes after its prefix.
     */
    private static final String FORM = "/044525000/2024-01-01/KA2";
    private static final byte[] TEXT = "отчёт".getBytes(StandardCharsets.UTF_8);

    @Autowired
    MockMvc mvc;

    /**
     * Both the form folder and the copy target are cleared, since one test writes into each.
     */
    @AfterEach
    void clear() throws Exception {
        action(FORM, "clear");
        action("/044525000/2024-01-01/KA2C", "clear");
    }

    /**
     * Runs a bulk action on the form's file set and requires a success status.
     */
    private void action(String form, String action) throws Exception {
        mvc.perform(post("/report/files" + form).param("action", action).param("elocode", "KA2"))
                .andExpect(header().string("X-cbr-delta-status", "success"));
    }

    /**
     * Sends the file together with its name and its date in epoch milliseconds, which the listing
     * reports back as filedate.
     */
    private MockHttpServletRequestBuilder upload(String name, String text) {
        return multipart("/report/file" + FORM).file(new MockMultipartFile("file", name, null, text.getBytes(StandardCharsets.UTF_8)))
                .param("filename", name).param("filedate", "1700000000000").param("elocode", "KA2");
    }

    @Test
    void filesPassThroughThePendingSet() throws Exception {
        // After upload the file is only pending: it is listed with temporary=true.
        mvc.perform(upload("note.txt", "отчёт")).andExpect(header().string("X-cbr-delta-status", "success"));
        mvc.perform(get("/report/files" + FORM).param("elocode", "KA2"))
                .andExpect(jsonPath("$[0].filename").value("note.txt"))
                .andExpect(jsonPath("$[0].filedate").value(1700000000000L))
                .andExpect(jsonPath("$[0].temporary").value(true));
        // Confirm makes the upload permanent, after which its bytes can be downloaded by name.
        action(FORM, "confirm");
        mvc.perform(get("/report/file" + FORM + "/note.txt").param("elocode", "KA2")).andExpect(content().bytes(TEXT));

        mvc.perform(post("/report/rename" + FORM + "/note.txt").param("target", "renamed.txt").param("elocode", "KA2"));
        // The rename is also pending until confirmed. Afterwards only one file is listed, so the
        // old name is gone.
        action(FORM, "confirm");
        mvc.perform(get("/report/files" + FORM).param("elocode", "KA2"))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].filename").value("renamed.txt"))
                .andExpect(jsonPath("$[0].temporary").value(false));

        // The copy target is a full bik/date/form/name path; the refusals test shows a shorter
        // target is rejected.
        mvc.perform(post("/report/copy" + FORM + "/renamed.txt").param("target", "044525000/2024-01-01/KA2C/copy.txt").param("elocode", "KA2"));
        mvc.perform(get("/report/file/044525000/2024-01-01/KA2C/copy.txt").param("elocode", "KA2")).andExpect(content().bytes(TEXT));

        // a deleted file is hidden until the deletion is confirmed or the file restored
        mvc.perform(delete("/report/file" + FORM + "/renamed.txt").param("elocode", "KA2"));
        // The deleted file no longer appears in the listing even though the deletion is not yet
        // confirmed.
        mvc.perform(get("/report/files" + FORM).param("elocode", "KA2")).andExpect(content().string("[]"));
        mvc.perform(post("/report/restore" + FORM + "/renamed.txt").param("elocode", "KA2"));
        mvc.perform(get("/report/files" + FORM).param("elocode", "KA2")).andExpect(jsonPath("$[0].filename").value("renamed.txt"));
        mvc.perform(delete("/report/file" + FORM + "/renamed.txt").param("elocode", "KA2"));
        // After the deletion is confirmed, the file cannot be downloaded.
        action(FORM, "confirm");
        mvc.perform(get("/report/file" + FORM + "/renamed.txt").param("elocode", "KA2")).andExpect(content().string("Файл не найден"));

        mvc.perform(upload("draft.txt", "черновик"));
        // Discard drops a pending upload that was never confirmed.
        action(FORM, "discard");
        mvc.perform(get("/report/files" + FORM).param("elocode", "KA2")).andExpect(content().string("[]"));
    }

    @Test
    void refusals() throws Exception {
        // An empty upload is refused before anything is stored.
        mvc.perform(upload("empty.txt", "")).andExpect(content().string("Передан пустой файл"));
        // A name that is only '..' is refused.
        mvc.perform(upload("..", "x")).andExpect(content().string("Недопустимое имя"));
        mvc.perform(upload("a.txt", "x"));
        // Names are compared without regard to case, so A.TXT counts as the a.txt uploaded just
        // before.
        mvc.perform(upload("A.TXT", "y")).andExpect(content().string("Файл уже загружен"));
        // A target of only folder and name, without bik and date, is refused.
        mvc.perform(post("/report/copy" + FORM + "/a.txt").param("target", "KA2C/b.txt").param("elocode", "KA2"))
                .andExpect(content().string("Неподдерживаемый формат места назначения"));
        mvc.perform(post("/report/rename" + FORM + "/none.txt").param("target", "b.txt").param("elocode", "KA2"))
                .andExpect(content().string("Файл не найден"));
        // An unparseable date in the path gives an error whose text includes the bad value.
        mvc.perform(get("/report/files/044525000/bad-date/KA2").param("elocode", "KA2"))
                .andExpect(header().string("X-cbr-delta-status", "error")).andExpect(content().string(containsString("bad-date")));
        // An unknown action name is rejected with HTTP 400 rather than the status header.
        mvc.perform(post("/report/files" + FORM).param("action", "explode").param("elocode", "KA2")).andExpect(status().isBadRequest());
    }
}
