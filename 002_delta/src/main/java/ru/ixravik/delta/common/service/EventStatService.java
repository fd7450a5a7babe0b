package ru.ixravik.delta.common.service;

import ru.ixravik.delta.common.events.BaseKoEvent;

/**
 * Records statistics for one event of any BaseKoEvent type.
 */
public interface EventStatService {

    void statEvent(BaseKoEvent event);

}
