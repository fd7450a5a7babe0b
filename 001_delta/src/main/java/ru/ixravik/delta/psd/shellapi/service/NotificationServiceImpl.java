/*
 * Pushes JSON notices to browser clients over server-sent events under "ui/sse". A GET registers
 * the caller's sink in a shared static map keyed by client id. A POST or any sendMessage call
 * broadcasts one event to every registered sink, and a scheduled ping keeps idle streams busy.
 * Each event takes the next number from a shared counter as its id, and a cancelled stream removes
 * its own entry from the map.
 */
package ru.ixravik.delta.psd.shellapi.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;

import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.services.RequestHelper;
import ru.ixravik.delta.services.ResponseHelper;

@Service
@RestController
@RequestMapping("ui")
public class NotificationServiceImpl implements NotificationService {
    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Shared by all instances. Only clients that sent an id are stored, and a second stream with
     * the same id replaces the first.
     */
    private static final Map<String, FluxSink<ServerSentEvent<String>>> subscriptions = new ConcurrentHashMap<>(); //Key=clientId, Val=FluxSink
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Event id counter, advanced only inside the synchronized getServerSentEvent so no two events
     * share an id.
     */
    private static volatile int msgId = 0;
    /**
     * Broadcast outcome written by the forEach lambda, which cannot assign a local; it belongs to
     * one synchronized sendMessage call at a time.
     */
    private volatile boolean result;

    /**
     * Jackson serializes it through its getters, so a notice becomes an object with topic, text
     * and data fields.
     */
    @SuppressWarnings("unused")
    private class NoticeMessage {

        @Override
        public synchronized String toString() {
            try {
                return mapper.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                log.error("NoticeMessage.toString: {}", StackTrace.getPrintStackTrace(e, getClass()));
                return null;
            }
        }

        private final String topic;
        private final String text;
        private final Map<String, Object> data;

        public String getTopic() {
            return topic;
        }

        public String getText() {
            return text;
        }

        public Map<String, Object> getData() {
            return data;
        }

        private NoticeMessage(final String topic, final String text, final Map<String, Object> data) {
            super();
            this.topic = topic;
            this.text = text;
            this.data = data;
        }
    }

    /**
     * Returns false when nobody is subscribed, true when every sink accepted the event, and false
     * if any sink threw; a failing sink does not stop delivery to the others.
     */
    public synchronized boolean sendMessage(String msg) {
        log.debug("EVENT: {}", msg);
        if (subscriptions.size() == 0) {
            log.debug("Отсутствуют подписчики");
            return false;
        }
        result = true;
        // Built once, so every subscriber sees the same event id.
        ServerSentEvent<String> event = getServerSentEvent(msg);
        subscriptions.forEach((id, fluxSink) -> {
            try {
                fluxSink.next(event);
            } catch (Exception e) {
                result = false;
                log.error("sendMessage({}): {}", id, StackTrace.getPrintStackTrace(e, getClass()));
            }
        });
        return result;
    }

    public boolean sendMessage(NoticeTopic topic, String text) {
        return sendMessage(topic, text, null);
    }

    public boolean sendMessage(NoticeTopic topic, String text, Map<String, Object> data) {
        return sendMessage(new NoticeMessage(topic.getTopic(), text, data).toString());
    }

    @GetMapping(path = "sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    private Flux<ServerSentEvent<String>> openSseStream(HttpServletRequest request, HttpServletResponse response) {
        // Asks a reverse proxy such as nginx not to buffer the response, so each event reaches the
        // client as soon as it is emitted.
        response.addHeader("X-Accel-Buffering", "no");
        return Flux
            .create(fluxSink -> {
                String clientId = RequestHelper.getClientId(request);
                if (clientId != null && !clientId.isEmpty()) {
                    // The two-argument remove deletes the entry only while it still holds this
                    // sink, so closing an old stream does not unregister a newer one with the same
                    // client id.
                    fluxSink.onCancel(() -> {
                        subscriptions.remove(clientId, fluxSink);
                        log.info("UnSubscription: clientId={} count={}", clientId, subscriptions.size());
                    });
                    subscriptions.put(clientId, fluxSink);
                    log.info("Subscription: clientId={} count={}", clientId, subscriptions.size());
                } else {
                    log.info("SSE (SessionId:{}): отсутствует идентификатор клиента", request.getSession().getId());
                }
                // Sent to every caller, registered or not, with the client id as text. A caller
                // without an id gets only this event, since broadcasts go through the map.
                fluxSink.next(getServerSentEvent(getMessage("hello", clientId)));
            }
        );
    }

    /**
     * Broadcasts the raw request body unchanged and answers OK whether or not anyone received it.
     */
    @PostMapping(path = "sse")
    private ResponseEntity<String> send(@RequestBody String message) {
        sendMessage(message);
        return ResponseHelper.Ok();
    }

    /**
     * Shared and reused by getMessage, which is synchronized for that reason and clears it before
     * each use.
     */
    private final JsonStringBuilder sb = new JsonStringBuilder(64);
    private synchronized String getMessage(String topic, String text) {
        sb.clear();
        return sb
            .begin()
                .append("topic", topic)
                .append("text", text)
            .end()
            .toString();
    }

    /**
     * Runs 30 seconds after the previous run finishes; the ping text is the current formatted
     * time.
     */
    @SuppressWarnings("unused")
    @Scheduled(fixedDelay = 30, timeUnit = TimeUnit.SECONDS)
    private void keepAlive() {
        if (subscriptions.size() > 0)
            sendMessage(getMessage("ping", SysUtils.dtfDATETIME_FORMATTER.format(LocalDateTime.now())));
    }

    /**
     * Static and synchronized so the class-wide counter is read and incremented as one step.
     */
    private static synchronized ServerSentEvent<String> getServerSentEvent(String message) {
        return ServerSentEvent
                .builder(message)
                .id(String.valueOf(msgId++))
                .build();
    }
}
