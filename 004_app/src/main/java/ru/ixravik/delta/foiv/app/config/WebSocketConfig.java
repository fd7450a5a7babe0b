package ru.ixravik.delta.foiv.app.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP-сообщения расширения: the SockJS endpoint "/foiv-socket" that WebSocketServiceImpl
 * connects to, the application prefix "/foiv" of its sends to "/foiv/send/message"
 * (WebSocketController), and the broker destination "/foiv-message" that the controller
 * rebroadcasts to.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/foiv-socket").withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.setApplicationDestinationPrefixes("/foiv");
        registry.enableSimpleBroker("/foiv-message");
    }
}
