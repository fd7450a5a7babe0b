/*
 * Logs every BaseFoivEvent and subclass at debug level, and is created only when
 * delta.foiv.event.logger.async is "true". With the property absent, neither this nor the sync
 * logger is registered.
 */
package ru.ixravik.delta.foiv.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;

@Component
@ConditionalOnProperty(
        name = "delta.foiv.event.logger.async",
        havingValue = "true"
)
public class EventLoggerAsync {

    private static final Logger log = LoggerFactory.getLogger(EventLoggerAsync.class);

    @EventListener(BaseFoivEvent.class)
    @Async
    public void handleBaseFoivEvent(BaseFoivEvent event) {
        log.debug("EventLogger ({}) {} ({})", event.getEventId(), event.getClass().getSimpleName(), event);
    }

}
