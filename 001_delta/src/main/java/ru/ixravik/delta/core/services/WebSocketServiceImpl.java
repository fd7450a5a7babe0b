package ru.ixravik.delta.core.services;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;

@Service
class WebSocketServiceImpl implements WebSocketService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServiceImpl.class);

    /**
     * Its message is whatever the shared error field holds when it is constructed, which is null
     * if init has not run yet.
     */
    class WebSocketServiceException extends RuntimeException {
        WebSocketServiceException() {
            super(error);
        }
    }

    @Autowired
    private ConfigProperties configProperties;

    /**
     * STOMP destination header for every outgoing message.
     */
    private static final String MESSAGE_PATH = "/app/send/message";

    /**
     * Pause passed to SysUtils.sleep after a failed connect or send, before the next attempt.
     */
    private static final long TIMEOUT_RECONNECT = 30000;

    /**
     * Поток нотификации
     */
    private static final AtomicReference<Thread> thread = new AtomicReference<>(null);

    /**
     * Сообщение для отправки
     */
    private static volatile String message;

    /**
     * Ошибка создание потока или его работы
     */
    private static volatile String error;

    /**
     * Synchronized because message is a single slot: a second caller could otherwise overwrite it
     * before the worker has sent the first.
     */
    @Override
    public synchronized void sendMessage(NoticeTopic topic, String text, String data) {

        // A null thread reference means init failed, the worker was interrupted, or init has not
        // run, and the call falls through to the throw.
        if (thread.get() != null) {

            // Builds an object with topic, text and data keys; the two-argument overload passes
            // data as null.
            message = new JsonStringBuilder()
                    .begin()
                    .append("topic", topic.getTopic())
                    .append("text", text)
                    .append("data", data, true)
                    .end().toString();

            // Ожидание отправки сообщения потоком нотификации
            while (message != null) {
                // The worker clears message only after stompSession.send returns, so this loop
                // also waits through reconnect attempts.
                SysUtils.sleep(10);
            }

            // Success is judged only by error still being null once the worker has consumed the
            // message.
            if (error == null) {
                return;
            }
        }

        // Выброс ошибки
        throw new WebSocketServiceException();
    }

    @Override
    public void sendMessage(NoticeTopic topic, String text) {
        // Delegates with null data.
        sendMessage(topic, text, null);
    }

    /**
     * Инициализация протока отправки сообщений
     */
    @EventListener(ApplicationReadyEvent.class)
    private void init() {
        // Any failure building the URL leaves the thread reference null and stores the exception
        // message in error, so later sendMessage calls throw.
        try {
            // Шина shell
            final URL shellUrl = new URL(configProperties.getShellUrl());
            final String webSocketUrl = String.format("ws://%s:%s/socket", shellUrl.getHost(),
                    shellUrl.getPort() != -1 ? shellUrl.getPort() : shellUrl.getDefaultPort());

            // The thread is named after the class's simple name, which the interrupt handler puts
            // into the error text.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    List<Transport> transports = new ArrayList<>();
                    transports.add(new WebSocketTransport(new StandardWebSocketClient()));

                    WebSocketStompClient stompClient = new WebSocketStompClient(
                            new SockJsClient(transports));

                    stompClient.setMessageConverter(new MappingJackson2MessageConverter());

                    StompHeaders headers = new StompHeaders();
                    headers.setDestination(MESSAGE_PATH);

                    // Stays null until the first message, and is reset to null after failures so
                    // the next pending message triggers a fresh connect.
                    StompSession stompSession = null;

                    while (true) {
                        try {
                            while (true) {
                                if (message != null) {
                                    if (stompSession == null) {
                                        // The future is held in a reference because the handler is
                                        // created before connect returns it; the handler checks
                                        // for null since afterConnected may fire before the future
                                        // is stored.
                                        final AtomicReference<Future<StompSession>> pending = new AtomicReference<>();
                                        pending.set(stompClient.connect(webSocketUrl, new StompSessionHandlerAdapter() {
                                            @Override
                                            public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
                                                // A handshake that completes after the wait was abandoned is closed here.
                                                if (pending.get() != null && pending.get().isCancelled()) session.disconnect();
                                            }
                                        }));
                                        try {
                                            stompSession = pending.get().get(10, TimeUnit.SECONDS);
                                        } catch (TimeoutException timeout) {
                                            // cancel returns false if the connect completed in the
                                            // meantime; in that case the finished session is used
                                            // instead of reporting a timeout.
                                            if (pending.get().cancel(true)) throw timeout;
                                            stompSession = pending.get().get();
                                        }

                                        log.debug("Connected to {}, sessionId: {}", webSocketUrl, stompSession.getSessionId());
                                    }
                                    // message is cleared only after send returns, so a send that
                                    // throws leaves the message pending for the next session.
                                    stompSession.send(headers, message);
                                    message = null;
                                }
                                else {
                                    Thread.sleep(10);
                                }
                            }
                        } catch (TimeoutException timeout) {
                            // The session is still null and there is no pause, so the next loop
                            // pass reconnects at once.
                            log.warn("Connect timeout");
                        } catch (InterruptedException interrupted) {
                            // Records the stop in error and clears the thread reference, so every
                            // later sendMessage call throws; the break ends the worker.
                            log.error(error = WebSocketServiceImpl.thread.get().getName() + " is stopped");
                            WebSocketServiceImpl.thread.set(null);
                            break;
                        } catch (ExecutionException remotePeerUnreachable) {
                            // The connect future failed, for example because the shell is
                            // unreachable; the session is dropped before the pause.
                            log.error(StackTrace.getPrintStackTrace(remotePeerUnreachable, getClass()));
                            stompSession = null;
                            SysUtils.sleep(TIMEOUT_RECONNECT);
                        } catch (RuntimeException sendFailed) {
                            log.error("Send failed", sendFailed);
                            if (stompSession != null) {
                                // Disconnect is attempted only to release the broken session, and
                                // a further failure while disconnecting is ignored.
                                try { stompSession.disconnect(); } catch (RuntimeException ignore) {}
                            }
                            stompSession = null;
                            SysUtils.sleep(TIMEOUT_RECONNECT);
                        }
                    }
                }
            }, WebSocketServiceImpl.class.getSimpleName());

            // Разрешение завершить данный поток при завершении JVM
            thread.setDaemon(true);

            // Запуск потока
            thread.start();

            // Сохранение значения потока для управления
            WebSocketServiceImpl.thread.set(thread);
        }
        catch (Exception e) {
            // Only failures before the worker starts land here, such as a malformed shell URL.
            log.error(error = e.getMessage());
            WebSocketServiceImpl.thread.set(null);
        }
    }
}
