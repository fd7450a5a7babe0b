/*
 * Relays STOMP messages: text a client sends to /send/message is logged at trace level, broadcast
 * to every subscriber of /foiv-message and also returned, so Spring sends it on as the handler's
 * reply. A failure in a handler is answered with the exception's message, and session connect and
 * disconnect events are only logged.
 */
package ru.ixravik.delta.foiv.app.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.handler.annotation.MessageExceptionHandler;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.messaging.SessionConnectEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Controller
public class WebSocketController {
    private static final Logger log = LoggerFactory.getLogger(WebSocketController.class);

    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    @MessageMapping("/send/message")
    public String processMessageFromClient(String message){
        log.trace("Send Message: " + message);
        messagingTemplate.convertAndSend("/foiv-message", message);
        return message;
    }

    /**
     * Catches any Throwable from this controller's message handlers; the reply is the exception
     * message, which can be null.
     */
    @MessageExceptionHandler
    public String handleException(Throwable exception) {
        return exception.getMessage();
    }

    @EventListener(SessionConnectEvent.class)
    public void handleWebsocketConnectListner(SessionConnectEvent event){
        log.debug("Session Connect");
    }

    @EventListener(SessionDisconnectEvent.class)
    public void handleWebsocketDisconnectListner(SessionDisconnectEvent event){
        log.debug("Session Disconnect");
    }

}
