/*
 * Sends text messages over a STOMP session on a SockJS WebSocket connection to this application's
 * own /foiv-socket endpoint. init builds the client once, and connect opens the session lazily and
 * keeps it until a send fails or disconnect is called. sendMessage calls connect before each
 * attempt, so a dropped session is reopened on the next try. Both the send and connect loops retry
 * with a delay that grows by a fixed step after each failure.
 */
package ru.ixravik.delta.foiv.app.service.impl;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.WebSocketService;

@Service
public class WebSocketServiceImpl implements WebSocketService {
    private static final Logger log = LoggerFactory.getLogger(WebSocketServiceImpl.class);
    private static final String MESSAGE_PATH = "/foiv/send/message";
    private static final int SEND_ATTEMPT = 5;
    private static final int SEND_DELAY = 100;
    private static final int CONN_ATTEMPT = 5;
    private static final int CONN_DELAY = 100;

    private StompSession stompSession = null;
    private WebSocketStompClient stompClient;
    private final ConfigService configService;
    public WebSocketServiceImpl(ConfigService configService) {
        this.configService = configService;
    }

    @PostConstruct
    public void init() {
        // When the configuration reports abort, the client is not built and stompClient stays
        // null.
        if(configService.isAbort()) return;
        SockJsClient sockJsClient = new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient())));
        this.stompClient = new WebSocketStompClient(sockJsClient);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
    }

    @Override
    public synchronized boolean sendMessage(String message) {
        // Up to 5 attempts; a failed attempt sleeps 100, 200, 300, 400 then 500 ms, so five
        // failures take at least 1.5 s of sleep plus connect's own retries.
        int count = SEND_ATTEMPT;
        int wait = SEND_DELAY;
        while (count-- > 0) {
            connect();
            if (stompSession != null) {
                try {
                    log.trace("Web Socket send");
                    // A null message is sent as an empty string; the Jackson converter serialises
                    // the payload.
                    stompSession.send(MESSAGE_PATH, message != null ? message : "");
                    return true;
                } catch (Exception e) {
                    log.error("Web Socket send error ({}): {}", message, e.getMessage());
                    // The session is closed and dropped so the next attempt reconnects.
                    try { stompSession.disconnect(); } catch (Exception ignore) {}
                    stompSession = null;
                }
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the remaining attempts are given up.
                Thread.currentThread().interrupt();
                return false;
            }
            wait += SEND_DELAY;
        }
        return false;
    }

    @Override
    public void connect() {
        // An existing session is reused without checking whether it is still connected.
        if (this.stompSession != null) return;
        int count = CONN_ATTEMPT;
        int wait = CONN_DELAY;
        // Up to 5 tries with sleeps of 100 to 500 ms after each failure; a null session retries at
        // once without sleeping.
        while (count-- > 0) {
            try {
                String url = configService.makeLocalUri("/foiv-socket", "ws").toASCIIString();
                log.trace("Web Socket connect ({})", url);
                // The reference lets the handler, created before connect returns, reach the future
                // that connect returns.
                AtomicReference<Future<StompSession>> pending = new AtomicReference<>();
                pending.set(this.stompClient.connect(url, new StompSessionHandlerAdapter() {
                    @Override
                    public void afterConnected(StompSession session, StompHeaders headers) {
                        // A handshake that completes after the wait was abandoned is closed here.
                        Future<StompSession> f = pending.get();
                        if (f != null && f.isCancelled()) session.disconnect();
                    }
                }));
                try {
                    // Waits at most 10 s for the handshake.
                    this.stompSession = pending.get().get(10, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // cancel succeeds only if the handshake is still pending; the TimeoutException
                    // then goes to the outer catch as a failed try. If cancel fails, the future
                    // has already finished, so its result is read.
                    if (pending.get().cancel(true)) throw e;
                    this.stompSession = pending.get().get();
                }
                if(this.stompSession == null) continue;
                return;
            } catch (Exception e) {
                log.error("WebSocket connect error: {}", e.getMessage());
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                wait += CONN_DELAY;
            }
        }
    }

    @Override
    public void disconnect() {
        if (this.stompSession != null) {
            this.stompSession.disconnect();
            // Clearing the field makes the next connect open a new session.
            this.stompSession = null;
        }
    }

}
