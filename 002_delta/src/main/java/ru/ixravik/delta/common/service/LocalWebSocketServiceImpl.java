/*
 * Sends text over a STOMP session, carried by SockJS, to a local "/ko-socket" address that
 * ConfigService builds, and opens the session only when it is needed. init builds the client once;
 * sendMessage, connect and disconnect are synchronized on the instance and share the one
 * stompSession field, so sends go out one at a time. If a send throws or no session exists, the
 * loop connects and tries once more before returning false.
 */
package ru.ixravik.delta.common.service;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * Сервис подключения к локальному socket автоматизируемого приложения
 * сообщения в socket полностью синхронизированы, т.е. отправляются строго последовательно созданной сессией stomp (stompSession)
 */
@Service
public class LocalWebSocketServiceImpl implements LocalWebSocketService {

    private static final Logger log = LoggerFactory.getLogger(LocalWebSocketServiceImpl.class);

    /**
     * Null means there is no session: connect sets it, disconnect resets it, and sendMessage sends
     * only when it is non-null.
     */
    private StompSession stompSession = null;
    private static final String MESSAGE_PATH = "/ko/send/message";

    private WebSocketStompClient stompClient;

    @Autowired
    ConfigService configService;

    /**
     * Must run before connect, because connect dereferences stompClient, which only this method
     * assigns.
     */
    @PostConstruct
    public void init() {
        log.trace("LocalWebSocketService init: SockJsClient");
        final var sockJsClient = new SockJsClient(List.of(
                new WebSocketTransport(new StandardWebSocketClient())));
        log.trace("LocalWebSocketService init: WebSocketStompClient");
        this.stompClient = new WebSocketStompClient(sockJsClient);
        this.stompClient.setMessageConverter(new MappingJackson2MessageConverter());
    }

    /**
     * Отправка сообщения в веб-сокет
     */
    @Override
    public synchronized boolean sendMessage(String message) {
        log.trace("LocalWebSocketService sendMessage");
        // Allows exactly two passes. The first failure sets this to false and loops, and the
        // second failure breaks and returns false. For example, if send throws, the session is
        // dropped, the loop reconnects, and a second send that succeeds returns true.
        boolean reconnect = true;
        do {
            connect();
            if(stompSession != null) {
                try {
                    // A null message is sent as an empty string to the fixed destination
                    // MESSAGE_PATH.
                    stompSession.send(MESSAGE_PATH, (message!=null?message:""));
                    return true;
                } catch ( Exception e ) {
                    log.error("LocalWebSocketService send to socket error ({}): {}", message, e.getMessage(), e);
                    // Clears the field so that the next connect opens a new session instead of
                    // reusing the failed one.
                    disconnect();
                }
            } else {
                log.error("LocalWebSocketService sendMessage not connected, send skip");
            }
            if(reconnect) {
                reconnect = false;
                log.trace("LocalWebSocketService reconnect");
            } else {
                break;
            }
        } while (true);
        return false;
    }

    /**
     * Подключение к веб-сокету
     */
    public synchronized void connect() {
        // An existing session is reused while it reports being connected, and a closed one is
        // replaced.
        if(stompSession == null || !stompSession.isConnected()) {
            log.trace("LocalWebSocketService connect");
            try {
                String url = configService.makeLocalUri("/ko-socket", "ws").toASCIIString();
                log.trace("LocalWebSocketService connect to '{}'", url);
                // Blocks for up to 10 seconds. On a timeout or any failure the exception is logged
                // and stompSession keeps its previous value.
                stompSession = stompClient.connect(url, new StompSessionHandlerAdapter() {
                }).get(10, TimeUnit.SECONDS);
                log.trace("LocalWebSocketService connected: {}", stompSession.getSessionId());
            } catch (Exception e) {
                log.error("LocalWebSocketService connect to socket error: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Отключение от веб-сокета
     */
    public synchronized void disconnect() {
        if(stompSession == null) {
            return;
        }
        try {
            // Errors while closing are ignored, and the finally block always clears the field.
            stompSession.disconnect();
        } catch(Throwable ignored) {

        } finally {
            stompSession = null;
        }
    }
}
