/*
 * Logs at debug level each BaseKoEvent published in the application context, with its id, class
 * name and toString text.
 */
package ru.ixravik.delta.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.common.events.BaseKoEvent;
import ru.ixravik.delta.common.service.EventStatService;

@Component
public class EventStatServiceImpl implements EventStatService {

    private static final Logger log = LoggerFactory.getLogger(EventStatServiceImpl.class);

    @EventListener (classes = BaseKoEvent.class)
    @Async
    @Override
    public void statEvent(BaseKoEvent event) {
        log.debug("EventStat {} ({}): {}", event.getEventId(), event.getClass().getSimpleName(), event);
    }
}
