/*
 * Declares a single method, statEvent, which takes any BaseFoivEvent.
 */
package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;

public interface EventStatService {

    void statEvent(BaseFoivEvent event);
}
