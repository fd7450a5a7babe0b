/*
 * Publishes BaseFoivEvent instances through Spring's event publisher, either on the caller's
 * thread or handed to an executor. The publisher is injected by Spring through the Aware callback
 * rather than the constructor.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;
import ru.ixravik.delta.foiv.common.service.EventService;

@Service
public class EventServiceImpl implements EventService, ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(EventServiceImpl.class);

    /**
     * Set once by Spring through setApplicationEventPublisher; it is null until that callback
     * runs.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void setApplicationEventPublisher(@NonNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    @Async
    public <E extends BaseFoivEvent> void publishEventAsync(E event) {
        log.debug("EventService publish async: {}", event.getClass().getSimpleName());
        applicationEventPublisher.publishEvent(event);
    }

    @Override
    public <E extends BaseFoivEvent> void publishEventSync(E event) {
        log.debug("EventService publish sync: {}", event.getClass().getSimpleName());
        applicationEventPublisher.publishEvent(event);
    }

}
