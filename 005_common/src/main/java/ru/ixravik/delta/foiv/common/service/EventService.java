/*
 * Declares two ways to publish any BaseFoivEvent subtype: asynchronously or synchronously.
 */
package ru.ixravik.delta.foiv.common.service;

import ru.ixravik.delta.foiv.common.events.BaseFoivEvent;

public interface EventService {

    <E extends BaseFoivEvent> void publishEventAsync(E event);
    <E extends BaseFoivEvent> void publishEventSync(E event);

}
