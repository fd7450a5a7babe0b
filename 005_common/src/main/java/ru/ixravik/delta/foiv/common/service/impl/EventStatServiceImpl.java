/*
 * Registers statEvent as an asynchronous listener for BaseFoivEvent and its subclasses. The method
 * body does no work, so each delivery costs only the hand-off to the executor.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;
import ru.ixravik.delta.foiv.common.service.EventStatService;

@Component
public class EventStatServiceImpl implements EventStatService {

    private static final Logger log = LoggerFactory.getLogger(EventStatServiceImpl.class);

    @EventListener(BaseFoivEvent.class)
    @Async
    @Override
    public void statEvent(BaseFoivEvent event) {

    }

}
