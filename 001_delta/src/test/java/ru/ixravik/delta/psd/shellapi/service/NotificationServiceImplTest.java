/*
 * Checks through MockMvc that a server-sent event stream opened on /ui/sse collects the hello
 * greeting, a posted message and the start and end notices of an async process. It then checks
 * that completing the stream's async context removes its subscriber. A false return from
 * sendMessage is taken to mean that no subscriber got the message.
 */
package ru.ixravik.delta.psd.shellapi.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import ru.ixravik.delta.KoJobTestBase;

/**
 * A browser tab subscribed to /ui/sse receives the greeting, a message posted to /ui/sse and
 * the notices an async process sends while it runs; it leaves the subscribers when it closes.
 */
class NotificationServiceImplTest extends KoJobTestBase {

    @Autowired
    MockMvc mvc;
    @Autowired
    NotificationServiceImpl notifications;

    @Test
    void subscriberReceivesMessagesUntilItCloses() throws Exception {
        // asyncStarted confirms that the GET left the response open; the MvcResult is kept so its
        // body can be reread as events arrive.
        MvcResult sse = mvc.perform(get("/ui/sse").param("clientId", "tabKA3")).andExpect(request().asyncStarted()).andReturn();
        mvc.perform(post("/ui/sse").contentType(MediaType.TEXT_PLAIN).content("{\"topic\":\"ka3\",\"text\":\"привет\"}"));
        // The PUT returns the process id as body text, and with delay 1 the process ends soon;
        // that id is later expected inside the event stream.
        String id = mvc.perform(put("/run/process/wait").param("delay", "1")).andReturn().getResponse().getContentAsString();

        String events = "";
        // Polls every 100 ms for up to 200 rounds, about 20 seconds, and stops once the end notice
        // appears; the body is read as UTF-8 so the Cyrillic text matches.
        for (int i = 0; i < 200 && !events.contains("delta-ko/async/end"); i++) {
            Thread.sleep(100);
            events = sse.getResponse().getContentAsString(StandardCharsets.UTF_8);
        }
        assertThat(events).contains("data:{\"topic\":\"hello\",\"text\":\"tabKA3\"}",
                "data:{\"topic\":\"ka3\",\"text\":\"привет\"}",
                "\"topic\":\"delta-ko/async/start\",\"text\":\"Тестовый процесс\"",
                "\"topic\":\"delta-ko/async/end\"", id);

        // closing the stream unsubscribes the tab (on the async thread)
        sse.getRequest().getAsyncContext().complete();
        boolean delivered = true;
        // Unsubscribing happens on the async thread, so sendMessage is retried up to 50 times at
        // 100 ms until it reports no delivery; still true after about 5 seconds fails the
        // assertion.
        for (int i = 0; i < 50 && delivered; i++) {
            Thread.sleep(100);
            delivered = notifications.sendMessage("{\"topic\":\"late\"}");
        }
        assertThat(delivered).as("no subscriber is left").isFalse();
    }
}
