/*
 * Publishes events derived from BaseKoEvent into the Spring application context and logs each one
 * at debug level with its id and concrete class name. Spring injects the publisher through
 * setApplicationEventPublisher before the bean is used. Both publish methods hand the event to
 * that same publisher. They differ only in that publishEventAsync carries @Async, so when Spring
 * async support is enabled and the call goes through the bean proxy, the caller returns before the
 * listeners run.
 */
package ru.ixravik.delta.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.events.BaseKoEvent;
import ru.ixravik.delta.common.service.EventService;

@Service
public class EventServiceImpl implements EventService, ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(EventServiceImpl.class);

    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void setApplicationEventPublisher(@NonNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Async
    @Override
    public <E extends BaseKoEvent>  void publishEventAsync(@NonNull E event)
    {
        log.debug("EventService publish async: {} ({})", event.getEventId(), event.getClass().getSimpleName());
        applicationEventPublisher.publishEvent(event);
    }

    @Override
    public <E extends BaseKoEvent>  void publishEventSync(@NonNull E event)
    {
        log.debug("EventService publish sync: {} ({})", event.getEventId(), event.getClass().getSimpleName());
        applicationEventPublisher.publishEvent(event);
    }

}
