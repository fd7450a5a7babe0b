/*
 * Logs every BaseFoivEvent and subclass at debug level and is created only when
 * delta.foiv.event.logger.async is "false"; the async logger covers "true".
 */
package ru.ixravik.delta.foiv.common.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;
import ru.ixravik.delta.foiv.common.service.EventLogger;

@Component
@ConditionalOnProperty(
        name = "delta.foiv.event.logger.async",
        havingValue = "false"
)
public class EventLoggerSync implements EventLogger {

    private static final Logger log = LoggerFactory.getLogger(EventLoggerSync.class);

    @EventListener(BaseFoivEvent.class)
    public void handleBaseFoivEvent(BaseFoivEvent event) {
        log.debug("EventLogger ({}) {} ({})", event.getEventId(), event.getClass().getSimpleName(), event);
    }

}
