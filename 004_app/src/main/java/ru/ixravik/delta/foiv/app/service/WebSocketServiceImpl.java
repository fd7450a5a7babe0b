/*
 * Keeps one STOMP-over-SockJS client session to a local endpoint and publishes string messages to
 * a fixed destination, reconnecting when needed. init builds the client after injection.
 * sendMessage calls connect before each attempt, and connect does nothing while a session is held,
 * so a failed send clears the session and the next attempt opens a new one. The stompSession field
 * is shared by sendMessage, connect and disconnect.
 */
package ru.ixravik.delta.foiv.app.service;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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

    /**
     * The send delay grows by SEND_DELAY after every failed attempt: sleeps of 100, 200, 300, 400
     * and 500 ms, so five failures take about 1.5 s before returning false.
     */
    private static final int SEND_ATTEMPT = 5;
    private static final int SEND_DELAY = 100;

    private static final int CONN_ATTEMPT = 5;
    private static final int CONN_DELAY = 100;

    private StompSession stompSession = null;
    private WebSocketStompClient stompClient;

    @Autowired
    ConfigService configService;

    @PostConstruct
    public void init() {
        SockJsClient sockJsClient = new SockJsClient(
                List.of(new WebSocketTransport(new StandardWebSocketClient()))
        );
        stompClient = new WebSocketStompClient(sockJsClient);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
    }


    @Override
    public synchronized boolean sendMessage(String message) {

         int count = SEND_ATTEMPT;
         int wait = SEND_DELAY;

         while(count-->0) {

             connect();

             if (stompSession != null) {
                 try {

                     log.trace("Web Socket send");
                     // A null message is sent as an empty string.
                     stompSession.send(MESSAGE_PATH, message != null ? message : "");

                     return true;

                 } catch (Exception e) {
                     log.error("Web Socket send error ({}): {}", message, e.getMessage());
                     // Errors from disconnecting are ignored. Setting the field to null makes the
                     // next loop pass open a fresh session.
                     try { stompSession.disconnect(); } catch (Exception ignore) {}
                     stompSession = null;
                 }
             }

             // On interrupt the flag is restored and retrying stops at once with false.
             try { Thread.sleep(wait); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
             wait += SEND_DELAY;
         }

         return false;
    }

    @Override
    public void connect() {

       if (stompSession != null) return;

       int count = CONN_ATTEMPT;
       int wait = CONN_DELAY;

       while(count-->0) {
           try {
               String url = configService.makeLocalUri("/foiv-socket", "ws")
                           .toASCIIString();;

               log.trace("Web Socket connect ({})", url);

               // The reference lets afterConnected reach the future, which is stored only after
               // connect returns. If the handshake finishes before that, f is null and the session
               // is kept.
               AtomicReference<Future<StompSession>> pending = new AtomicReference<>();
               pending.set(stompClient.connect(url, new StompSessionHandlerAdapter() {
                   @Override
                   public void afterConnected(StompSession session, StompHeaders headers) {
                       // A handshake that completes after the wait was abandoned is closed here.
                       Future<StompSession> f = pending.get();
                       if (f != null && f.isCancelled()) session.disconnect();
                   }
               }));
               try {
                   stompSession = pending.get().get(10, TimeUnit.SECONDS);
               } catch (TimeoutException e) {
                   // If cancel succeeds, the timeout is rethrown to the outer catch, which logs it
                   // and retries. If cancel fails, the future has already completed, so the
                   // untimed get returns its result or throws.
                   if (pending.get().cancel(true)) throw e;
                   stompSession = pending.get().get();
               }

               // A null result retries at once, skipping the sleep and the delay increase.
               if (stompSession == null) continue;

               return;

           } catch (Exception e) {
                log.error("WebSocket connect error: {}", e.getMessage());
           }

           // After five failures connect returns with stompSession still null, and sendMessage
           // treats that as a failed attempt.
           try { Thread.sleep(wait); } catch (Exception ignore) {}
           wait += CONN_DELAY;
       }

    }

    @Override
    public void disconnect() {
         // With no session held, disconnect does nothing.
         if (stompSession != null) {
             stompSession.disconnect();
             stompSession = null;
         }
    }
}
