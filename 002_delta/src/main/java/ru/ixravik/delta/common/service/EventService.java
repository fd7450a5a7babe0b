package ru.ixravik.delta.common.service;

import ru.ixravik.delta.common.events.BaseKoEvent;

/**
 * Publishes an event asynchronously or synchronously. Both methods accept only BaseKoEvent
 * subtypes.
 */
public interface EventService {

    <E extends BaseKoEvent> void publishEventAsync(E event);

    <E extends BaseKoEvent> void publishEventSync(E event);

}
